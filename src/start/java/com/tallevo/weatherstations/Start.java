package com.tallevo.weatherstations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherdata.WeatherDataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: it serves stubs/data with the stand-in server, points the JVM's HTTP proxy
 * setting at it, opens the launcher activity from its launcher intent on Robolectric, runs the main
 * looper for a few seconds and prints what the screen shows. README: how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		HttpServer server = WeatherDataServer.start(0, Paths.get("stubs/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		for (int second = 0; second < 3; second++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}

		System.out.println("Clock:       " + text(activity, R.id.zulu));
		System.out.println("Station id:  " + text(activity, R.id.station_id));
		System.out.println("Observation: " + text(activity, R.id.observation));
		System.out.println("Forecast:    " + text(activity, R.id.forecast));
		server.stop(0);
	}

	static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
