/*
 * Shows weather stations sorted by distance from the last stored position, lets the user filter
 * them by name and pick one, and drives a background service that rebuilds the station database.
 * Fixes from two location listeners are saved as latitude and longitude in the default shared
 * preferences. listNearest reads them back and rebuilds the adapter from the StationList's index
 * order. A broadcast receiver and the service connection both lead to checkUpdateStatus, which
 * shows a progress dialog during an update and recreates the screen afterwards. Picking a row
 * saves its station code and returns it as the activity result.
 */
package com.tallevo.weatherstations;

import android.Manifest;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

public class StationListActivity extends ListActivity {
	class StationClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int sindex = sdb.index[position];

			// Takes the code from the label's first four characters, because listNearest starts
			// every label with sdb.codes; a longer code would be cut to four.
			String station = parent.getItemAtPosition(position).toString().substring(0, 4);
			// Save station code
			SharedPreferences.Editor editor = pref.edit();
			// commit writes synchronously, so the saved code is on disk before finish delivers the
			// result intent.
			editor.putString("station_id", station);
			editor.commit();
			Intent intent = new Intent();
			intent.putExtra("station", station);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	class SearchChangeListener implements TextWatcher {
		public void afterTextChanged(Editable s) {
			// listNearest reads search_string, so it must be set before the list is rebuilt from
			// the stored position.
			search_string = editSearch.getText().toString();
			// Re-create the station list
			double lat = pref.getFloat("latitude", Float.NaN);
			double lon = pref.getFloat("longitude", Float.NaN);
			listNearest(lat, lon);

			// The list now matches the stored fix, so the button stays disabled until MyListener
			// reports a newer one.
			updateButton.setEnabled(false);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	class DatabaseUpdateClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startDatabaseUpdate();

			// This dialog exists only when onCreate read no stations, so it may be null here.
			if (updateDialog != null) {
				updateDialog.dismiss();
			}
		}
	}

	class UpdateClickListener implements View.OnClickListener {
		public void onClick(View v) {

			double lat = pref.getFloat("latitude", Float.NaN);
			double lon = pref.getFloat("longitude", Float.NaN);
			listNearest(lat, lon);

			updateButton.setEnabled(false);
		}
	}

	class MyListener implements LocationListener {

		public void onLocationChanged(Location location) {
			SharedPreferences.Editor editor = pref.edit();

			double lat = location.getLatitude();
			double lon = location.getLongitude();

			if (listDisplayed) {
				// If the station list has been displayed already
				// do not update it: the user may have browsed the list.
				// Just make the button enabled.
				updateButton.setEnabled(true);
			} else {
				listNearest(lat, lon);
			}
			// The fix is saved even when the list is not rebuilt, so the update button, search and
			// onResume all use the newest position.
			editor.putFloat("latitude", (float)lat);
			editor.putFloat("longitude", (float)lon);
			editor.commit();
		}
		
		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	class UpdateProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {

			// The broadcast's contents are not used; the update state is read from the bound
			// service.
			checkUpdateStatus();
		}
	}


