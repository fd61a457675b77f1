package com.tallevo.weatherstations;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import weatherdata.WeatherDataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part: the stand-in server behind the JVM's HTTP proxy setting, the main looper,
 * the service binding, and rows in the stations table.
 */
class TestSupport {
	static HttpServer serve(String folder) throws IOException {
		HttpServer server = WeatherDataServer.start(0, Paths.get(folder));
		proxy(server.getAddress().getPort());
		return server;
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	static SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper, 20 ms at a time, until done holds or ten seconds have passed. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Hands the service to bindService, as the system would, and returns it. */
	static StationDatabaseUpdateService bindable() {
		StationDatabaseUpdateService service = Robolectric.setupService(StationDatabaseUpdateService.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationDatabaseUpdateService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(RuntimeEnvironment.getApplication(), StationDatabaseUpdateService.class),
				service.onBind(intent));
		return service;
	}

	static void addStation(String id, Double latitude, Double longitude, Integer elevation, String name) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("elevation", elevation);
		values.put("name", name);
		StationDatabaseHelper helper = new StationDatabaseHelper(RuntimeEnvironment.getApplication());
		helper.getWritableDatabase().insert("stations", null, values);
		helper.close();
	}
}
