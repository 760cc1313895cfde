/*
 * Watches which app is in front and opens FakeErrorActivity over protected apps. onCreate resets
 * the shared static flags, loads the protected-app list and session settings from
 * ProtectorPreferences, registers ScreenRecevier, starts LockThread and moves the service to the
 * foreground. LockThread polls the top task every 50 ms. When the package changes to a protected
 * one that the session rules don't let through, it launches the lock screen with that package
 * name. While the screen is off, the receiver sets sleep, so the loop polls every 1.5 s instead.
 * onDestroy sets stop, which ends the loop.
 */
package net.galletor.protector;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ProtectorService extends Service {

    /**
     * Copied from preferences in onCreate; while true, an app that ProtectorPreferences has cached
     * for itself opens without the lock screen.
     */
    public static volatile boolean  STAY_SIGNED_IN = true;
    /**
     * While true, any cached entry (isCached() with no argument) lets every protected app through.
     */
    public static volatile boolean  STAY_UNLOCK_ALL = true;
	/**
	 * Read by LockThread on each pass; setting it in onDestroy ends the loop after its current
	 * pause.
	 */
	private static volatile boolean stop = false;
	private ScreenRecevier			receiver;
	public static volatile boolean	sleep		= false;
	/**
	 * The top package as of the last check. The lock is only considered when this changes, so an
	 * app that stays in front triggers it once; clearing it to "" forces the next check.
	 */
	public static volatile String	lastPackageName	= "";
    public static void screenOffClear(){
        Log.v("ap", "screenOffClear");
        ProtectorPreferences.clearCacheApp();
        // Clearing lastPackageName together with the cache makes the first app seen after waking
        // go through the check again.
        ProtectorService.lastPackageName = "";
        ProtectorService.sleep = true;
    }
    public static void screenOn(){
        ProtectorService.sleep = false;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("ap", "ProtectorService started");

		FakeErrorActivity.DISMISSING = false;
		ProtectorPreferences.clearCacheApp();
		ProtectorPreferences.getProtectedApps(this); // loaded into cache
        STAY_SIGNED_IN = ProtectorPreferences.getPref(this).sessionOn;
        STAY_UNLOCK_ALL = ProtectorPreferences.getPref(this).unlockAllOn;
		lastPackageName = "";
		stop = false;
		receiver = new ScreenRecevier();
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(ScreenRecevier.SCREEN_OFF_ACTION);  
        intentFilter.addAction(ScreenRecevier.SCREEN_ON_ACTION);  
        registerReceiver(receiver, intentFilter);
		// The thread starts before setForeground, so polling begins even if the foreground call
		// fails.
		new LockThread().start();
		setForeground();
	}

	private class LockThread extends Thread {
		/**
		 * Created when the thread object is built, on the service's thread, and then used only
		 * from run().
		 */
		ActivityManager	activityManager	= (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		public void run() {
			Intent myIntent = new Intent();
			myIntent.setClass(ProtectorService.this, FakeErrorActivity.class);
			// One intent is reused for every launch; SINGLE_TOP hands a repeat launch to an
			// instance already on top instead of stacking a new one.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			while (stop == false) {
				if (sleep) {
					// Screen is off: poll slowly instead of waiting
					Thread.interrupted();
					Thread.yield();
					SystemClock.sleep(1500);
					continue;
				}

				String packageName;

				// Asking for at most one task returns only the one in front.
				List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
				try {
					// An empty list makes get(0) throw, and the empty catch skips this pass.
					packageName = runningTaskInfo.get(0).topActivity.getPackageName();
					// Packages starting with this app's own prefix are skipped without updating
					// lastPackageName. Returning from the lock screen to the same app therefore
					// does not launch it again.
					if (lastPackageName.equals(packageName) || packageName.startsWith("net.galletor.protector")) {
					} else {
						lastPackageName = packageName;
						// Example: with STAY_SIGNED_IN true and the package cached, the second
						// test is false, so there is no lock. With both flags false, every switch
						// into a protected app launches the lock screen.
						if (ProtectorPreferences.isProtected(lastPackageName)
                            && (!STAY_SIGNED_IN || !ProtectorPreferences.isCached(lastPackageName))
                            && (!STAY_UNLOCK_ALL || !ProtectorPreferences.isCached())) {
							Log.v("ap", "Start protector");
							myIntent.putExtra("packageName", lastPackageName);
							startActivity(myIntent);
						}
					}
				} catch (Exception e) {
				}
				// SystemClock.sleep ignores interrupts, so clearing the flag here just discards
				// any pending interrupt; each pause lasts the full 50 ms.
				Thread.interrupted();
				Thread.yield();
				SystemClock.sleep(50);
			}
			Log.v("ap", "ProtectorService thread stopped.");
		}
	}

	@Override
	public void onDestroy() {
		stop = true;
		unregisterReceiver(receiver);
		// Waits one second so the loop has a chance to see stop before the foreground notification
		// is removed.
		SystemClock.sleep(1000);
		Log.v("ap", "ProtectorService stopped.");
		stopForegroundCompat(NOTIFICATION_ID);
	}

	private static final int	NOTIFICATION_ID				= 1;
	private NotificationManager	mNM;
	private Method				mStartForeground;
	private Method				mStopForeground;
	/**
	 * Argument arrays are reused for each reflective call instead of being built anew.
	 */
	private Object[]			mStartForegroundArgs		= new Object[2];
	private Object[]			mStopForegroundArgs			= new Object[1];
	private static final Class	mStartForegroundSignature[]	= { int.class, Notification.class };
	private static final Class	mStopForegroundSignature[]	= { boolean.class };

	@SuppressWarnings("rawtypes")
	private void setForeground() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			// getMethod finds public methods, inherited ones included. If either is absent, both
			// are nulled and the compat wrappers use setForeground(boolean).
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}

		@SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.icon, "AL II", System.currentTimeMillis());
		// Tapping the notification opens AppProtector.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AppProtector.class), 0);
		notification.setLatestEventInfo(this, "AL II", "Sample Apps", contentIntent);

		startForegroundCompat(NOTIFICATION_ID, notification);
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older APIs if it is not available.
	 */
	private void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			setForeground(true);
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older APIs if it is not available.
	 */
	private void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// TRUE also removes the notification posted by startForeground.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			// Otherwise fall back to the older setForeground API.
			setForeground(false);
		}
	}
}
