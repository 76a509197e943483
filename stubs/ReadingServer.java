// A stand-in for the supplier's meter-reading server, which can't be had here: a small HTTPS
// server written from the side of Submit.postData(). It takes the form that postData() posts,
// records a complete submission (one line appended to the file named by its first argument, and
// printed) and answers it with the page that postData() looks for; any other it refuses.
// Start it alone from the project's folder, as root for port 443:
//     java stubs/ReadingServer.java [file]
// The tests reach it by the app's own URL: stubs/hosts maps the URL's host here, and
// stubs/meter-submit.p12 holds the self-signed certificate for that host.

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReadingServer {

	public static void main(String[] args) throws Exception {
		Path record = Path.of(args.length > 0 ? args[0] : "readings.txt");
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/meter-submit.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/friends/emails", exchange -> {
			// postData() sends the form in ISO-8859-1, HttpClient's default.
			Map<String, String> form = new LinkedHashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2) {
					form.put(URLDecoder.decode(nameValue[0], ISO_8859_1), URLDecoder.decode(nameValue[1], ISO_8859_1));
				}
			}
			boolean complete = exchange.getRequestMethod().equals("POST") && filled(form, "customernumber")
					&& filled(form, "customername") && filled(form, "dateofreading")
					&& (filled(form, "meterreading") || filled(form, "nightreading") || filled(form, "gasmeterreading"));
			String page;
			if (complete) {
				String line = form.toString();
				System.out.println(line);
				Files.writeString(record, line + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				page = "<html><body>\n<h1>Thank you</h1>\n</body></html>\n";
			} else {
				page = "<html><body>\n<h1>Reading not accepted</h1>\n</body></html>\n";
			}
			byte[] bytes = page.getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(complete ? 200 : 400, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("Reading server listening on port 443");
	}

	static boolean filled(Map<String, String> form, String name) {
		return !form.getOrDefault(name, "").trim().isEmpty();
	}
}
