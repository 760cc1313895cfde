/*
 * Clicks the settings rows by list position and checks the saved values, the service start and
 * stop, and the password dialog. Positions follow the XML order: 0 protector on, 1 password, 2
 * stay signed in, 3 unlock all.
 */
package net.galletor.protector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtectorPreferencesActivityTest {

	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh screen.
	 */
	private ProtectorPreferencesActivity activity = Robolectric.buildActivity(ProtectorPreferencesActivity.class).setup().get();

	private void click(int position) {
		// A null view is enough, because the preference list handles the click by position.
		activity.getListView().performItemClick(null, position, 0);
	}

	private void setPassword(String password, String confirm) {
		click(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.password)).setText(password);
		((TextView) dialog.findViewById(R.id.cofirm)).setText(confirm);
		AppProtectorTest.click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void settingsReachGetPrefAndTheService() {
		// Protector starts on, so the first click turns it off and stops the service, and the
		// second turns it back on.
		click(0);
		assertFalse(ProtectorPreferences.getPref(app).protectorOn);
		assertEquals(ProtectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		click(0);
		assertTrue(ProtectorPreferences.getPref(app).protectorOn);
		assertEquals(ProtectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Both switches start on, so one click each turns them off, both in the preferences and in
		// the service flags.
		click(2);
		click(3);
		assertFalse(ProtectorPreferences.getPref(app).sessionOn);
		assertFalse(ProtectorPreferences.getPref(app).unlockAllOn);
		assertFalse(ProtectorService.STAY_SIGNED_IN);
		assertFalse(ProtectorService.STAY_UNLOCK_ALL);
	}

	@Test
	public void passwordIsSavedOnlyWhenTypedTwiceAlike() {
		// Mismatched entries show a toast and leave the password null.
		setPassword("secret", "secrets");
		assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
		assertNull(ProtectorPreferences.getPref(app).password);
		setPassword("secret", "secret");
		assertEquals("secret", ProtectorPreferences.getPref(app).password);
	}
}
