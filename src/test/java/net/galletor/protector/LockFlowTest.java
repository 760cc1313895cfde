/*
 * Drives the locking path end to end under Robolectric: ProtectorService watching the front task,
 * the lock screen, ReportActivity's password check, BootReceiver and the screen-off broadcast.
 * setUp installs zeta, sets the password to secret and protects zeta. Each test fakes what the
 * activity manager reports and reads which activities and services the application was asked to
 * start. The service is created on first use within a test and destroyed in tearDown.
 */
package net.galletor.protector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LockFlowTest {

	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until bringToFront first creates the service; tearDown destroys it only if it was
	 * created.
	 */
	private ServiceController<ProtectorService> service;

	@Before
	public void setUp() {
		AppProtectorTest.install("org.example.zeta", "zeta", "1.0");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "secret").commit();
		ProtectorPreferences.savedProtectedApps(app, "org.example.zeta,");
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Puts a package in front and waits until the service's thread has looked at it. */
	private Intent bringToFront(String packageName) throws InterruptedException {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The class part of the component is arbitrary; the tests vary only the package.
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Reset so the wait below sees the service record this package again, even when it is the
		// same package as last time.
		ProtectorService.lastPackageName = "";
		if (service == null) {
			// Created once per test; later calls reuse the running service.
			service = Robolectric.buildService(ProtectorService.class).create();
		}
		// Waits up to about 5 s for the service to record the package.
		for (int i = 0; i < 500 && !packageName.equals(ProtectorService.lastPackageName); i++) {
			Thread.sleep(10);
		}
		// The thread starts the lock screen just after it records the package.
		Intent started = null;
		// Then waits up to about 0.5 s for a start. Null means nothing was started, so the app was
		// not locked.
		for (int i = 0; i < 50 && started == null; i++) {
			Thread.sleep(10);
			started = shadowOf(app).getNextStartedActivity();
		}
		return started;
	}

	@Test
	public void serviceLocksAProtectedAppUnlessUnlockedUnderItsRules() throws Exception {
		Intent lock = bringToFront("org.example.zeta");
		assertEquals(FakeErrorActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals("org.example.zeta", lock.getStringExtra("packageName"));
		// Running in the foreground needs a notification with a non-zero id.
		assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());
		// A package that is not protected starts no lock screen.
		assertNull(bringToFront("org.example.other"));

		// Unlock all: another app's unlock lets this one through while it is on.
		ProtectorPreferences.cacheApp("org.example.other");
		assertNull(bringToFront("org.example.zeta"));
		// The static flags set here are not restored afterwards in this test.
		ProtectorService.STAY_UNLOCK_ALL = false;
		assertNotNull(bringToFront("org.example.zeta"));
		// Stay signed in: this app's own unlock counts only while it is on.
		ProtectorPreferences.cacheApp("org.example.zeta");
		assertNull(bringToFront("org.example.zeta"));
		ProtectorService.STAY_SIGNED_IN = false;
		assertNotNull(bringToFront("org.example.zeta"));
	}

	private Intent lockIntent(String packageName) {
		return new Intent(app, FakeErrorActivity.class).putExtra("packageName", packageName);
	}

	private FakeErrorActivity lockScreen(String packageName) {
		// setup() runs create, start and resume, so the lock dialog is already showing.
		return Robolectric.buildActivity(FakeErrorActivity.class, lockIntent(packageName)).setup().get();
	}

	@Test
	public void reportWithThePasswordUnlocksTheApp() throws Exception {
		// Cleared so the isCached check below depends only on this test.
		ProtectorPreferences.clearCacheApp();
		// The service's next lock goes to the running screen as a new intent.
		FakeErrorActivity lock = Robolectric.buildActivity(FakeErrorActivity.class, lockIntent("org.example.other")).setup().newIntent(lockIntent("org.example.zeta")).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first intent named org.example.other, but the message names zeta, the label of the
		// package in the newer intent.
		assertEquals("The application zeta has stopped unexpectedly. Please try again.", shadowOf(dialog).getMessage().toString());
		AppProtectorTest.click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// The Report button's intent carries packageName, which ReportActivity reads.
		Intent report = shadowOf(lock).getNextStartedActivity();

		Activity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
		assertEquals("zeta", ((TextView) screen.getWindow().getDecorView().findViewById(R.id.secondary_title)).getText().toString());
		EditText description = (EditText) screen.findViewById(R.id.password);
		// The password field is checked as the text changes: "secre" keeps the screen open, while
		// "secret" finishes it with RESULT_OK without any button press.
		description.setText("secre");
		assertFalse(screen.isFinishing());
		description.setText("secret");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// The two activities were built separately, so the result is handed to the lock screen by
		// hand.
		shadowOf(lock).receiveResult(report, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertTrue(ProtectorPreferences.isCached("org.example.zeta"));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void reportNamesAnUnknownPackageUnknown() {
		Intent intent = new Intent(app, ReportActivity.class).putExtra("packageName", "org.example.gone");
		Activity screen = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		// An uninstalled package is titled Unknown here, whereas the lock dialog shows its package
		// name.
		assertEquals("Unknown", ((TextView) screen.getWindow().getDecorView().findViewById(R.id.secondary_title)).getText().toString());
	}

	@Test
	public void forceCloseGoesHomeWithoutUnlocking() {
		ProtectorPreferences.clearCacheApp();
		FakeErrorActivity lock = lockScreen("org.example.zeta");
		AppProtectorTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(FakeErrorActivity.DISMISSING);
		assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(lock.isFinishing());
		// Force close sets DISMISSING, starts the home screen and unlocks nothing.
		assertFalse(ProtectorPreferences.isCached());

		lock = lockScreen("org.example.zeta");
		// Back cancels the dialog, which the cancel listener treats as force close.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void bootStartsTheServiceOnlyWhileTheProtectorIsOn() {
		// protector_on is unset, and getPref defaults it to on, so boot starts the service.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ProtectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("protector_on", false).commit();
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Null means no start was recorded after the switch was turned off.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void screenOffAsksForLoginAndForgetsUnlockedApps() throws Exception {
		// Creates the service, which handles the screen broadcasts below.
		bringToFront("org.example.zeta");
		ProtectorPreferences.cacheApp("org.example.zeta");
		ProtectorPreferences.NEED_LOGIN = false;
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is delivered on the main looper, so the looper is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ProtectorPreferences.NEED_LOGIN);
		assertFalse(ProtectorPreferences.isCached());
		// sleep is the service's flag that the screen is off; screen on clears it.
		assertTrue(ProtectorService.sleep);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ProtectorService.sleep);
	}
}
