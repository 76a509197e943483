/*
 * Settings screen whose preferences, including customer number and name, product and meter type,
 * come from the settings XML resource.
 */
package com.draverio.charlie;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syrotor.ovo.R;

@SuppressWarnings("deprecation")
public class Prefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