	class ProgressCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			updateProgress.dismiss();
			// Cleared so that checkUpdateStatus and onDestroy do not touch the dismissed dialog.
			updateProgress = null;
			finish();
		}
	}

	/**
	 * Called from the receiver, the service connection, onResume, onNewIntent and
	 * startDatabaseUpdate. While the service reports an update, it creates the dialog once and
	 * sets the service's progress on a scale of 100. Once the update is over, an existing dialog
	 * means an update ran on this screen: the database is reread into sdb and the activity is
	 * recreated.
	 */
	void checkUpdateStatus() {
		// Update progress dialog
		if ((mService != null) && (mService.isUpdating())) {
			if (updateProgress == null) {
				updateProgress = new ProgressDialog(StationListActivity.this);
				updateProgress.setOnCancelListener(new ProgressCancelListener());
				updateProgress.setCancelable(true);
				updateProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				updateProgress.setTitle(R.string.database_update);
			}

			updateProgress.show();
			int p = mService.updateProgress();
			updateProgress.setMessage("Updating database");
			updateProgress.setMax(100);
			updateProgress.setSecondaryProgress(100);
			updateProgress.setProgress(p);
		} else { // Update is not in progress
			if (updateProgress != null) {
				if (mService == null || !mService.isUpdating()) {
					updateProgress.dismiss();
					updateProgress = null;
					sdb.readDatabase(helper.getReadableDatabase());
					recreate();
				}
				try {
					// Both requests allow at most one fix per 60000 ms and 1000 m. Without
					// permission they throw SecurityException, which is ignored, so the list keeps
					// the stored position.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, locationListener);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 1000, locationListener2);
				} catch (SecurityException ex) {
				}
			}

		}
	}

	UpdateProgressReceiver updateprogressreceiver = null;


	/**
	 * Rebuilds the adapter after sdb.sortNearest(lat, lon) reorders sdb.index. It returns -1
	 * without touching the list when either coordinate is NaN; otherwise it returns the number of
	 * rows shown.
	 */
	public int listNearest(double lat, double lon) {
		float d[] = new float[2];
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			return -1;
		}

		sdb.sortNearest(lat, lon);
		adapter.clear();
		for (int i = 0; i < sdb.stations; i++) {
			int si = sdb.index[i];

			// A positive maxDistance, in metres, ends the loop at the first station beyond it; 0,
			// the preference default, turns the limit off.
			if (maxDistance > 0) {
				if (sdb.distance[si] > maxDistance) {
					break;
				}
			}
			// Stations without a name are skipped and do not count toward maxNumber.
			if (sdb.names[si] != null) {

				// Case-insensitive substring match on the name only; an empty search matches every
				// station.
				if (!search_string.isEmpty()) {
					String name = sdb.names[si].toUpperCase();
					String search = search_string.toUpperCase();
					if (!name.contains(search)) {
						continue;
					}
				}

				// Converts metres to nautical miles, e.g. 9260 m × 1/1852 = 5, so the label is the
				// code followed by "    5 nm".
				sdb.labels[si] = String.format("%s %5d nm", sdb.codes[si], Math.round(sdb.distance[si] * m_to_nm));

				if (d.length > 1) {
					int bearing = Math.round(sdb.bearing[si]);

					// A negative bearing such as -90 becomes 270 ("270° (W)"); the sectors below
					// are 45° wide, centred on the compass points, with both ends mapping to N.
					if (bearing < 0) bearing += 360;
					sdb.labels[si] += String.format(" %03d°", bearing);
					if (bearing >= 0   && bearing <= 22)  sdb.labels[si] += " (N) ";
					if (bearing >= 23  && bearing <= 67)  sdb.labels[si] += " (NE)";
					if (bearing >= 68  && bearing <= 112) sdb.labels[si] += " (E) ";
					if (bearing >= 113 && bearing <= 157) sdb.labels[si] += " (SE) ";
					if (bearing >= 158 && bearing <= 202) sdb.labels[si] += " (S) ";
					if (bearing >= 203 && bearing <= 247) sdb.labels[si] += " (SW)";
					if (bearing >= 248 && bearing <= 292) sdb.labels[si] += " (W) ";
					if (bearing >= 293 && bearing <= 337) sdb.labels[si] += " (NW)";
					if (bearing >= 338 && bearing <= 360) sdb.labels[si] += " (N) ";
				}

				// Integer.MAX_VALUE adds no altitude. Any altUnit other than 0 or 1 also adds
				// none. Feet example: 100 m × 3.28084 rounds to 328 ft.
				if (sdb.station_alt[si] < Integer.MAX_VALUE) {
					if (altUnit == 0) sdb.labels[si] += String.format("%5d m", sdb.station_alt[si]);
					if (altUnit == 1) sdb.labels[si] += String.format("%5d ft", Math.round(sdb.station_alt[si] * ft_in_m));
				}

				// The name goes on its own line at the end, so the code stays at the start of the
				// label for StationClickListener.
				sdb.labels[si] += String.format("\n%s", sdb.names[si]);

				adapter.add(sdb.labels[si]);

				// maxNumber, 250 by default from preferences, caps the rows.
				if (adapter.getCount() >= maxNumber) {
					break;
				}

				listDisplayed = true;
			}
		}
		return adapter.getCount();
	}

	ListView stationList;
	Button updateButton;
	EditText editSearch;
	ArrayAdapter<String> adapter;
	StationDatabaseHelper helper;
	StationDatabaseUpdateServiceConnection connection;
	SharedPreferences pref;

	LocationManager locationManager;
	MyListener locationListener;
	MyListener locationListener2;
	ProgressDialog updateProgress = null;
	/**
	 * Set by startDatabaseUpdate; if it is still set when the service connects, onServiceConnected
	 * clears it and starts the update.
	 */
	boolean updateRequested = false;
	/**
	 * When true, onResume rereads the database before listing.
	 */
	boolean db_changed = false;
	/**
	 * Set by listNearest after it adds a row; from then on, new fixes only enable the update
	 * button.
	 */
	boolean listDisplayed = false;
	boolean permissionRequested = false;
	String search_string = "";

	StationList sdb;
	
	StationDatabaseUpdateService mService = null;

	Dialog locationDialog;
	Dialog updateDialog;

	/**
	 * onCreate replaces the next three defaults with preference values.
	 */
	int maxDistance = 1000000;
	int maxNumber = 1;
	int altUnit = 0; // 0 for meters 1 for feet
	/**
	 * Multiplying metres by this gives nautical miles.
	 */
	float m_to_nm = 1.f/1852.f;
	/**
	 * Feet per metre.
	 */
	float ft_in_m = 3.28084f;

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		maxNumber = pref.getInt("max_number",250);
		maxDistance = pref.getInt("max_distance",0);
		altUnit = pref.getInt("altitude_unit", 0);

		updateprogressreceiver = new UpdateProgressReceiver();
		this.registerReceiver(updateprogressreceiver, new IntentFilter("com.tallevo.weatherstations.updateprogress"));


		stationList = getListView();
		stationList.setLongClickable(true);

		helper = new StationDatabaseHelper(this);

		updateButton = (Button)findViewById(R.id.update);
		if (updateButton != null) {
			updateButton.setOnClickListener(new UpdateClickListener());
		}

		editSearch = (EditText)findViewById(R.id.search_text);
		if (editSearch != null) {
			editSearch.addTextChangedListener(new SearchChangeListener());
		}

		sdb = new StationList(this);
		// A positive station count shows the location dialog only when GPS is off; otherwise a
		// dialog whose button starts a database update is shown.
		int r = sdb.readDatabase(helper.getReadableDatabase());

		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyListener();
		locationListener2 = new MyListener();

		if (r > 0) {
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationDialog = new Dialog(StationListActivity.this);
				locationDialog.setContentView(R.layout.location);
				locationDialog.show();
			}
		} else {
			updateDialog = new Dialog(StationListActivity.this);
			updateDialog.setContentView(R.layout.update);
			Button updateDialogButton = (Button) updateDialog.findViewById(R.id.update);
			updateDialogButton.setOnClickListener(new DatabaseUpdateClickListener());
			updateDialog.show();
		}

		adapter = new ArrayAdapter<String>(this, R.layout.list_item);
		setListAdapter(adapter);
		adapter.setNotifyOnChange(true);

		stationList.setOnItemClickListener(new StationClickListener());

		double lat = pref.getFloat("latitude", Float.NaN);
		double lon = pref.getFloat("longitude", Float.NaN);
		// Lists stations around the last stored position at once, before any new fix arrives.
		listNearest(lat, lon);

		connection = new StationDatabaseUpdateServiceConnection();
		Intent intent = new Intent(this, StationDatabaseUpdateService.class);
		// Starting the service as well as binding it keeps it running after unbind; the binding
		// delivers mService through StationDatabaseUpdateServiceConnection.
		startService(intent);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);

	}
	class StationDatabaseUpdateServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Casting to the service's own binder gives direct method calls on the service
			// instance.
			StationDatabaseUpdateService.StationDatabaseUpdateBinder binder =
					(StationDatabaseUpdateService.StationDatabaseUpdateBinder) service;

			mService = binder.getService();

			if (updateRequested) {
				updateRequested = false;
				mService.startUpdate();
			}

			checkUpdateStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;

			// With mService null, checkUpdateStatus treats the update as finished and closes any
			// progress dialog.
			checkUpdateStatus();
		}
	}
	@Override
	public void onDestroy() {

		// Bound in onCreate whether or not the service has connected since.
		if (connection != null) {
			unbindService(connection);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(locationListener);
		}
		helper.close();

		if (updateDialog != null) {
			updateDialog.dismiss();
		}
		if (locationDialog != null) {
			locationDialog.dismiss();
		}
		if (updateProgress != null) {
			updateProgress.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Location updates stop while paused; onResume requests them again.
			locationManager.removeUpdates(locationListener);
			locationManager.removeUpdates(locationListener2);
		}
		// Paired with the registration in onResume, so progress broadcasts are handled only while
		// the screen is in the foreground.
		this.unregisterReceiver(updateprogressreceiver);
		if (updateDialog != null) {
			// hide keeps the dialog for reuse; onDestroy dismisses it.
			updateDialog.hide();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs first so the progress dialog reappears if an update is still running when the
		// screen returns.
		checkUpdateStatus();

		// Starts from the count already loaded; db_changed forces a reread.
		int r = sdb.stations;

		if (db_changed) {
			db_changed = false;
			r = sdb.readDatabase(helper.getReadableDatabase());
		}

		// Location is requested only when there are stations to list.
		if (r > 0) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, locationListener);
			} else if (!permissionRequested) {
				// Asked once per screen: the prompt pauses and resumes it, so asking on every resume
				// would repeat the prompt without end after a refusal.
				permissionRequested = true;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_GNSS);
			}
		}

		this.registerReceiver(updateprogressreceiver, new IntentFilter("com.tallevo.weatherstations.updateprogress"));
		double lat = pref.getFloat("latitude", Float.NaN);
		double lon = pref.getFloat("longitude", Float.NaN);
		listNearest(lat, lon);

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkUpdateStatus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())

		{
			case R.id.action_settings: {
				Intent intent = new Intent(this, MainPreferenceActivity.class);
				startActivityForResult(intent, 1);
			}
			break;
			// The menu item and the layout button share R.id.update. Here the id starts a database
			// update, while the button's own listener only refreshes the list.
			case R.id.update:
				startDatabaseUpdate();
				break;
			case R.id.about: {
				Dialog about = new Dialog(StationListActivity.this);
				about.setContentView(R.layout.about);
				about.setTitle(getString(R.string.about));
				ImageView image = (ImageView) about.findViewById(R.id.picture);
				image.setImageResource(R.drawable.windmill);
				about.setCancelable(true);
				about.show();
				break;
			}
		}
		// Returns true for every item, handled or not.
		return true;
	}

	/**
	 * Request code that onRequestPermissionsResult matches.
	 */
	final int MY_PERMISSIONS_GNSS = 4;
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_GNSS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, locationListener);
					} catch (SecurityException ex) {

					}
				} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					// On a denial where the system says a rationale should be shown, the same
					// location dialog as in onCreate appears.
					locationDialog = new Dialog(StationListActivity.this);
					locationDialog.setContentView(R.layout.location);
					locationDialog.show();
				}
			}
			break;
		}
	}

	void startDatabaseUpdate() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// GPS fixes stop during the update; checkUpdateStatus requests them again once the
			// progress dialog closes.
			locationManager.removeUpdates(locationListener);
		}

		updateRequested = true;

		// Without a bound service the update is deferred: the binding calls onServiceConnected,
		// which sees updateRequested and starts it.
		if (mService == null) {
			Intent intent = new Intent(this, StationDatabaseUpdateService.class);
			startService(intent);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} else {
			mService.startUpdate();
			checkUpdateStatus();

		}

	}
}
