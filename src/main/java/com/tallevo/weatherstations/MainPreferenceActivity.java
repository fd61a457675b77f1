package com.tallevo.weatherstations;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows MainPreferenceFragment, which finishes this activity when its settings are saved.
 */
public class MainPreferenceActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new MainPreferenceFragment()).commit();
	}
}
