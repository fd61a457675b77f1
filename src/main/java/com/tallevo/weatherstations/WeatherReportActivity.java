/*
 * Shows the current UTC time and a weather observation and forecast for one station, each either
 * as raw text or decoded into readable lines by decodeMETAR. onCreate restores the station, texts
 * and settings from the default shared preferences and starts two WeatherReceiver objects, one per
 * report. Each receiver gets a handler that stores the fetched text and redraws its view. The
 * Update button, and the clock handler once the auto-update period has passed, set each receiver's
 * location and call startQuery, while the clock handler reposts itself every second. The translate
 * check box picks which cached text, raw or decoded, the two views show, and that choice is saved
 * too.
 */
package com.tallevo.weatherstations;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class WeatherReportActivity extends Activity  {
	/**
	 * time holds the clock's current instant and lastUpdateTime the last manual or automatic
	 * query, which is also saved as last_update.
	 */
	GregorianCalendar  time, lastUpdateTime;
	ClockHandler clock;
	TextView timeView;
	EditText editID;
	TextView observationView, forecastView;
	Button updateButton, stationsButton;
	CheckBox trCheck;
	TrListener listener;
	/**
	 * Mirrors the check box; each reader refreshes it from trCheck before use.
	 */
	Boolean translate=false;
	SharedPreferences pref;
	String station_id;
	/**
	 * Minutes between automatic queries, read from the auto_update preference; 0 turns automatic
	 * updates off.
	 */
	long autoUpdatePeriod=0L;
	WeatherReceiver observationReceiver, forecastReceiver;
	String observationDirectory, observationSuffix;
	String forecastDirectory, forecastSuffix;
	boolean updatingObservation = false;
	boolean updatingForecast = false;
	float m_to_nm = 0.0005399568f;
	
	/**
	 * The raw texts are the receivers' data as last stored in preferences; the decoded forms are
	 * rebuilt from them so TrListener can switch views without decoding.
	 */
	String rawObservation, decObservation;
	String rawForecast, decForecast;
	
	/**
	 * Indexed by Calendar.MONTH, which counts from 0 for January.
	 */
	String [] ShortMonths = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
							 "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	
	/**
	 * Decodes on every call even when raw text is shown, so decObservation is ready when the box
	 * is ticked later.
	 */
	public void showObservation() {
		translate = trCheck.isChecked();
		decObservation = decodeMETAR(rawObservation);
		if (translate)
			observationView.setText(decObservation);
		else
			observationView.setText(rawObservation);
	}
	
	public void showForecast() {
		translate = trCheck.isChecked();
		decForecast = decodeMETAR(rawForecast);
		if (translate)
			forecastView.setText(decForecast);
		else
			forecastView.setText(rawForecast);
	}
	
	/**
	 * Saves the typed station and the current time before querying, so the clock handler's
	 * auto-update count restarts from this update and the station survives a restart.
	 */
	class UpdateClickListener implements OnClickListener {
		public void onClick(View v) {
			Editor ed;
			
			ed = pref.edit();
			
			station_id = editID.getText().toString();
			lastUpdateTime.setTime(new Date());
			
			ed.putString("station_id", station_id);
			ed.putLong("last_update", lastUpdateTime.getTimeInMillis());
			ed.apply();

			// The location is set on each receiver before startQuery so the query uses the station
			// just typed.
			observationReceiver.setLocation(station_id);
			observationReceiver.startQuery();
			forecastReceiver.setLocation(station_id);
			forecastReceiver.startQuery();
		}
	}
	
	/**
	 * Opens the station list with request code 1, which onActivityResult checks; single-top keeps
	 * an instance already on top from being stacked again.
	 */
	class StationsClickListener implements OnClickListener {
		public void onClick(View v) {
			Intent stationListIntent = new Intent(WeatherReportActivity.this, StationListActivity.class);
			stationListIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(stationListIntent, 1);
		}
	}
	
	
	/**
	 * Only switches which cached text each view shows; nothing is fetched or decoded here.
	 */
	class TrListener implements OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Editor ed;
			
			ed = pref.edit();
			
			translate = trCheck.isChecked();
			
			ed.putBoolean("translate", translate);
			ed.apply();
			
			if (translate) {
				observationView.setText(decObservation);
				forecastView.setText(decForecast);
			} else {
				observationView.setText(rawObservation);
				forecastView.setText(rawForecast);
			}
		}
	}
	
	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there and may touch the views;
	 * the message content is ignored and the text is read from the receiver instead.
	 */
	class ObservationHandler extends Handler {
		public void handleMessage(Message msg) {
			Editor ed = pref.edit();
			updatingObservation = false;
			rawObservation = observationReceiver.getData();
			// Storing the text lets onCreate show the last report at the next start, before any
			// query finishes.
			ed.putString("observation", rawObservation);
			ed.apply();
			showObservation();
		}
	}
	
	/**
	 * Same flow as ObservationHandler, for the forecast receiver, preference key and view.
	 */
	class ForecastHandler extends Handler {
		public void handleMessage(Message msg) {
			Editor ed = pref.edit();
			updatingForecast = false;
			rawForecast = forecastReceiver.getData();
			ed.putString("forecast", rawForecast);
			ed.apply();
			showForecast();
		}
	}
		
	
	/**
	 * Runs on the UI thread, first from onCreate's sendEmptyMessage and then from its own delayed
	 * post.
	 */
	class ClockHandler extends Handler {
		public void handleMessage(Message msg) {
			time.setTime(new Date());
			// Example: 14:05 UTC on 3 March gives "MAR 03 14:05 UTC".
			timeView.setText(String.format(Locale.US, "%s %02d %02d:%02d UTC",
				ShortMonths[time.get(Calendar.MONTH)], time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
			
			// With autoUpdatePeriod 30 the limit is 1,800,000 ms, so a query fires on the first
			// tick more than 30 minutes after lastUpdateTime; resetting lastUpdateTime below
			// restarts that count.
			long millis = time.getTimeInMillis() - lastUpdateTime.getTimeInMillis();
			if (autoUpdatePeriod > 0 && millis > 60000L * autoUpdatePeriod) {
				Editor ed = pref.edit();
				lastUpdateTime.setTime(new Date());
				ed.putLong("last_update", lastUpdateTime.getTimeInMillis());
				ed.apply();
				observationReceiver.setLocation(station_id);
				observationReceiver.startQuery();
				forecastReceiver.setLocation(station_id);
				forecastReceiver.startQuery();
			}
			// Reposting itself makes this handler tick once a second until onDestroy removes it.
			sendEmptyMessageDelayed(1, 1000L);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather);
		// The GMT zone makes the Calendar fields read by ClockHandler UTC values.
		time = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		lastUpdateTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		timeView = (TextView) findViewById(R.id.zulu);
		editID = (EditText) findViewById(R.id.station_id);
		observationView = (TextView) findViewById(R.id.observation);
		// A null key listener blocks typing in the report views.
		observationView.setKeyListener(null);
		forecastView = (TextView) findViewById(R.id.forecast);
		forecastView.setKeyListener(null);
		updateButton = (Button) findViewById(R.id.update);
		updateButton.setOnClickListener(new UpdateClickListener());
		listener = new TrListener();
		trCheck = (CheckBox) findViewById(R.id.translate);
		trCheck.setOnCheckedChangeListener(listener);
		stationsButton = (Button) findViewById(R.id.stations);
		stationsButton.setOnClickListener(new StationsClickListener());
		
		
		// These default shared preferences hold every persisted value this activity reads:
		// station, texts, translate flag, last update, period and receiver paths.
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		autoUpdatePeriod = pref.getInt("auto_update", 0);
		// With no saved value lastUpdateTime becomes the epoch, so a positive auto-update period
		// triggers a query on the first clock tick.
		lastUpdateTime.setTimeInMillis(pref.getLong("last_update", 0L));
		station_id = pref.getString("station_id", "");
		editID.setText(station_id);
		// setChecked runs TrListener if the state changes, before the raw texts are read; the show
		// calls below redraw both views afterwards. The default true shows decoded text on first
		// run.
		if (trCheck != null)
			trCheck.setChecked(pref.getBoolean("translate", true));
		rawObservation = pref.getString("observation", "");
		rawForecast = pref.getString("forecast", "");
		// Must come after trCheck and the raw texts are set, since it reads both.
		showObservation();
		showForecast();
		
		// Each handler reads back from its receiver's field, so both fields are assigned before
		// either receiver is started below.
		observationReceiver = new WeatherReceiver(new ObservationHandler());
		forecastReceiver = new WeatherReceiver(new ForecastHandler());
		observationDirectory = getString(R.string.default_observation_directory);
		observationSuffix = getString(R.string.default_suffix);
		
		// Stored preference values, when present, override the resource defaults just read; the
		// observation suffix uses the weather_suffix key.
		observationDirectory = pref.getString("observation_directory", observationDirectory);
		observationSuffix = pref.getString("weather_suffix", observationSuffix);
		
		forecastDirectory = getString(R.string.default_forecast_directory);
		forecastSuffix = getString(R.string.default_suffix);
		forecastDirectory = pref.getString("forecast_directory", forecastDirectory);
		forecastSuffix = pref.getString("forecast_suffix", forecastSuffix);
		
		// Directory, suffix and location are all set before start, so the receiver is configured
		// when it begins.
		observationReceiver.setDirectory(observationDirectory);
		observationReceiver.setSuffix(observationSuffix);
		observationReceiver.setLocation(station_id);
		observationReceiver.start();
		
		forecastReceiver.setDirectory(forecastDirectory);
		forecastReceiver.setSuffix(forecastSuffix);
		forecastReceiver.setLocation(station_id);
		forecastReceiver.start();
		
		clock = new ClockHandler();
		// The first message starts the once-a-second clock loop at once.
		clock.sendEmptyMessage(1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the one StationsClickListener sends; the result code and intent are ignored
		// and the station is read back from preferences.
		if (requestCode == 1) {
			station_id = pref.getString("station_id", station_id);
			editID.setText(station_id);
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the clock; an interrupt ends each receiver thread at its next wait for a query.
		clock.removeMessages(1);
		observationReceiver.interrupt();
		forecastReceiver.interrupt();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the activity returns to the front, so a station saved while away shows in
		// the field; unlike onActivityResult, a missing key gives an empty string.
		station_id = pref.getString("station_id", "");
		editID.setText(station_id);
	}
	
	/**
	 * Pairs of code and English text, ended by a null pair that stops decodeMETAR's scan; codes
	 * are tried in this order and the first prefix match wins.
	 */
	String [] Notations = {"-", "Light",
		"+", "Heavy",
		"VC", "Vicinity",
		"MI", "Shallow",
		"PR", "Partial",
		"BC", "Patches",
		"DR", "Low Drifting",
		"BL", "Blowing",
		"SH", "Shower",
		"TS", "Thunderstorms",
		"FZ", "Freezing",
		"DZ", "Drizzle",
		"RA", "Rain",
		"SN", "Snow",
		"SG", "Snow Grain",
		"IC", "Ice Crystals",
		"PL", "Ice Pellets",
		"GR", "Hail",
		"GS", "Snow Pellets",
		"UP", "Unknown",
		"BR", "Mist",
		"FG", "Fog",
		"FU", "Smoke",
		"VA", "Volcanic Ash",
		"DU", "Widespread Dust",
		"SA", "Sand",
		"HZ", "Haze",
		"PY", "Spray",
		"PO", "Dust/Sand whirls",
		"SQ", "Squalls",
		"FC", "Funnel Cloud",
		"SS", "Sandstorm",
		"DS", "Duststorm",
		null, null};
	
	/**
	 * Splits the report on whitespace and appends English lines for each recognized group in input
	 * order; tokens matching no pattern add nothing. A null report gives null and an empty one an
	 * empty string. Number errors are caught per branch, so a malformed group loses only its own
	 * line.
	 */
	public String decodeMETAR(String s) {
		if (s == null)
			return null;
		
		StringTokenizer tok = new StringTokenizer(s);
		boolean remarks = false;
		String ts, rs = "";
		
		while (tok.hasMoreElements()) {
			String w = tok.nextToken();
			
			// Remarks words are joined with single spaces after the "Remarks:" line, with no
			// decoding.
			if (remarks) {
				rs = rs + " " + w;
				continue;
			}
			
			ts = "";
			int i = 0;
			// Consume weather phenomenon codes from the start of the token one by one. A token with
			// '/' is no weather group, so "-05/-07" reaches the temperature check below.
			do {
				// Each pass scans the table from the start and strips the first matching code; the
				// loop ends on a pass that matches nothing, leaving i at the null pair. Example:
				// "-SHRA" yields "Light", then "Shower", then "Rain", so ts is "Light Shower
				// Rain".
				for (i = 0; Notations[i] != null; i += 2)
					if (w.startsWith(Notations[i], 0) && w.indexOf('/') < 0) {
						if (!ts.isEmpty())
							ts = ts + " ";
						ts = ts + Notations[i + 1];
						w = w.substring(Notations[i].length());
						break;
					}
			} while (Notations[i] != null);
			
			// A token read as weather gets one line and skips all other checks, so any characters
			// left after its codes are dropped.
			if (!ts.isEmpty()) {
				rs = rs + ts + "\n";
				continue;
			}
			
			// Observation time: "121753Z" gives "12.17:53 UTC" after a "---" line that starts a
			// new section.
			if (w.length() == 7 && w.charAt(6) == 'Z') {
				try {
					int day = Integer.parseInt(w.substring(0, 2));
					int hour = Integer.parseInt(w.substring(2, 4));
					int minute = Integer.parseInt(w.substring(4, 6));
					rs = rs + String.format(Locale.US, "---\n%02d.%02d:%02d UTC\n",
							day, hour, minute);
				} catch (NumberFormatException nfe) {}
			}
			
			// Forecast validity: "1218/1324" gives "12.18:00-13.24:00"; if the second half fails
			// to parse, the first half stays appended without a line end.
			if (w.length() == 9 && w.charAt(4) == '/') {
				try {
					int day = Integer.parseInt(w.substring(0, 2));
					int hour = Integer.parseInt(w.substring(2, 4));
					rs = rs + String.format(Locale.US, "%d.%02d:00-", day, hour);
					day = Integer.parseInt(w.substring(5, 7));
					hour = Integer.parseInt(w.substring(7, 9));
					rs = rs + String.format(Locale.US, "%d.%02d:00\n", day, hour);
				} catch (NumberFormatException nfe) {}
			}
			
			// Both values positive: "15/08" gives 15°C (59.0°F) and 8°C (46.4°F), Fahrenheit being
			// C × 1.8 + 32.
			if (w.length() == 5 && w.charAt(2) == '/') {
				try {
					int temp = Integer.parseInt(w.substring(0, 2));
					int dew = Integer.parseInt(w.substring(3, 5));
					rs = rs + String.format(Locale.US, "Temperature: %d\u00B0C (%.1f\u00B0F)\nDew point: %d\u00B0C (%.1f\u00B0F)\n",
							temp, temp * 1.8f + 32.0f,
							dew, dew * 1.8f + 32.0f);
				} catch (NumberFormatException nfe) {}
			}
			
			// Dew point below zero: "05/M02" gives 5°C and -2°C (28.4°F).
			if (w.length() == 6 && w.charAt(2) == '/' && w.charAt(3) == 'M') {
				try {
					int temp = Integer.parseInt(w.substring(0, 2));
					int dew = -Integer.parseInt(w.substring(4, 6));
					rs = rs + String.format(Locale.US, "Temperature: %d\u00B0C (%.1f\u00B0F)\nDew point: %d\u00B0C (%.1f\u00B0F)\n",
							temp, temp * 1.8f + 32.0f,
							dew, dew * 1.8f + 32.0f);
				} catch (NumberFormatException nfe) {}
			}
			
			// Only the temperature below zero: "M01/03" gives -1°C and 3°C.
			if (w.length() == 6 && w.charAt(0) == 'M' && w.charAt(3) == '/') {
				try {
					int temp = -Integer.parseInt(w.substring(1, 3));
					int dew = Integer.parseInt(w.substring(4, 6));
					rs = rs + String.format(Locale.US, "Temperature: %d\u00B0C (%.1f\u00B0F)\nDew point: %d\u00B0C (%.1f\u00B0F)\n",
							temp, temp * 1.8f + 32.0f,
							dew, dew * 1.8f + 32.0f);
				} catch (NumberFormatException nfe) {}
			}
			
			// Both below zero, written with M or '-': "M05/M07" and "-05/-07" both give -5°C
			// (23.0°F) and -7°C (19.4°F).
			if (w.length() == 7 && w.charAt(3) == '/' &&
				((w.charAt(0) == 'M' && w.charAt(4) == 'M') ||
				 (w.charAt(0) == '-' && w.charAt(4) == '-'))) {
				try {
					int temp = -Integer.parseInt(w.substring(1, 3));
					int dew = -Integer.parseInt(w.substring(5, 7));
					rs = rs + String.format(Locale.US, "Temperature: %d\u00B0C (%.1f\u00B0F)\nDew point: %d\u00B0C (%.1f\u00B0F)\n",
							temp, temp * 1.8f + 32.0f,
							dew, dew * 1.8f + 32.0f);
				} catch (NumberFormatException nfe) {}
			}
			
			// "27015KT" gives wind from 270° at 15 knots; "VRB03KT" also passes this test, but
			// parseInt("VRB") throws and is caught, leaving it to the next branch.
			if (w.length() == 7 && w.endsWith("KT")) {
				try {
					int dir = Integer.parseInt(w.substring(0, 3));
					int speed = Integer.parseInt(w.substring(3, 5));
					rs = rs + String.format(Locale.US, "Wind from %d\u00B0 at %d knots\n", dir, speed);
				} catch (NumberFormatException nfe) {}
			}
			
			if (w.length() == 7 && w.startsWith("VRB") && w.endsWith("KT")) {
				try {
					int speed = Integer.parseInt(w.substring(3, 5));
					rs = rs + String.format(Locale.US, "Wind variable at %d knots\n", speed);
				} catch (NumberFormatException nfe) {}
			}
			
			// Same layout in metres per second: "24008MPS" gives 240° at 8 m/s, and VRB forms fail
			// the direction parse here as with knots.
			if (w.length() == 8 && w.endsWith("MPS")) {
				try {
					int dir = Integer.parseInt(w.substring(0, 3));
					int speed = Integer.parseInt(w.substring(3, 5));
					rs = rs + String.format(Locale.US, "Wind from %d\u00B0 at %d m/s\n", dir, speed);
				} catch (NumberFormatException nfe) {}
			}
			
			if (w.length() == 8 && w.startsWith("VRB") && w.endsWith("MPS")) {
				try {
					int speed = Integer.parseInt(w.substring(3, 5));
					rs = rs + String.format(Locale.US, "Wind variable at %d m/s\n", speed);
				} catch (NumberFormatException nfe) {}
			}
			
			// "27015G25KT" gives 270° at 15 knots, gusts 25 knots; only two-digit speeds and gusts
			// fit these fixed positions.
			if (w.length() == 10 && w.charAt(5) == 'G' && w.endsWith("KT")) {
				try {
					int dir = Integer.parseInt(w.substring(0, 3));
					int speed = Integer.parseInt(w.substring(3, 5));
					int gust = Integer.parseInt(w.substring(6, 8));
					rs = rs + String.format(Locale.US, "Wind from %d\u00B0 at %d knots, gusts %d knots\n",
							dir, speed, gust);
				} catch (NumberFormatException nfe) {}
			}
			
			// Whole miles only: "10SM" gives 10 miles; "P6SM" also has length 4, fails
			// parseInt("P6") here and is decoded by the next branch as more than 6 miles.
			if (w.length() <= 4 && w.endsWith("SM")) {
				try {
					int v = Integer.parseInt(w.substring(0, w.length() - 2));
					rs = rs + String.format(Locale.US, "Visibility: %d miles\n", v);
				} catch (NumberFormatException nfe) {}
			}
			
			if (w.startsWith("P") && w.endsWith("SM")) {
				try {
					int v = Integer.parseInt(w.substring(1, w.length() - 2));
					rs = rs + String.format(Locale.US, "Visibility: more than %d miles\n", v);
				} catch (NumberFormatException nfe) {}
			}
			
			// "Q1013" gives 1013 hPa; the A form splits its four digits, so "A2992" gives 29.92
			// inHg.
			if (w.length() == 5 && w.startsWith("Q")) {
				try {
					int q = Integer.parseInt(w.substring(1, 5));
					rs = rs + String.format(Locale.US, "Altimeter: %d hPa\n", q);
				} catch (NumberFormatException nfe) {}
			} else if (w.length() == 5 && w.startsWith("A")) {
				try {
					int q1 = Integer.parseInt(w.substring(1, 3));
					int q2 = Integer.parseInt(w.substring(3, 5));
					rs = rs + String.format(Locale.US, "Altimeter: %02d.%02d inHg\n", q1, q2);
				} catch (NumberFormatException nfe) {}
			}
			
			// SKC and CLR both produce the same "Sky clear" line.
			if (w.length() == 3 && w.substring(0, 3).compareTo("SKC") == 0) {
				rs = rs + String.format("Sky clear\n");
			}
			
			if (w.length() == 3 && w.substring(0, 3).compareTo("CLR") == 0) {
				rs = rs + String.format("Sky clear\n");
			}
			
			// Heights are in hundreds of feet: "FEW030" gives 3000 feet, and the same rule holds
			// for SCT, BKN and OVC below.
			if (w.length() == 6 && w.startsWith("FEW")) {
				try {
					int h = Integer.parseInt(w.substring(3, 6));
					rs = rs + String.format(Locale.US, "Few clouds at %d feet\n", 100 * h);
				} catch (NumberFormatException nfe) {}
			}
			
			if (w.length() == 6 && w.startsWith("SCT")) {
				try {
					int h = Integer.parseInt(w.substring(3, 6));
					rs = rs + String.format(Locale.US, "Scattered clouds at %d feet\n", 100 * h);
				} catch (NumberFormatException nfe) {}
			}
			
			if (w.length() == 6 && w.startsWith("BKN")) {
				try {
					int h = Integer.parseInt(w.substring(3, 6));
					rs = rs + String.format(Locale.US, "Broken clouds at %d feet\n", 100 * h);
				} catch (NumberFormatException nfe) {}
			}
			
			if (w.length() == 6 && w.startsWith("OVC")) {
				try {
					int h = Integer.parseInt(w.substring(3, 6));
					rs = rs + String.format(Locale.US, "Overcast clouds at %d feet\n", 100 * h);
				} catch (NumberFormatException nfe) {}
			}
			
			// Forecast change: "FM121800" gives "From 12.18:00 UTC" in a new section.
			if (w.length() == 8 && w.startsWith("FM")) {
				try {
					int day = Integer.parseInt(w.substring(2, 4));
					int hour = Integer.parseInt(w.substring(4, 6));
					int minute = Integer.parseInt(w.substring(6, 8));
					rs = rs + String.format(Locale.US, "---\nFrom %02d.%02d:%02d UTC\n",
							day, hour, minute);
				} catch (NumberFormatException nfe) {}
			}
			
			// No line end is added, so the next decoded group's text follows on the same line.
			if (w.compareTo("BECMG") == 0) {
				rs = rs + "---\nBecoming ";
			}
			
			if (w.compareTo("TEMPO") == 0) {
				rs = rs + "---\nTemporary ";
			}
			
			// Sets the flag checked at the top of the loop, so all later tokens are copied without
			// decoding.
			if (w.compareTo("RMK") == 0) {
				rs = rs + "Remarks:\n";
				remarks = true;
			}
		}
		
		return rs;
	}

}
