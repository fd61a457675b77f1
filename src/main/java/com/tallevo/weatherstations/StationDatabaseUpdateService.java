/*
 * Runs a StationDatabaseUpdater thread on the helper's writable database and shows its progress in
 * a notification. Bound clients get the service through the binder and call startUpdate. Messages
 * to ProgressHandler run UpdateProgress, which sets the text, reposts the notification and
 * broadcasts a progress action. WindmillHandler meanwhile turns the icon until the updater is
 * done. onCreate must build the handlers, builder and helper before startUpdate is called.
 */
package com.tallevo.weatherstations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import java.util.Locale;

public class StationDatabaseUpdateService extends Service {

	int notifyID = 1;
	/**
	 * The value -1 means no percentage has been computed yet or the update has finished;
	 * updateProgress() returns it unchanged.
	 */
	int percent = -1;
	int windex = 0;
	NotificationCompat.Builder mBuilder;
	Notification mNotification;
	NotificationManager mNotificationManager;
	StationDatabaseUpdater updater;
	StationDatabaseHelper helper;
	Intent intent;
	ProgressHandler handler;
	WindmillHandler windmill;

	int[] windmill_icons = {
			R.mipmap.ic_stat_windmill_00,
			R.mipmap.ic_stat_windmill_01,
			R.mipmap.ic_stat_windmill_02,
			R.mipmap.ic_stat_windmill_03,
			R.mipmap.ic_stat_windmill_04,
			R.mipmap.ic_stat_windmill_05,
			R.mipmap.ic_stat_windmill_06,
			R.mipmap.ic_stat_windmill_07,
			R.mipmap.ic_stat_windmill_08,
			R.mipmap.ic_stat_windmill_09,
			R.mipmap.ic_stat_windmill_10,
			R.mipmap.ic_stat_windmill_11,
			R.mipmap.ic_stat_windmill_12,
			R.mipmap.ic_stat_windmill_13,
			R.mipmap.ic_stat_windmill_14,
			R.mipmap.ic_stat_windmill_15,
			R.mipmap.ic_stat_windmill_16,
			R.mipmap.ic_stat_windmill_17,
			R.mipmap.ic_stat_windmill_18,
			R.mipmap.ic_stat_windmill_19
	};

	/**
	 * For example, progress 37 of 250 gives 3700 / 250 = 14, shown as "Updating... 14%". The text
	 * changes only when the whole percentage changes, but the notification is reposted on every
	 * call. When the updater is done, percent resets to -1 and the notification is cancelled.
	 */
	public void UpdateProgress() {
		// Before a total is known, only the text is set, and the next repost shows it.
		if (updater.getUpdateTotal() < 1) {
			String text = String.format("Downloading...");
			mBuilder.setContentText(text);
		}
		else {
			if (updater.getUpdateTotal() > 0) {
				int p = updater.getUpdateProgress() * 100 / updater.getUpdateTotal();
				if (p != percent) {
					percent = p;
					String text = String.format(Locale.US, "Updating... %d%%", percent);
					mBuilder.setContentText(text);
				}
			}
			else {
				String text = String.format("Downloading...");
				mBuilder.setContentText(text);
			}
			mNotification = mBuilder.build();
			mNotificationManager.notify(notifyID, mNotification);
		}

		if (updater.done()) {
			percent = -1;
			mNotificationManager.cancel(notifyID);
		}

		Intent intent = new Intent();
		intent.setAction("com.tallevo.weatherstations.updateprogress");
		sendBroadcast(intent);
	}
	
	/**
	 * Starts a new updater only when none exists or the previous thread has ended; during a
	 * running update it returns at once. It always returns 0.
	 */
	public int startUpdate() {
		if (updater == null || !updater.isAlive()) {
			updater = new StationDatabaseUpdater(handler);
			updater.setDatabase(helper.getWritableDatabase());
			updater.start();
		}
		else
			return 0;

		mNotificationManager.notify(notifyID, mNotification);

		windmill.sendEmptyMessageDelayed(1, 125);

		return 0;
	}
	
	public boolean isUpdating() {
		if (updater == null)
			return false;
		return !updater.done();
	}

	public int updateProgress() {
		return percent;
	}

	class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			UpdateProgress();
		}
	}

	/**
	 * Because this overrides dispatchMessage, every message advances the icon by one of the 20
	 * frames and schedules the next one; a full turn takes 20 × 125 ms = 2.5 s.
	 */
	public class WindmillHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			if (updater.done())
				return;
			if (++windex >= windmill_icons.length)
				windex = 0;
			mBuilder.setSmallIcon(windmill_icons[windex]);
			mNotification = mBuilder.build();
			mNotificationManager.notify(notifyID, mNotification);
			sendEmptyMessageDelayed(1, 125);
		}
	}

	public class StationDatabaseUpdateBinder extends Binder {
		StationDatabaseUpdateService getService() {
			return StationDatabaseUpdateService.this;
		}
	}
	private final IBinder mBinder = new StationDatabaseUpdateBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Intent intent = new Intent(this, StationListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mNotificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Handlers created here use the main thread's looper, so UpdateProgress and the icon
		// changes run on the main thread.
		handler = new ProgressHandler();
		windmill = new WindmillHandler();
		helper = new StationDatabaseHelper(this);
		mBuilder =
				new NotificationCompat.Builder(this)
					.setSmallIcon(R.mipmap.ic_stat_windmill_00)
					.setContentTitle("Database Update")
					.setContentText("?")
					.setContentIntent(PendingIntent.getActivity(this, 1, intent, 0));

		mNotification = mBuilder.build();
	}

	@Override
	public void onDestroy() {
		// The replacement below is never done, so the windmill would tick on for ever: stop it and
		// take its notification down. A running updater still writes through the helper.
		windmill.removeMessages(1);
		mNotificationManager.cancel(notifyID);
		if (updater == null || !updater.isAlive())
			helper.close();
		updater = new StationDatabaseUpdater(null);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}
}
