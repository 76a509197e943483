/*
 * Collects gas and electricity meter readings, lays out the entry fields to match saved
 * preferences, toggles the camera torch as a flashlight, and posts the readings to a web form on a
 * background thread. onCreate and onConfigurationChanged inflate the layout and call InitialiseUI,
 * which wires the buttons and applies setView; onStart reapplies setView so settings changes show
 * on return. onResume opens the camera and onPause releases it, and the flashlight listener
 * depends on that shared field. The submit button runs getData, which validates the saved customer
 * details, checks connectivity and starts SubmitReadingsTask. That task calls postData off the
 * main thread and shows a success or failure dialog from the server's reply.
 */
package com.draverio.charlie;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrotor.ovo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class Submit extends Activity {

	/**
	 * Tag shared by every log call in this class.
	 */
	private static final String TAG = "MyActivity";

	/**
	 * Set in onResume and cleared in onPause; stays null when no camera could be opened, which the
	 * flashlight listener checks before using it.
	 */
	private Camera mCamera;

	/**
	 * The layout must be inflated before InitialiseUI, since InitialiseUI looks up its views by
	 * id.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		InitialiseUI();
	}

	protected void onStart() {
		super.onStart();
		// Runs on every start so that product and meter-type choices made on the settings screen
		// take effect on return without recreating the activity.
		setView();
	}

	protected void onResume() {
		super.onResume();

		try {
			// Camera.open() returns null on a device with no back-facing camera and throws when
			// another app holds the camera; either way mCamera ends up null.
			mCamera = Camera.open();
		} catch (Exception e) {
			// Camera is not avail.

			Log.e(TAG, "Thrown exception onResume() camera");
		}

	}

	@Override
	protected void onPause() {
		// Releasing here lets other apps use the camera while this one is paused, and nulling it
		// keeps the flashlight listener from touching a released camera.
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		super.onPause();
	}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig)
	 {
	     super.onConfigurationChanged(newConfig);
	     // Re-inflating creates fresh views with no listeners and empty fields, so InitialiseUI
	     // must run again to rewire the buttons and reapply visibility.
	     setContentView(R.layout.main);
	     InitialiseUI();
	 }

	public void InitialiseUI() {
	
		setView();

		Button flashLight = (Button) findViewById(R.id.light);
		flashLight.setOnClickListener(new Button.OnClickListener() {

			@SuppressLint("NewApi")
			public void onClick(View v) {
				// no camera could be opened in onResume()
				if (mCamera == null) {
					return;
				}

				// A snapshot of the settings; changes only take effect when passed back through
				// setParameters.
				Parameters params = mCamera.getParameters();
				
								
				String nowMode = mCamera.getParameters().getFlashMode();
				// Some devices report a null flash mode, so it is forced off and read again; if it
				// is still null, the equals call below throws inside the try, and the tap only
				// logs.
				if (nowMode == null) {
					params.setFlashMode(Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(params);
					nowMode = mCamera.getParameters().getFlashMode();
					
					Log.e(TAG, "fixed null of flashlight");
				}
					
				try {
					// Torch mode switches to off, and any other mode (off, auto and so on)
					// switches to torch.
					if (nowMode.equals(Parameters.FLASH_MODE_TORCH)) {
					
						params.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(params);							
	
						Log.e(TAG, "switching off flashlight");
					} else {
						params.setFlashMode(Parameters.FLASH_MODE_TORCH);
						mCamera.setParameters(params);							
	
						Log.e(TAG, "switching on flashlight");
					}
				} catch (Exception e) {
					Log.e(TAG, "exception");
				}	
				
			}

		});

		Button submit = (Button) findViewById(R.id.submitReadings);
		submit.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				getData();
			}

		});

		Button exit = (Button) findViewById(R.id.exit);

		exit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	public void setView()
	{
		// The list preferences are stored as numeric strings and default to "1", which gives dual
		// fuel on a single-rate meter.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		TextView dayText = (TextView) findViewById(R.id.dayText);
		TextView nightText = (TextView) findViewById(R.id.nightText);
		
		TextView gasText = (TextView) findViewById(R.id.gasText);
		EditText gasRead = (EditText) findViewById(R.id.gasMeterRead);

		EditText elecRead = (EditText) findViewById(R.id.elecMeterRead);
		EditText elecNightRead = (EditText) findViewById(R.id.elecMeterReadNight);
		

		int gasReadID = gasRead.getId();
		int elecNightReadID = elecNightRead.getId();

		String products = prefs.getString("listPref_products", "1");
		String meterType = prefs.getString("listPref_metertype", "1");

		// Products 1, 2 and 3 mean dual fuel, electricity only and gas only; any other value
		// leaves visibility as it was.
		int iProducts = Integer.parseInt(products);
		int imeterType = Integer.parseInt(meterType);
		
		// Dual Fuel

		if (iProducts == 1) {
			dayText.setVisibility(View.VISIBLE);
			elecRead.setVisibility(View.VISIBLE);

			gasText.setVisibility(View.VISIBLE);
			gasRead.setVisibility(View.VISIBLE);

			// Focus order for dual fuel is day then gas, or day, night, gas on a two-rate meter.
			// NO_ID returns a field to default focus navigation.
			elecRead.setNextFocusDownId(gasReadID);
			gasRead.setNextFocusDownId(View.NO_ID);
			elecNightRead.setNextFocusDownId(View.NO_ID);

			// Meter type 1 hides the night field, and any other value shows it. For example,
			// products 1 with type 2 moves focus day, then night, then gas.
			if (imeterType == 1) {
				nightText.setVisibility(View.GONE);
				elecNightRead.setVisibility(View.GONE);
				// Hidden fields are cleared because getData reads all three fields whatever their
				// visibility, so a stale value would otherwise be submitted.
				elecNightRead.setText("");
			} else {
				nightText.setVisibility(View.VISIBLE);
				elecNightRead.setVisibility(View.VISIBLE);
				
				elecRead.setNextFocusDownId(elecNightReadID);
				elecNightRead.setNextFocusDownId(gasReadID);
			}
		}

		// Electricity Only

		else if (iProducts == 2) {
			
			// All focus links are reset first, because an earlier dual-fuel layout may have left
			// the day field pointing at the now hidden gas field.
			gasRead.setNextFocusDownId(View.NO_ID);
			elecRead.setNextFocusDownId(View.NO_ID);
			elecNightRead.setNextFocusDownId(View.NO_ID);
			
			
			dayText.setVisibility(View.VISIBLE);
			elecRead.setVisibility(View.VISIBLE);

			gasText.setVisibility(View.GONE);
			gasRead.setVisibility(View.GONE);
			gasRead.setText("");

			if (imeterType == 1) {
				nightText.setVisibility(View.GONE);
				elecNightRead.setVisibility(View.GONE);
				elecNightRead.setText("");
			} else {
				nightText.setVisibility(View.VISIBLE);
				elecNightRead.setVisibility(View.VISIBLE);
				
				elecRead.setNextFocusDownId(elecNightReadID);
				elecNightRead.setNextFocusDownId(View.NO_ID);
			}
			
		}

		// Gas Only

		else if (iProducts == 3) {
			// Same reset as above; with only the gas field visible, default focus navigation is
			// enough.
			gasRead.setNextFocusDownId(View.NO_ID);
			elecRead.setNextFocusDownId(View.NO_ID);
			elecNightRead.setNextFocusDownId(View.NO_ID);

			elecRead.setVisibility(View.GONE);
			elecRead.setText("");
			elecNightRead.setVisibility(View.GONE);
			elecNightRead.setText("");
			nightText.setVisibility(View.GONE);
			dayText.setVisibility(View.GONE);
			gasText.setVisibility(View.VISIBLE);
			gasRead.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The deprecated Date constructor takes years since 1900 and a zero-based month, which matches
	 * DatePicker.getMonth(), so year Y is passed as Y - 1900.
	 */
	public void getData() {

		DatePicker datePicker = (DatePicker) findViewById(R.id.pickDate);
		SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy");
		String dateofreading = s.format(new Date(datePicker.getYear() - 1900,
				datePicker.getMonth(), datePicker.getDayOfMonth()));

		Log.d(TAG, "click listener \n date: " + dateofreading);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Empty defaults mean a user who never opened the settings fails validation.
		String customernumber = prefs.getString("customernumber", "");
		String customername = prefs.getString("customername", "");

		EditText gasRead = (EditText) findViewById(R.id.gasMeterRead);
		EditText elecRead = (EditText) findViewById(R.id.elecMeterRead);
		EditText elecNightRead = (EditText) findViewById(R.id.elecMeterReadNight);

		String gasmeterreading = gasRead.getText().toString();
		String meterreading = elecRead.getText().toString();
		String nightreading = elecNightRead.getText().toString();

		String validateData = validate(customernumber, customername);

		// validate returns the literal "true" on success; any other string is the message to show.
		if (validateData.equals("true")) {

			if (isOnline()) {
				// A new task is created on each tap, because an AsyncTask can execute only once.
				SubmitReadingsTask task = new SubmitReadingsTask();
				task
				.execute(customername, customernumber, dateofreading,
						meterreading, nightreading, gasmeterreading);
			} else {
				Toast.makeText(this, "No network connection enabled!",
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, validateData, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The number must be exactly seven characters and begin with '2', so "2123456" passes while
	 * "212345" and "3123456" fail; other characters are not checked. The name is checked only when
	 * the number passes, and a blank or all-whitespace name fails.
	 */
	public String validate(String customernumber, String customername) {
		String validation = "true";
		if (!customernumber.startsWith("2")
				|| customernumber.length() != 7) {
			validation = "Your customer number is not valid";
			Log.d(TAG, "Invalid customer no");
		} 
		else {
			if (customername.trim().equals("")) {
				validation = "You have not entered your name";
				Log.d(TAG, "Invalid name");
			}
		}
		return validation;
	}

	/**
	 * Runs on the task's background thread. It returns true only when the reply body holds the
	 * thank-you heading; any exception, including a network failure, leaves the result false. The
	 * HTTP status code is not checked.
	 */
	public Boolean postData(String customername, String customernumber, String dateofreading, String meterreading, String nightreading, String gasmeterreading) {
		
		boolean submit = false;
		
		

		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		HttpPost httppost = new HttpPost(
				"https://meter-submit.example/friends/emails");
		HttpClient httpclient = new DefaultHttpClient(httppost.getParams());

		Log.d(TAG, "customername: " + customername);
		Log.d(TAG, "customernumber: " + customernumber);
		Log.d(TAG, "dateofreading: " + dateofreading);
		Log.d(TAG, "elec meterreading: " + meterreading);
		Log.d(TAG, "nightreading: " + nightreading);
		Log.d(TAG, "Gas reading: " + gasmeterreading);

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("customername",
					customername));
			nameValuePairs.add(new BasicNameValuePair("customernumber",
					customernumber));
			nameValuePairs.add(new BasicNameValuePair("dateofreading",
					dateofreading));
			nameValuePairs.add(new BasicNameValuePair("meterreading",
					meterreading));
			nameValuePairs
			.add(new BasicNameValuePair("nightreading", nightreading));
			nameValuePairs.add(new BasicNameValuePair("gasmeterreading", gasmeterreading));
			// The pairs are sent as an application/x-www-form-urlencoded body in the order they
			// were added.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();

			InputStream is = entity.getContent();

			// The whole body is read before the stream is closed.
			submit = containsThankYou(is);

			if (is != null)
				is.close();

		} catch (Exception e) {
			Log.d(TAG, "Exception in postData()");
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();
		}

		return submit;

	}

	/**
	 * Reads to the end of the stream, matching each trimmed line against the exact heading text; a
	 * variant such as "<h1>Thank You</h1>" does not count. i is the 1-based line number used only
	 * in the log.
	 */
	private Boolean containsThankYou(InputStream is) throws IOException {

		String line = "";

		boolean submitted = false;

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		int i = 0;
		while ((line = rd.readLine()) != null) {
			i++;
			if (line.trim().contains("<h1>Thank you</h1>")) {
				Log.d(TAG, "found a thank you match = " + line
						+ " ----- at line - " + i);
				submitted = true;
			}
		}
		return submitted;

	}
	
	/**
	 * getActiveNetworkInfo returns null when no network is active, which counts as offline; a
	 * connection still being set up counts as online.
	 */
	public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	
	
	

    /**
     * An inner class, so it can call postData, success and failure on the enclosing activity. The
     * six string arguments must follow the order used in getData.
     */
    public class SubmitReadingsTask extends AsyncTask<String, Void, Boolean> {
    	
    	ProgressDialog progressDialog;
    	
    	@Override
        protected void onProgressUpdate(Void... progress) {}

        @Override
        protected void onPostExecute(Boolean result) {
        	Log.d(TAG,"Success or failure - " + result);
        	// Runs on the UI thread after doInBackground, so the dialogs can be shown here.
        	progressDialog.dismiss();
        	if(result)
        	{
        		success();
        	}
        	else
        	{
        		failure();
        	}

        }
        
        @Override
        protected void onPreExecute() {        	        		
        	// Shown on the UI thread before the post starts; it cannot be cancelled, so the user
        	// stays on this screen until the reply arrives.
        	progressDialog = new ProgressDialog(Submit.this);        	
    		progressDialog.setMessage("Submitting meter readings to Ovo...");
    		progressDialog.setIndeterminate(true);
    		progressDialog.setCancelable(false);
    		progressDialog.show();
        }
        
        /**
         * The indices are fixed: 0 name, 1 number, 2 date, 3 day reading, 4 night reading, 5 gas
         * reading.
         */
        protected Boolean doInBackground(String... param) {
        	
        	// load the parameters passed in to string variables
        	String customername = param[0];
        	String customernumber = param[1];
			String dateofreading =  param[2];
			String meterreading = param[3];
			String nightreading = param[4];
			String gasmeterreading = param[5];        	
        	
       	// call the postData function and send the values to the server
    		
    		return postData(customername,customernumber,dateofreading,meterreading,nightreading,gasmeterreading);

        }
    }
    
    public void success()
    {
    	AlertDialog dialog = new AlertDialog.Builder(Submit.this)
		.setIcon(android.R.drawable.ic_menu_send).setTitle("Thank You")
		.setMessage(
				"Your meter reading has reached Ovo successfully")
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).create();
    	dialog.show();
    }
    
    /**
     * Shown for any false result, including a reply without the thank-you heading, not only for
     * network problems.
     */
    public void failure()
    {
    	AlertDialog dialog = new AlertDialog.Builder(Submit.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Error")
		.setMessage(
				"There was a problem\n\n"
						+ "Please check your network connection")
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).create();
    	
    	dialog.show();
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Unknown items return false so that default menu handling can take over.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.settings:
			// Changes made there are applied by setView in onStart when this activity comes back.
			startActivity(new Intent(this, Prefs.class));
			break;

		case R.id.about:
			AlertDialog dialog = new AlertDialog.Builder(Submit.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Ovo meter reading")
					.setMessage("An application to send your meter readings to Ovo" + "\n\nVersion: " + getString(R.string.version) + "\nAuthor: Sam Example" + "\nauthor@mail.example")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
			break;
		case R.id.exit:
			finish();
			break;

		default:
			result = false;
		}

		return result;
	}

}
