/*
 * Robolectric tests of the Submit screen's behaviour apart from sending readings: launching from
 * the manifest's launcher intent, which reading fields show and how focus moves between them, the
 * settings, about and exit menu items, the exit button, the torch and rotation. Product and meter
 * type are strings in the default preferences; tests change them, cycle the activity back to
 * resumed and check the fields again. The helpers launch and setPrefs are static so
 * SubmitReadingsTest can reuse launch.
 */
package com.draverio.charlie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.syrotor.ovo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SubmitTest {

	/** Starts the activity that the manifest names as the launcher, as Android does. */
	static ActivityController<Submit> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher activity is not Submit, before building the screen.
		assertEquals(Submit.class.getName(), intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume so its views are attached.
		return Robolectric.buildActivity(Submit.class, intent).setup();
	}

	static void setPrefs(String products, String meterType) {
		// commit writes synchronously, so the next lifecycle pass already sees the values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listPref_products", products).putString("listPref_metertype", meterType)
				.commit();
	}

	@Test
	public void startShowsTheMainLayout() {
		Submit activity = launch().get();
		int[] ids = {R.id.light, R.id.date, R.id.pickDate, R.id.dayText, R.id.elecMeterRead,
				R.id.elecMeterReadNight, R.id.nightText, R.id.gasMeterRead, R.id.gasText,
				R.id.submitReadings, R.id.exit};
		for (int id : ids) {
			assertNotNull(activity.findViewById(id));
		}
	}

	/** Types in every field, stores the settings and brings the screen back to the front. */
	static void restartWith(ActivityController<Submit> controller, String products, String meterType) {
		Submit activity = controller.get();
		// Typing 123 into every field lets assertShown check that fields hidden by the new
		// settings were cleared.
		for (int id : new int[] {R.id.elecMeterRead, R.id.elecMeterReadNight, R.id.gasMeterRead}) {
			((EditText) activity.findViewById(id)).setText("123");
		}
		setPrefs(products, meterType);
		// The full cycle mirrors returning from another screen, which is when Submit applies the
		// changed preferences.
		controller.pause().stop().restart().start().resume();
	}

	static void assertShown(Submit activity, int id, boolean shown) {
		View view = activity.findViewById(id);
		// Hidden means GONE, not INVISIBLE, so a hidden field takes no space.
		assertEquals(shown ? View.VISIBLE : View.GONE, view.getVisibility());
		// A hidden reading field must also be empty, so an old value typed before the settings
		// changed can't stay behind unseen.
		if (!shown && view instanceof EditText) {
			assertEquals("", ((EditText) view).getText().toString());
		}
	}

	static void assertFields(Submit activity, boolean day, boolean night, boolean gas) {
		assertShown(activity, R.id.dayText, day);
		assertShown(activity, R.id.elecMeterRead, day);
		assertShown(activity, R.id.nightText, night);
		assertShown(activity, R.id.elecMeterReadNight, night);
		assertShown(activity, R.id.gasText, gas);
		assertShown(activity, R.id.gasMeterRead, gas);
	}

	/**
	 * Each shown field's next focus is the next shown field, and the last shown one has NO_ID; for
	 * example day, night and gas all shown gives night, gas, NO_ID.
	 */
	static void assertFocus(Submit activity, int day, int night, int gas) {
		assertEquals(day, activity.findViewById(R.id.elecMeterRead).getNextFocusDownId());
		assertEquals(night, activity.findViewById(R.id.elecMeterReadNight).getNextFocusDownId());
		assertEquals(gas, activity.findViewById(R.id.gasMeterRead).getNextFocusDownId());
	}

	@Test
	public void screenFollowsProductAndMeterType() {
		ActivityController<Submit> controller = launch();
		Submit activity = controller.get();
		// the defaults: dual fuel on a single rate meter
		assertFields(activity, true, false, true);
		// With single rate, focus moves from day straight to gas, past the hidden night field.
		assertFocus(activity, R.id.gasMeterRead, View.NO_ID, View.NO_ID);

		// Product "1" keeps gas with electricity and meter type "2" adds the night field.
		restartWith(controller, "1", "2");
		assertFields(activity, true, true, true);
		assertFocus(activity, R.id.elecMeterReadNight, R.id.gasMeterRead, View.NO_ID);

		// Product "2" drops gas, leaving day only, so no field has a next.
		restartWith(controller, "2", "1");
		assertFields(activity, true, false, false);
		assertFocus(activity, View.NO_ID, View.NO_ID, View.NO_ID);

		restartWith(controller, "2", "2");
		assertFields(activity, true, true, false);
		assertFocus(activity, R.id.elecMeterReadNight, View.NO_ID, View.NO_ID);

		// Product "3" is gas only; the night field stays hidden even with meter type "2".
		restartWith(controller, "3", "2");
		assertFields(activity, false, false, true);
		assertFocus(activity, View.NO_ID, View.NO_ID, View.NO_ID);
	}

	@Test
	public void settingsMenuOpensPrefsAndTheScreenFollowsThem() {
		ActivityController<Submit> controller = launch();
		Submit activity = controller.get();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Prefs.class.getName(), started.getComponent().getClassName());

		// Building Prefs from the intent Submit started checks that intent opens the settings
		// screen.
		Prefs prefs = Robolectric.buildActivity(Prefs.class, started).setup().get();
		assertNotNull(prefs.findPreference("customernumber"));
		assertNotNull(prefs.findPreference("customername"));
		assertNotNull(prefs.findPreference("listPref_metertype"));
		ListPreference products = (ListPreference) prefs.findPreference("listPref_products");
		// Three entries match the three product values used above.
		assertEquals(3, products.getEntries().length);
		// setValue stores the choice in the default preferences, which Submit reads when resumed.
		products.setValue("3");

		controller.pause().stop().restart().start().resume();
		// Gas only, as with product "3" earlier.
		assertFields(activity, false, false, true);
	}

	@Test
	public void aboutShowsTheVersion() {
		Submit activity = launch().get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
		CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		// The about dialog's message includes the version string resource.
		assertTrue(message.toString().contains("Version: " + activity.getString(R.string.version)));
	}

	@Test
	public void exitButtonAndMenuFinish() {
		Submit activity = launch().get();
		activity.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());

		// A fresh activity is launched because the first one is already finishing.
		activity = launch().get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.exit));
		assertTrue(activity.isFinishing());
	}

	static String flashMode() {
		// Opens the camera, reads its flash mode and releases it again so the camera is free for
		// the next read.
		Camera camera = Camera.open();
		String mode = camera.getParameters().getFlashMode();
		camera.release();
		return mode;
	}

	@Test
	public void torchSwitchesOnAndOffAndNothingWithoutCamera() {
		ActivityController<Submit> controller = launch();
		View light = controller.get().findViewById(R.id.light);
		// The first click turns the torch on and the second turns it off.
		light.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		light.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

		// paused, the camera is released and the button does nothing
		controller.pause();
		light.performClick();
		// Still off, since a click while paused must not change the flash mode.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void rotationJoinsTheNewButtons() {
		ActivityController<Submit> controller = launch();
		Submit activity = controller.get();
		View exit = activity.findViewById(R.id.exit);
		// Copies the current configuration so only the orientation differs.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);

		// The same instance survives the change, so the activity handles rotation itself instead
		// of being recreated.
		assertEquals(activity, controller.get());
		// A different exit view shows the layout was inflated again, so its click listener had to
		// be set up once more, which the click below checks.
		assertNotSame(exit, activity.findViewById(R.id.exit));
		activity.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
	}
}
