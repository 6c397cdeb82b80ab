package com.meltanix.dnote;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferences: the password saved for biometric unlock, key "pwd4biometric".
 */
public class Settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
