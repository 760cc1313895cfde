/*
 * Checks the app list screen under Robolectric: the installed apps it lists, its lock labels, the
 * row menu that protects and removes apps, the login dialog and the options menu. setUp installs
 * three packages before each test and turns login off. The helpers launch the screen, wait for its
 * background load, read a row's three texts and click dialog buttons, idling the main looper after
 * each action so posted work runs. LockFlowTest and AppProtectorStart reuse these static helpers.
 */
package net.galletor.protector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppProtectorTest {

	@Before
	public void setUp() {
		// Turned off so no login dialog covers the list; the login test switches it back on
		// itself.
		ProtectorPreferences.NEED_LOGIN = false;
		// The long version name exercises the cut in the row's version text.
		install("org.example.zeta", "zeta", "1.2.3-beta-build-4567");
		install("com.example.Alpha", "Alpha", "2.0");
		// The list shows only three rows (Alpha, this app and zeta), so this package is left out.
		install("com.android.bluetooth", "Bluetooth", "1");
	}

	static void install(String packageName, String label, String version) {
		PackageInfo p = new PackageInfo();
		p.packageName = packageName;
		p.versionName = version;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = packageName;
		// loadLabel returns nonLocalizedLabel when it is set, which gives these packages their
		// labels.
		p.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/** Launches the list and waits for its loader thread. */
	static AppProtector launch() throws InterruptedException {
		return loaded(Robolectric.buildActivity(AppProtector.class).setup().get());
	}

	static <T extends Activity> T loaded(T activity) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Polls up to 500 times at 10 ms, about 5 s in all, idling the main looper so the loader's
		// result can be applied. If the adapter never appears, the activity is returned anyway and
		// the caller's asserts fail.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static String row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// getView with no recycled view builds a fresh row, so reading a row needs no layout pass.
		View view = list.getAdapter().getView(position, null, list);
		// For example, "zeta|1.2.3-beta-buil|locked". The last field is empty for an app that is
		// not protected.
		return text(view, R.id.name) + "|" + text(view, R.id.version) + "|" + text(view, R.id.lock);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsInstalledAppsSortedWithLockLabels() throws Exception {
		// Saved before launch, so the list reads zeta as protected.
		ProtectorPreferences.savedProtectedApps(RuntimeEnvironment.getApplication(), "org.example.zeta,");
		ColorDrawable zetaIcon = new ColorDrawable(Color.RED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("org.example.zeta", zetaIcon);
		AppProtector activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(3, list.getCount());
		// Row 2 is zeta because rows sort by label: Alpha, AppProtector, zeta.
		assertSame(zetaIcon, ((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.icon)).getDrawable());
		// An AdView is added to the ad line while donated is false.
		assertTrue(((LinearLayout) activity.findViewById(R.id.adLine)).getChildAt(0) instanceof AdView);
		assertEquals("Alpha|2.0|", row(activity, 0));
		assertEquals("AppProtector|1.0|", row(activity, 1));
		// The version is cut to 15 characters: "1.2.3-beta-build-4567" shows as "1.2.3-beta-buil".
		assertEquals("zeta|1.2.3-beta-buil|locked", row(activity, 2));
		// Whatever dialog the launch created is not left showing while login is off.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps a row and picks an item of the context menu it opens. */
	static void choose(AppProtector activity, int position, int item) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// The list is laid out at 480x800 so that getChildAt returns row views to click.
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(position), position, 0);
		// The row click opens an item dialog; the tests use item 0 to protect and item 1 to
		// remove.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contextMenuProtectsAndRemoves() throws Exception {
		AppProtector activity = launch();
		choose(activity, 2, 0);
		assertEquals("zeta|1.2.3-beta-buil|locked", row(activity, 2));
		ProtectorPreferences.protectedApps = ""; // as in a new process
		// getProtectedApps rereads the disk, so this shows that protecting saved the list and did
		// not only change the static copy.
		assertEquals("org.example.zeta,", ProtectorPreferences.getProtectedApps(activity));
		assertTrue(ProtectorPreferences.isProtected("org.example.zeta"));
		choose(activity, 2, 1);
		// Removing the only protected app leaves the empty string.
		assertEquals("", ProtectorPreferences.getProtectedApps(activity));
		assertEquals("zeta|1.2.3-beta-buil|", row(activity, 2));
	}

	@Test
	public void protectRefusesThisAppAndAFourthAppWhileNotDonated() throws Exception {
		AppProtector activity = launch();
		choose(activity, 1, 0);
		// Protecting this app itself is refused with a dialog titled "Protect AppProtector".
		assertEquals("Protect AppProtector", title());
		ProtectorPreferences.savedProtectedApps(activity, "a.b,c.d,e.f,");
		choose(activity, 2, 0);
		// With three apps already saved, a fourth is refused while donated is false, and the saved
		// list stays unchanged.
		assertEquals("Limit reached", title());
		assertEquals("a.b,c.d,e.f,", ProtectorPreferences.getProtectedApps(activity));
	}

	static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().trim();
	}

	@Test
	public void loginDialogLetsOnlyTheRightPasswordThrough() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("password", "secret").commit();
		ProtectorPreferences.NEED_LOGIN = true;
		AppProtector activity = launch();
		// Once a password is set, this app's own row shows as locked.
		assertEquals("AppProtector|1.0|locked", row(activity, 1));
		AlertDialog login = login("wrong");
		// A wrong password leads to another dialog, and login stays pending.
		assertNotSame(login, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ProtectorPreferences.NEED_LOGIN);
		login("secret");
		assertFalse(ProtectorPreferences.NEED_LOGIN);
		assertFalse(activity.isFinishing());

		ProtectorPreferences.NEED_LOGIN = true;
		activity = launch();
		// Declining login with the negative button finishes the list screen.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	static AlertDialog login(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.password)).setText(password);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		return dialog;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void optionsMenuOpensSettingsHelpAboutAndMarket() throws Exception {
		AppProtector activity = launch();
		// Menu item ids as used here: 0 help, 1 about, 2 settings, 3 a market link, 4 another VIEW
		// intent.
		shadowOf(activity).clickMenuItem(2);
		assertEquals(ProtectorPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Protect: tap an app"));
		shadowOf(activity).clickMenuItem(1);
		assertTrue(text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.message).contains("locks the apps you choose"));
		shadowOf(activity).clickMenuItem(3);
		assertEquals("market://details?id=net.galletor.protector2", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(4);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		RoboMenu menu = new RoboMenu();
		// A bare RoboMenu lets the test count the items without showing the menu.
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(3));
		// After donating, a fresh launch leaves the ad line empty and drops item 3, so four items
		// remain.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("donated", true).commit();
		activity = launch();
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.adLine)).getChildCount());
		menu = new RoboMenu();
		activity.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(3));
		assertEquals(4, menu.size());
	}

	@Test
	@Config(qualifiers = "de")
	public void helpFollowsTheLocale() throws Exception {
		shadowOf(launch()).clickMenuItem(0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Schützen:"));
	}
}
