/*
 * Shows the settings from R.xml.protector_prefs. Its switches save themselves to the default
 * shared preferences, and the listeners here push each change into ProtectorService as well:
 * protector on starts or stops the service, and the other two switches set its static flags.
 * Clicking the password row opens a two-field dialog that writes the password key only when both
 * entries match.
 */
package net.galletor.protector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings screen over R.xml.protector_prefs
 */
public class ProtectorPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.protector_prefs);
		// The three switches and the password row must exist under these keys in the XML, or
		// findPreference returns null.
		findPreference(ProtectorPreferences.PROTECTOR_ON).setOnPreferenceChangeListener(this);
		findPreference(ProtectorPreferences.SESSION_ON).setOnPreferenceChangeListener(this);
		findPreference(ProtectorPreferences.UNLOCK_ALL_ON).setOnPreferenceChangeListener(this);
		findPreference(ProtectorPreferences.PASSWORD).setOnPreferenceClickListener(this);
	}

	/**
	 * The running service copies the stay signed in and unlock all settings only when created.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// All three listened preferences are boolean switches, so the new value is always a
		// Boolean here.
		boolean on = (Boolean) newValue;
		if (ProtectorPreferences.PROTECTOR_ON.equals(preference.getKey())) {
			Intent service = new Intent(this, ProtectorService.class);
			if (on) {
				// Android keeps a single instance of a service, so switching on while it runs only
				// delivers another start to it.
				startService(service);
			} else {
				stopService(service);
			}
		} else if (ProtectorPreferences.SESSION_ON.equals(preference.getKey())) {
			ProtectorService.STAY_SIGNED_IN = on;
		} else {
			ProtectorService.STAY_UNLOCK_ALL = on;
		}
		// Returning true lets the preference save the new value, which getPref then reads.
		return true;
	}

	/**
	 * Protection password, typed twice
	 */
	public boolean onPreferenceClick(Preference preference) {
		final View view = View.inflate(this, R.layout.dialog_set_password, null);
		final EditText password = (EditText) view.findViewById(R.id.password);
		final EditText confirm = (EditText) view.findViewById(R.id.cofirm);

		new AlertDialog.Builder(this).setTitle(R.string.title_protection_password).setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String pass = password.getText().toString();
				// The two entries are compared exactly. For example, "secret" and "secrets"
				// differ, so a toast is shown and nothing is saved.
				if (pass.equals(confirm.getText().toString())) {
					// Saved here by hand because this row has a click listener rather than an
					// editor. commit saves at once, so getPref sees the new password immediately.
					PreferenceManager.getDefaultSharedPreferences(ProtectorPreferencesActivity.this).edit().putString(ProtectorPreferences.PASSWORD, pass).commit();
				} else {
					Toast.makeText(ProtectorPreferencesActivity.this, R.string.password_not_match, Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton("Cancel", null).show();
		// True marks the click as handled.
		return true;
	}
}
