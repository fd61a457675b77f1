package com.tallevo.weatherstations;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.tallevo.weatherstations.TestSupport.addStation;
import static com.tallevo.weatherstations.TestSupport.idleUntil;
import static com.tallevo.weatherstations.TestSupport.pref;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {
	HttpServer server;
	LocationManager locationManager;

	@Before
	public void serve() throws Exception {
		server = TestSupport.serve("stubs/data");
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * bindable has to run before the build, so that the activity's bindService call gets the
	 * service instead of nothing.
	 */
	static ActivityController<StationListActivity> open() {
		TestSupport.bindable();
		return Robolectric.buildActivity(StationListActivity.class).setup();
	}

	static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Delivers a GPS fix at the given point and runs the main looper so the list reacts to it.
	 */
	void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The app asks for fixes at most once a minute.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// The time stamp is taken after the clock moved on, so the fix counts as current.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Joins each item's text with a newline; an item's text already holds the station name on a
	 * second line, so each station takes two lines.
	 */
	static String entries(StationListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			s.append(adapter.getItem(i)).append('\n');
		return s.toString();
	}

	/** Answers /stations.xml with handler, behind the proxy setting. */
	static HttpServer serveStations(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/stations.xml", handler);
		server.start();
		TestSupport.proxy(server.getAddress().getPort());
		return server;
	}

	/** Sends the whole station list once gate opens. */
	static HttpServer gated(CountDownLatch gate) throws IOException {
		return serveStations(exchange -> {
			try {
				gate.await();
			} catch (InterruptedException e) {}
			byte[] body = Files.readAllBytes(Paths.get("stubs/data/stations.xml"));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/**
	 * Three stations with elevations in metres; the position 37.7, -122.3 used by several tests is
	 * 4 nm from KOAK, 6 nm from KSFO and 27 nm from KSJC.
	 */
	static void addBayStations() {
		addStation("KSFO", 37.6190, -122.3748, 4, "San Francisco International");
		addStation("KOAK", 37.7213, -122.2207, 3, "Oakland International");
		addStation("KSJC", 37.3626, -121.9291, 19, "San Jose International");
	}

	@Test
	public void locationFixListsNearestAndALaterFixEnablesRefresh() throws Exception {
		addBayStations();
		grantLocation();
		StationListActivity activity = open().get();
		assertEquals("", entries(activity));

		fix(37.7, -122.3);
		assertEquals("KOAK     4 nm 071° (E)     3 m\nOakland International\n"
				+ "KSFO     6 nm 216° (SW)    4 m\nSan Francisco International\n"
				+ "KSJC    27 nm 139° (SE)    19 m\nSan Jose International\n", entries(activity));
		assertFalse(activity.updateButton.isEnabled());

		fix(37.36, -121.93);
		assertTrue(entries(activity).startsWith("KOAK"));
		assertTrue(activity.updateButton.isEnabled());
		activity.updateButton.performClick();
		assertTrue(entries(activity).startsWith("KSJC     0 nm"));
		assertFalse(activity.updateButton.isEnabled());
	}

	@Test
	public void searchKeepsStationsWhoseNameContainsTheText() {
		addBayStations();
		pref().edit().putFloat("latitude", 37.7f).putFloat("longitude", -122.3f).commit();
		StationListActivity activity = open().get();
		activity.editSearch.setText("san ");
		assertEquals("KSFO     6 nm 216° (SW)    4 m\nSan Francisco International\n"
				+ "KSJC    27 nm 139° (SE)    19 m\nSan Jose International\n", entries(activity));
		activity.editSearch.setText("Reno");
		assertEquals("", entries(activity));
	}

	@Test
	public void emptyTableOffersDownloadWhichFillsTheTableAndReloadsTheList() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer slow = gated(gate);
		pref().edit().putFloat("latitude", 37.7f).putFloat("longitude", -122.3f).commit();
		ActivityController<StationListActivity> controller = open();
		StationListActivity activity = controller.get();

		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		offer.findViewById(R.id.update).performClick();
		assertFalse(offer.isShowing());
		assertTrue(activity.updateProgress.isShowing());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Set<Integer> icons = new HashSet<>();
		for (int tick = 0; tick < 3; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
			icons.add(shadowOf(notifications).getNotification(1).getSmallIcon().getResId());
		}
		assertEquals(3, icons.size());

		gate.countDown();
		idleUntil(() -> controller.get() != activity);
		slow.stop(0);
		assertNull(shadowOf(notifications).getNotification(1));
		assertNull(activity.updateProgress);
		assertEquals("KOAK     4 nm 071° (E)     3 m\nOakland International\n"
				+ "KSFO     6 nm 216° (SW)    4 m\nSan Francisco International\n"
				+ "KHAF    15 nm 221° (SW)   20 m\nHalf Moon Bay\n"
				+ "KNUQ    21 nm 145° (SE) \nMoffett Federal Airfield\n"
				+ "KSJC    27 nm 139° (SE)    19 m\nSan Jose International\n", entries(controller.get()));
	}

	@Test
	public void failedDownloadKeepsTheTable() throws Exception {
		addStation("KSFO", 37.6190, -122.3748, 4, "San Francisco International");
		pref().edit().putFloat("latitude", 37.7f).putFloat("longitude", -122.3f).commit();
		Path folder = Files.createTempDirectory("empty");
		HttpServer empty = TestSupport.serve(folder.toString());
		downloadFailsAndTheListStays();
		// A list cut off inside <stations>.
		byte[] list = Files.readAllBytes(Paths.get("stubs/data/stations.xml"));
		Files.write(folder.resolve("stations.xml"), Arrays.copyOf(list, list.length / 2));
		downloadFailsAndTheListStays();
		empty.stop(0);
		// The connection drops after the first part of the list.
		HttpServer dropping = serveStations(exchange -> {
			// Length 0 makes the response chunked, so the client cannot tell from a length that
			// the body is short. The thrown exception ends the exchange on the server's thread.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(list, 0, list.length / 2);
			exchange.getResponseBody().flush();
			throw new IOException("dropped");
		});
		downloadFailsAndTheListStays();
		// The proxy setting now names a closed port: the host can't be reached.
		dropping.stop(0);
		downloadFailsAndTheListStays();
	}

	@Test
	public void destroyingTheServiceMidUpdateEndsTheWindmillAndNotification() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer slow = gated(gate);
		ServiceController<StationDatabaseUpdateService> controller = Robolectric.buildService(StationDatabaseUpdateService.class).create();
		StationDatabaseUpdateService service = controller.get();
		service.startUpdate();
		StationDatabaseUpdater updater = service.updater;
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(service.windmill.hasMessages(1));
		assertNull(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		gate.countDown();
		updater.join(10000);
		slow.stop(0);
	}

	/**
	 * The service is taken from the first activity, because the screen is replaced once the update
	 * ends. The test waits for that new activity, then checks that the service has stopped
	 * updating, that the updater holds a non-empty error, and that the new screen still lists only
	 * KSFO.
	 */
	static void downloadFailsAndTheListStays() throws InterruptedException {
		ActivityController<StationListActivity> controller = open();
		StationListActivity activity = controller.get();
		StationDatabaseUpdateService service = activity.mService;
		shadowOf(activity).clickMenuItem(R.id.update);
		assertTrue(activity.updateProgress.isShowing());
		idleUntil(() -> controller.get() != activity);
		assertFalse(service.isUpdating());
		assertTrue(service.updater.getError().length() > 0);
		assertEquals("KSFO     6 nm 216° (SW)    4 m\nSan Francisco International\n", entries(controller.get()));
	}

	@Test
	public void entriesShowDistanceBearingCompassPointAndAltitude() {
		int[] bearings = {0, 22, 23, 90, 135, 180, 225, 270, 337, 338};
		for (int i = 0; i < bearings.length; i++) {
			double r = 0.1 * (i + 1);
			addStation(String.format("B%03d", bearings[i]), r * Math.cos(Math.toRadians(bearings[i])),
					r * Math.sin(Math.toRadians(bearings[i])), 100 * i, "Bearing " + bearings[i]);
		}
		addStation("NOEL", 1.5, 0.0, null, "No elevation");
		addStation("NOCO", null, null, 100, "No coordinates");
		pref().edit().putFloat("latitude", 0f).putFloat("longitude", 0f).commit();
		assertEquals("B000     6 nm 000° (N)     0 m\nBearing 0\n"
				+ "B022    12 nm 022° (N)   100 m\nBearing 22\n"
				+ "B023    18 nm 023° (NE)  200 m\nBearing 23\n"
				+ "B090    24 nm 090° (E)   300 m\nBearing 90\n"
				+ "B135    30 nm 135° (SE)   400 m\nBearing 135\n"
				+ "B180    36 nm 180° (S)   500 m\nBearing 180\n"
				+ "B225    42 nm 225° (SW)  600 m\nBearing 225\n"
				+ "B270    48 nm 270° (W)   700 m\nBearing 270\n"
				+ "B337    54 nm 337° (NW)  800 m\nBearing 337\n"
				+ "B338    60 nm 338° (N)   900 m\nBearing 338\n"
				+ "NOEL    90 nm 000° (N) \nNo elevation\n"
				+ "NOCO 2147483647 nm 000° (N)   100 m\nNo coordinates\n", entries(open().get()));
	}

	@Test
	public void settingsGiveFeetMaxDistanceAndMaxNumber() {
		addBayStations();
		addStation("NOCO", null, null, 100, "No coordinates");
		pref().edit().putFloat("latitude", 37.7f).putFloat("longitude", -122.3f)
				.putInt("altitude_unit", 1).putInt("max_distance", 20000).commit();
		assertEquals("KOAK     4 nm 071° (E)    10 ft\nOakland International\n"
				+ "KSFO     6 nm 216° (SW)   13 ft\nSan Francisco International\n", entries(open().get()));
		pref().edit().putInt("max_distance", 0).putInt("max_number", 1).commit();
		assertEquals("KOAK     4 nm 071° (E)    10 ft\nOakland International\n", entries(open().get()));
	}

	@Test
	public void aboutShowsThePicture() {
		addBayStations();
		StationListActivity activity = open().get();
		shadowOf(activity).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		ImageView picture = about.findViewById(R.id.picture);
		assertEquals(R.drawable.windmill, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void locationPrompts() {
		addBayStations();
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<StationListActivity> controller = open();
		StationListActivity activity = controller.get();
		assertTrue(activity.locationDialog.isShowing());

		String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(4, request.requestCode);
		assertArrayEquals(fine, request.requestedPermissions);

		activity.locationDialog = null;
		activity.onRequestPermissionsResult(4, fine, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(activity.locationDialog);
		// The prompt paused the screen; resuming after the refusal does not ask again.
		controller.pause().resume();
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(fine[0], true);
		activity.onRequestPermissionsResult(4, fine, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(activity.locationDialog.isShowing());
	}
}
