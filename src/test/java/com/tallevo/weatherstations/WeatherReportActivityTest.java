package com.tallevo.weatherstations;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.tallevo.weatherstations.TestSupport.idleUntil;
import static com.tallevo.weatherstations.TestSupport.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherReportActivityTest {
	/**
	 * The text the observation view and the cache hold for KSFO after a fetch: a time stamp line,
	 * then the report line, each ending in a newline.
	 */
	static final String SFO_METAR = "2026/12/17 20:56\nKSFO 172056Z 29012G20KT 10SM FEW008 SCT200 14/09 A3012 RMK AO2 SLP199\n";

	HttpServer server;

	@Before
	public void serve() throws Exception {
		server = TestSupport.serve("stubs/data");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static WeatherReportActivity launch() throws InterruptedException {
		return launch(Robolectric.buildActivity(WeatherReportActivity.class).setup());
	}

	/**
	 * Waits at most the ten seconds idleUntil allows; after that it returns even if a receiver is
	 * not yet waiting.
	 */
	static WeatherReportActivity launch(ActivityController<WeatherReportActivity> controller) throws InterruptedException {
		WeatherReportActivity activity = controller.get();
		// A query counts only once each receiver waits for it.
		idleUntil(() -> activity.observationReceiver.getState() == Thread.State.WAITING
				&& activity.forecastReceiver.getState() == Thread.State.WAITING);
		return activity;
	}

	@Test
	public void opensWithTickingUtcClockSavedIdAndCachedReports() throws Exception {
		pref().edit().putString("station_id", "KOAK").putBoolean("translate", false)
				.putString("observation", "KOAK 172053Z VRB04KT").putString("forecast", "KOAK 171725Z 1718/1818").commit();
		ActivityController<WeatherReportActivity> controller = Robolectric.buildActivity(WeatherReportActivity.class).setup();
		WeatherReportActivity activity = launch(controller);

		SimpleDateFormat utc = new SimpleDateFormat("MMM dd HH:mm 'UTC'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.format(new Date()).toUpperCase(Locale.US), activity.timeView.getText().toString());
		activity.timeView.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(utc.format(new Date()).toUpperCase(Locale.US), activity.timeView.getText().toString());
		assertEquals("KOAK", activity.editID.getText().toString());
		assertEquals("KOAK 172053Z VRB04KT", activity.observationView.getText().toString());
		assertEquals("KOAK 171725Z 1718/1818", activity.forecastView.getText().toString());

		// Closing the screen stops its clock and both receiver threads.
		controller.pause().stop().destroy();
		// The clock ticks through message 1, so no pending message 1 means it has stopped.
		assertFalse(activity.clock.hasMessages(1));
		activity.observationReceiver.join(1000);
		activity.forecastReceiver.join(1000);
		assertFalse(activity.observationReceiver.isAlive());
		assertFalse(activity.forecastReceiver.isAlive());
	}

	@Test
	public void updateFetchesShowsAndSavesBothReports() throws Exception {
		WeatherReportActivity activity = launch();
		activity.trCheck.setChecked(false);
		activity.editID.setText("KSFO");
		long before = System.currentTimeMillis();
		activity.updateButton.performClick();
		idleUntil(() -> activity.forecastView.getText().length() > 0 && activity.observationView.getText().length() > 0);

		assertEquals(SFO_METAR, activity.observationView.getText().toString());
		assertTrue(activity.forecastView.getText().toString().contains("KSFO 171720Z 1718/1824 28010KT P6SM FEW010 SCT200"));
		assertEquals("KSFO", pref().getString("station_id", null));
		assertTrue(pref().getLong("last_update", 0) >= before);
		assertEquals(SFO_METAR, pref().getString("observation", null));
		assertEquals(activity.forecastView.getText().toString(), pref().getString("forecast", null));
	}

	@Test
	public void translateSwitchesBothViewsAndIsRemembered() throws Exception {
		pref().edit().putString("observation", "KSFO 172056Z 14/09").putString("forecast", "KSFO 171720Z 1718/1824").commit();
		WeatherReportActivity activity = launch();
		assertEquals("---\n17.20:56 UTC\nTemperature: 14°C (57.2°F)\nDew point: 9°C (48.2°F)\n",
				activity.observationView.getText().toString());
		assertEquals("---\n17.17:20 UTC\n17.18:00-18.24:00\n", activity.forecastView.getText().toString());

		activity.trCheck.setChecked(false);
		assertEquals("KSFO 172056Z 14/09", activity.observationView.getText().toString());
		assertEquals("KSFO 171720Z 1718/1824", activity.forecastView.getText().toString());
		assertEquals(false, launch().trCheck.isChecked());
	}

	@Test
	public void autoUpdateFetchesAgainOnceThePeriodHasPassed() throws Exception {
		long last = System.currentTimeMillis() - 59000;
		pref().edit().putInt("auto_update", 1).putString("station_id", "KSJC").putBoolean("translate", false)
				.putLong("last_update", last).commit();
		WeatherReportActivity activity = launch();
		assertEquals("", activity.observationView.getText().toString());

		idleUntil(() -> activity.observationView.getText().length() > 0);
		assertTrue(activity.observationView.getText().toString().contains("KSJC 172053Z 33008KT P6SM CLR 16/05 A3010"));
		assertTrue(pref().getLong("last_update", 0) >= last + 60000);
	}

	@Test
	public void pickedStationComesBackIntoTheIdField() throws Exception {
		TestSupport.addStation("KSJC", 37.3626, -121.9291, 19, "San Jose International");
		pref().edit().putFloat("latitude", 37.4f).putFloat("longitude", -122f).commit();
		WeatherReportActivity report = launch();
		report.stationsButton.performClick();
		Intent intent = shadowOf(report).getNextStartedActivityForResult().intent;
		assertEquals(StationListActivity.class.getName(), intent.getComponent().getClassName());

		TestSupport.bindable();
		StationListActivity list = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();
		list.getListView().performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		shadowOf(report).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("KSJC", report.editID.getText().toString());
	}

	@Test
	public void failedFetchesShowNothingAndDropTheCache() throws Exception {
		pref().edit().putString("station_id", "KHAF").putBoolean("translate", false).putString("observation", "old").putString("forecast", "old")
				.putString("observation_directory", "weather-data.example/metar/").commit();
		WeatherReportActivity activity = launch();
		activity.updateButton.performClick();
		idleUntil(() -> activity.forecastView.getText().length() == 0 && activity.observationView.getText().length() == 0);

		assertEquals("", activity.observationView.getText().toString());
		assertEquals("", activity.forecastView.getText().toString());
		assertEquals("Malformed URL\nweather-data.example/metar/KHAF.TXT", activity.observationReceiver.getError());
		assertTrue(activity.forecastReceiver.getError().contains("taf/KHAF.TXT"));
		assertNull(pref().getString("observation", null));
		assertNull(pref().getString("forecast", null));
	}

	@Test
	public void decodesEachKindOfToken() {
		WeatherReportActivity activity = Robolectric.buildActivity(WeatherReportActivity.class).create().get();
		assertNull(activity.decodeMETAR(null));
		assertEquals("", activity.decodeMETAR(" "));
		assertEquals("---\n17.19:50 UTC\n"
				+ "Wind from 240° at 5 m/s\nWind variable at 3 m/s\n"
				+ "Light Snow\nMist\nVicinity Shower\n"
				+ "Temperature: -2°C (28.4°F)\nDew point: -4°C (24.8°F)\n"
				+ "Temperature: -1°C (30.2°F)\nDew point: 5°C (41.0°F)\n"
				+ "Temperature: 14°C (57.2°F)\nDew point: -1°C (30.2°F)\n"
				+ "Altimeter: 1003 hPa\nBroken clouds at 800 feet\nRemarks:\n AO2 M02/M04",
				activity.decodeMETAR("EFHK 171950Z 24005MPS VRB03MPS 9999 -SN BR VCSH M02/M04 M01/05 14/M01 Q1003 BKN008 RMK AO2 M02/M04"));
		assertEquals("---\n17.17:20 UTC\n17.18:00-18.24:00\n"
				+ "Wind from 280° at 10 knots\nWind from 290° at 12 knots, gusts 20 knots\n"
				+ "Visibility: more than 6 miles\nVisibility: 10 miles\n"
				+ "Few clouds at 1000 feet\nScattered clouds at 20000 feet\nOvercast clouds at 10000 feet\n"
				+ "Altimeter: 30.12 inHg\nTemperature: 14°C (57.2°F)\nDew point: 9°C (48.2°F)\n"
				+ "---\nFrom 17.22:00 UTC\nWind variable at 5 knots\nSky clear\n"
				+ "---\nTemporary 18.10:00-18.14:00\nHeavy Thunderstorms Rain\n"
				+ "---\nBecoming 18.06:00-18.08:00\nSky clear\n",
				activity.decodeMETAR("KSFO 171720Z 1718/1824 28010KT 29012G20KT P6SM 10SM FEW010 SCT200 OVC100 A3012 14/09\n"
						+ "  FM172200 VRB05KT SKC TEMPO 1810/1814 +TSRA BECMG 1806/1808 CLR"));
	}
}
