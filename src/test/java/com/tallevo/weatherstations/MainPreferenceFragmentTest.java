/*
 * Drives the settings screen as a user would, reaching it through the station list's settings menu
 * item, then checks what ends up in the default shared preferences and how StationListActivity and
 * WeatherReportActivity read it back. openFromStationList gives each test a settings screen, and
 * enter fills one field through its dialog. The first test walks every kind of input and then
 * reopens the other screens; the second feeds the number dialog good, decimal and unreadable text.
 */
package com.tallevo.weatherstations;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.tallevo.weatherstations.TestSupport.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPreferenceFragmentTest {
	/**
	 * Seeds three stations and a stored position near 37.7, -122.3 so the list has rows. It then
	 * takes the intent the settings item started for a result, checks that it names
	 * MainPreferenceActivity, and builds the settings screen from that same intent.
	 */
	static Activity openFromStationList() {
		StationListActivityTest.addBayStations();
		pref().edit().putFloat("latitude", 37.7f).putFloat("longitude", -122.3f).commit();
		StationListActivity list = StationListActivityTest.open().get();
		shadowOf(list).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(MainPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
	}

	/** Clicks the field, types into its dialog and presses Set; returns the dialog. */
	static Dialog enter(Activity settings, int field, int editor, String text) {
		settings.findViewById(field).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(editor)).setText(text);
		dialog.findViewById(R.id.set).performClick();
		return dialog;
	}

	@Test
	public void settingsAreStoredAndReadByTheOtherScreens() {
		// Stores 0 first, so the 1 stored after the spinner is picked can only come from the
		// settings screen.
		pref().edit().putInt("altitude_unit", 0).commit();
		Activity settings = openFromStationList();
		((Spinner) settings.findViewById(R.id.altitude_unit)).setSelection(1);
		// Lets the spinner's selection callback, which goes through the main looper, run before
		// the dialogs open.
		ShadowLooper.idleMainLooper();
		Dialog dialog = enter(settings, R.id.max_number, R.id.number, "2");
		assertEquals(settings.getString(R.string.max_number), shadowOf(dialog).getTitle());
		enter(settings, R.id.auto_update, R.id.number, "5");
		enter(settings, R.id.dir_observation, R.id.text, "http://weather-data.example/taf/");
		((CheckBox) settings.findViewById(R.id.keep_on)).performClick();
		assertEquals("2", ((TextView) settings.findViewById(R.id.max_number)).getText().toString());
		// Save stores the settings and finishes with RESULT_OK; the assertions below read the
		// stored values.
		settings.findViewById(R.id.save).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		assertEquals(1, pref().getInt("altitude_unit", 0));
		assertEquals(true, pref().getBoolean("keep_screen_on", false));
		// With max_number 2 only the two nearest stations remain, and altitude_unit 1 gives feet:
		// KOAK's 3 m shows as 10 ft and KSFO's 4 m as 13 ft.
		assertEquals("KOAK     4 nm 071° (E)    10 ft\nOakland International\n"
				+ "KSFO     6 nm 216° (SW)   13 ft\nSan Francisco International\n",
				StationListActivityTest.entries(StationListActivityTest.open().get()));
		// Only create() runs, so the report screen has read the auto update period and the
		// observation directory by then.
		WeatherReportActivity report = Robolectric.buildActivity(WeatherReportActivity.class).create().get();
		assertEquals(5L, report.autoUpdatePeriod);
		assertEquals("http://weather-data.example/taf/", report.observationDirectory);
	}

	@Test
	public void numberDialogTakesIntegersRoundsDecimalsAndKeepsUnreadableInput() {
		Activity settings = openFromStationList();
		TextView field = settings.findViewById(R.id.max_distance);
		enter(settings, R.id.max_distance, R.id.number, "42");
		assertEquals(42, pref().getInt("max_distance", 0));
		enter(settings, R.id.max_distance, R.id.number, "7.5");
		assertEquals(8, pref().getInt("max_distance", 0));
		enter(settings, R.id.max_distance, R.id.number, "seven");
		assertEquals(8, pref().getInt("max_distance", 0));
		assertEquals("8", field.getText().toString());
	}
}
