/*
 * Keeps one dialog for the activity's whole life. onCreate builds it and wires its buttons, and
 * showPackage sets its message and packageName from each intent, both the first one and any later
 * one through onNewIntent. Report starts ReportActivity for a result. RESULT_OK records
 * packageName as unlocked in ProtectorPreferences and closes this screen; any other result shows
 * the dialog again. Force close and back both end in forceClose, which sets the shared DISMISSING
 * flag before going home.
 */
package net.galletor.protector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Lock screen started by ProtectorService with a "packageName" extra: covers that app with a fake
 * "has stopped" dialog. Report leads to ReportActivity, where the password unlocks the app; force
 * close and back go to the home screen.
 */
public class FakeErrorActivity extends Activity {

	/** Set on force close; AppProtector finishes itself when it sees it on resume. */
	public static volatile boolean	DISMISSING		= false;

	private static final int		REQUEST_REPORT	= 1;

	/**
	 * Holds the package currently covered. It is replaced on each new intent, so Report and the
	 * unlock apply to the latest package.
	 */
	private String					packageName;

	/**
	 * Built once in onCreate. showPackage only changes its message, so a new intent updates the
	 * dialog that is already showing rather than opening a second one.
	 */
	private AlertDialog				dialog;

	/**
	 * Info of an installed package, null when it can't be found
	 */
	public static AppModel getAppInfo(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
			AppModel m = new AppModel();
			m.pname = packageName;
			m.name = pInfo.applicationInfo.loadLabel(pm).toString();
			m.version = pInfo.versionName;
			m.icon = pm.getApplicationIcon(pInfo.applicationInfo);
			return m;
		} catch (PackageManager.NameNotFoundException e) {
			// Callers fall back to the raw package name, as showPackage does.
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The positive button is force close and the negative button is Report. Cancelling the
		// dialog, as back does, is treated as force close too.
		dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_error).setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				forceClose();
			}
		}).setNegativeButton(R.string.dialog_report_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(FakeErrorActivity.this, ReportActivity.class);
				intent.putExtra("packageName", packageName);
				startActivityForResult(intent, REQUEST_REPORT);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				forceClose();
			}
		}).create();
		// The message is set before show, so the first display already names the app.
		showPackage(getIntent());
		dialog.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A lock for another package can reach this running screen as a new intent. Only
		// packageName and the message change, and the dialog keeps showing.
		showPackage(intent);
	}

	private void showPackage(Intent intent) {
		packageName = intent.getStringExtra("packageName");
		AppModel m = getAppInfo(this, packageName);
		// For example, org.example.zeta with the label zeta is named "zeta". A package that is not
		// installed is named by its package name.
		dialog.setMessage(getString(R.string.dialog_content_error, m == null ? packageName : m.name));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK comes back once the password matched in ReportActivity. The package is added
		// to the unlocked list before this screen closes.
		if (resultCode == RESULT_OK) {
			ProtectorPreferences.cacheApp(packageName);
			finish();
		} else {
			// Clicking a button dismissed the dialog, so it is shown again to keep the app
			// covered.
			dialog.show();
		}
	}

	/**
	 * Leaves the protected app for the home screen
	 */
	private void forceClose() {
		DISMISSING = true;
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK brings the home screen up as its own task instead of inside this activity's
		// task.
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		// Finishing without calling cacheApp removes the lock screen but leaves the app locked.
		finish();
	}
}
