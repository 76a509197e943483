/*
 * Robolectric tests that run Submit's reading submission end to end against a local HTTPS server,
 * started as a separate Java process before any test and stopped after all of them. Each test
 * stores customer details with product "1" and meter type "2" in the default preferences, launches
 * Submit, then sets the date and typed readings. It clicks submit and checks the result dialog's
 * title, the toast text, or the lines the server appended to the record file. The static record
 * file and server process are shared by every test, so tests compare line counts or the last line
 * rather than the whole file.
 */
package com.draverio.charlie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.syrotor.ovo.R;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SubmitReadingsTest {

	static final File RECORD = new File("target/readings.txt");
	static Process server;

	/** Starts the reading server's stand-in and waits until the app's host answers. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Removes lines left by earlier runs; a missing file simply makes delete return false.
		RECORD.delete();
		// Launches the server's source file with this JDK's own java binary and passes it the
		// record path; inheritIO sends its output to the test output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ReadingServer.java",
				RECORD.getPath()).inheritIO().start();
		// Polls up to 300 times at 100 ms, about 30 seconds, by connecting to the same host and
		// port the app posts to.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("meter-submit.example", 443)) {
				// A completed connection ends the wait, and try-with-resources closes the probe
				// socket.
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		// A failure here aborts the whole class, so no test runs without a server.
		fail("the reading server did not start");
	}

	@AfterClass
	public static void stopServer() {
		// Ends the child Java process so port 443 isn't left held after the tests.
		server.destroy();
	}

	static Submit screenWith(String customernumber, String customername, String... readings) {
		// Preferences are committed before launch because Submit reads them when it starts;
		// product "1" with meter type "2" shows the day, night and gas fields.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("customernumber", customernumber).putString("customername", customername)
				.putString("listPref_products", "1").putString("listPref_metertype", "2").commit();
		Submit activity = SubmitTest.launch().get();
		((DatePicker) activity.findViewById(R.id.pickDate)).updateDate(2012, 2, 5);
		// Readings fill day, night and gas in that order; fewer leave the later fields empty, and
		// more than three would run past this array.
		int[] fields = {R.id.elecMeterRead, R.id.elecMeterReadNight, R.id.gasMeterRead};
		for (int i = 0; i < readings.length; i++) {
			((EditText) activity.findViewById(fields[i])).setText(readings[i]);
		}
		return activity;
	}

	/** Clicks submit and waits for the dialog that follows the progress dialog. */
	static String submitAndWaitForResult(Submit activity) throws InterruptedException {
		activity.findViewById(R.id.submitReadings).performClick();
		for (int i = 0; i < 300; i++) {
			// Idling the main looper runs the work Submit posted, such as dismissing the progress
			// dialog and showing the result.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is itself an AlertDialog, so it is skipped until the result dialog
			// replaces it as the latest one.
			if (dialog != null && !(dialog instanceof ProgressDialog)) {
				return shadowOf(dialog).getTitle().toString();
			}
			Thread.sleep(100);
		}
		fail("no result dialog");
		// Never reached because fail throws; it only satisfies the compiler.
		return null;
	}

	static List<String> recorded() throws Exception {
		// A missing file reads as no lines, so counting works even before anything was accepted.
		return RECORD.exists() ? Files.readAllLines(RECORD.toPath()) : List.of();
	}

	@Test
	public void goodReadingsReachTheServerAndThankYouShows() throws Exception {
		Submit activity = screenWith("2123456", "Jo Bloggs", "12345", "23456", "3456");
		assertEquals("Thank You", submitAndWaitForResult(activity));
		List<String> lines = recorded();
		// The server keeps fields in arrival order, so this also checks the order of posted
		// fields; the last line is used because other tests may have appended before.
		assertEquals("{customername=Jo Bloggs, customernumber=2123456, dateofreading=05/03/2012, "
				+ "meterreading=12345, nightreading=23456, gasmeterreading=3456}", lines.get(lines.size() - 1));
	}

	@Test
	public void refusedReadingsShowError() throws Exception {
		// Counting first lets the test prove nothing was added, whatever order tests run in.
		int before = recorded().size();
		// With no readings typed the server refuses the form, since it needs at least one reading.
		Submit activity = screenWith("2123456", "Jo Bloggs");
		assertEquals("Error", submitAndWaitForResult(activity));
		assertEquals(before, recorded().size());
	}

	@Test
	public void badCustomerDetailsToastAndSendNothing() {
		// A first digit of 3 here, and a six-digit number below, give the invalid-number toast,
		// while 2123456 passes.
		Submit activity = screenWith("3123456", "Jo Bloggs", "12345");
		activity.findViewById(R.id.submitReadings).performClick();
		assertEquals("Your customer number is not valid", ShadowToast.getTextOfLatestToast());

		// A name made only of a space counts as not entered.
		activity = screenWith("2123456", " ", "12345");
		activity.findViewById(R.id.submitReadings).performClick();
		assertEquals("You have not entered your name", ShadowToast.getTextOfLatestToast());
		// No dialog at all means neither click got as far as the progress dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// validate returns the message text that the toast shows.
		assertEquals("Your customer number is not valid", activity.validate("212345", "Jo Bloggs"));
	}

	@Test
	public void noNetworkToastsAndSendsNothing() {
		Submit activity = screenWith("2123456", "Jo Bloggs", "12345");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.submitReadings).performClick();
		assertEquals("No network connection enabled!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
