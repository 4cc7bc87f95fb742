/*
 * Builds the preferences screen from the prefs XML resource, which defines the settings it stores.
 */
package com.zalbebex.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences screen: numresults (results per page) and enable_top100.
 */
public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
