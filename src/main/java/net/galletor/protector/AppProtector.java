/*
 * Lists the installed apps that are not on a filter list, lets the user lock or unlock each one,
 * and guards this screen with a password prompt. onCreate sets up the window, ads, list listeners
 * and the protection service, then shows a progress dialog. Each onResume starts a thread that
 * fills apps from the package manager and sends MSG_LOADED to handler, which rebuilds the list on
 * the UI thread and closes that dialog. Lock state lives in ProtectorPreferences as one string of
 * comma-terminated package names, edited by addProtection and removeProtection from the context
 * menu, while the static NEED_LOGIN flag decides whether onResume asks for the password.
 */
package net.galletor.protector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class AppProtector extends Activity implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {

	/**
	 * Package names left out of the list, each followed by a comma and a space; needFilter
	 * searches for the name plus a comma, so the comma after the last entry is what lets that
	 * entry match too.
	 */
	public static final String	FILTER_PACKAGES									= "com.svox.pico, "
																						+ "com.google.android.location, "
																						+ "com.android.defcontainer, "
																						+ "com.android.providers.contacts, "
																						+ "com.google.android.marvin.soundback, "
																						+ "com.google.android.maps.mytracks, "
																						+ "com.android.htmlviewer, "
																						+ "com.android.providers.calendar, "
																						+ "com.android.bluetooth, "
																						+ "com.android.launcher2, "
																						+ "com.android.email.policy, "
																						+ "com.htc.copyright, "
																						+ "com.htc.copyright, "
																						+ "com.android.providers.media, "
																						+ "com.google.android.marvin.talkback, "
																						+ "com.android.certinstaller, "
																						+ "com.google.android.marvin.kickback, "
																						+ "com.android.providers.drm, "
																						+ "com.android.providers.subscribedfeeds, "
																						+ "com.google.android.latinimetutorial, "
																						+ "com.android.magicsmoke, "
																						+ "com.android.providers.settings, "
																						+ "com.android.providers.downloads, "
																						+ "com.android.server.vpn, "
																						+ "com.android.vending.updater, "
																						+ "com.google.android.onetimeinitializer, "
																						+ "com.google.android.partnersetup, "
																						+ "com.google.android.feedback, "
																						+ "com.android.providers.userdictionary, "
																						+ "com.android.setupwizard, "
																						+ "android.tts, "
																						+ "com.android.htcsettings, "
																						+ "com.google.android.syncadapters.calendar, "
																						+ "android, "
																						+ "com.android.providers.contacts, "
																						+ "com.android.protips, "
																						+ "com.google.android.apps.uploader, "
																						+ "com.android.providers.applications, "
																						+ "com.android.deskclock, "
																						+ "com.google.android.gsf, "
																						+ "com.google.android.syncadapters.contacts, "
																						+ "com.google.android.backup, ";

	public static final String	RESERVE_PACKAGE									= "com.android.mms,"
																						+ "com.android.contacts,"
																						+ "com.android.phone,"
																						+ "com.android.calendar,"
																						+ "com.android.browser,"
																						+ "com.android.music,"
																						+ "com.android.email,"
																						+ "com.android.soundrecorder,"
																						+ "com.android.cardock,"
																						+ "com.android.vending,"
																						+ "com.android.camera,"
																						+ "com.google.android.apps.maps,"
																						+ "com.google.android.apps.googlevoice,"
																						+ "com.google.android.voicesearch,"
																						+ "com.google.android.talk,"
																						+ "com.google.android.apps.translate,"
																						+ "com.google.android.gm,"
																						+ "com.google.android.youtube,"
																						+ "com.android.calculator2,"
																						+ "com.android.calculator,"
																						+ "com.android.alarmclock,"
																						+ "com.android.settings,,";

	/** Context Menu Item ID */
	public static final int		CONTEXT_MENU_ADD_PROTECTION						= Menu.FIRST;

	/** Context Menu Item ID */
	public static final int		CONTEXT_MENU_REMOVE_PROTECTION					= Menu.FIRST + 1;

	/** Menu Item */
	private static final int	MENU_ITEM_ABOUT									= 1;
	/** Menu Item */
	private static final int	MENU_ITEM_HELP									= 0;
	/** Menu Item */
	private static final int	MENU_ITEM_DONATE								= 3;
	/** Menu Item */
	private static final int	MENU_ITEM_MORE									= 4;

	/**
	 * Options menu id that opens ProtectorPreferencesActivity; the ids only need to differ, while
	 * the order argument in onCreateOptionsMenu sets position.
	 */
	private static final int	MENU_ITEM_SETTING								= 2;

	/**
	 * Managed dialog id: shown in onCreate, built and cached by onCreateDialog, dismissed by
	 * handler once loading ends.
	 */
	private static final int	DIALOG_PROGRESS									= 1;

	/**
	 * Message code the loader thread sends to handler when apps is ready.
	 */
	private static final int	MSG_LOADED										= 1;

	/**
	 * List position saved before each refresh and restored after it, so rebuilding the adapter
	 * keeps the scroll place.
	 */
	private int					firstVisItem									= 0;

	private ListView			list;

	private ProgressDialog		progressDialog;

	/**
	 * Settings snapshot, re-read in onCreate and on each onResume so changes made in the settings
	 * screen apply on return.
	 */
	private ProtectorPrefModel	pref;

	/**
	 * Current app list, replaced by the loader thread; rows are built from it in the same order,
	 * so a row position indexes it directly.
	 */
	private ArrayList<AppModel>	apps;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ProtectorPreferences.getPref(this);
		// Cleared here so onResume does not finish this new screen because of a flag left set by
		// an earlier lock screen.
		FakeErrorActivity.DISMISSING = false;
		Log.v("ap", "onCreate");
		final Window win = getWindow();
		// A custom title must be requested before setContentView, because Android rejects feature
		// requests once content is set; its layout is applied afterwards.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_icons);

		// init ads
		if (!pref.donated) {
			// The banner is added only while the user has not donated.
			final AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			final LinearLayout layout = (LinearLayout) findViewById(R.id.adLine);
			layout.addView(adView);

			adView.loadAd(new AdRequest());
		}

		ProtectorPreferences.getProtectedApps(this);

		// Stays up until handler receives MSG_LOADED from the first load started in onResume.
		showDialog(DIALOG_PROGRESS);

		list = (ListView) findViewById(R.id.list);
		list.setFocusable(true);
		list.setOnCreateContextMenuListener(this);
		list.setOnItemClickListener(this);

		// The background service is started only when protection is switched on in settings.
		if (ProtectorPreferences.getPref(this).protectorOn) {
			startService(new Intent(this, ProtectorService.class));
		}

		// Without a saved session the user must log in; onResume reads this flag and shows the
		// password dialog.
		if (!pref.sessionOn) {
			ProtectorPreferences.NEED_LOGIN = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		pref = ProtectorPreferences.getPref(this);

		// A force close on the lock screen closes this screen too.
		if (FakeErrorActivity.DISMISSING) {
			finish();
			return;
		}

		// The prompt appears only when a non-empty password is set and no login has succeeded
		// since NEED_LOGIN was last set.
		if (pref.password != null && pref.password.length() > 0) {
			if (ProtectorPreferences.NEED_LOGIN) {
				showPasswordDialog();
			}
		}

		// load installed apps
		Log.v("ap", "onResume");
		// Package lookups run off the UI thread; the list is touched only in handler, which runs
		// on the main thread because it is created along with the activity.
		new Thread() {
			@Override
			public void run() {
				loadApps();
				Log.v("ap", "apps loaded");
				handler.sendEmptyMessage(MSG_LOADED);
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("ap", "onPause");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			// Built once and reused; cancelable, so Back hides it while the load carries on.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(AppProtector.this);
				progressDialog.setMessage("Please wait while loading...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
			}
			return progressDialog;
		default:
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Receives MSG_LOADED on the main thread, rebuilds the list and closes the progress dialog;
	 * any other code is ignored.
	 */
	private Handler	handler	= new Handler() {

								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case MSG_LOADED:
										refreshListView();
										// dismissDialog throws when no dialog with this id was
										// shown, so that failure is only logged and the refreshed
										// list stays.
										try {
											dismissDialog(DIALOG_PROGRESS);
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									default:
									}
								}
							};

	/**
	 * Load Installed Apps Info
	 */
	private void loadApps() {
		apps = getInstalledApps(false); /* false = no system packages */
	}

	/**
	 * Refresh ListView
	 */
	private void refreshListView() {
		// Read before the adapter is swapped, since a new adapter starts the list at the top.
		firstVisItem = list.getFirstVisiblePosition();
		// A new adapter is built on every refresh; the four keys map each row's values onto the
		// four views of app_list_item.
		AppAdapter adapter = new AppAdapter(AppProtector.this, getData(apps), R.layout.app_list_item, new String[] { "icon", "name", "version", "lock" }, new int[] { R.id.icon, R.id.name, R.id.version, R.id.lock });
		adapter.setApps(apps);
		list.setAdapter(adapter);
		// Clamp when the list shrank, e.g. saved position 40 with 30 rows becomes 29.
		if (firstVisItem >= list.getCount()) {
			firstVisItem = list.getCount() - 1;
		}
		list.setSelection(firstVisItem);
	}

	/**
	 * Convert Apps List to ListView Format
	 * 
	 * @param apps
	 * @return
	 */
	private List<Map<String, String>> getData(ArrayList<AppModel> apps) {
		List<Map<String, String>> myData = new ArrayList<Map<String, String>>();
		for (AppModel app : apps) {
			Map<String, String> temp = new HashMap<String, String>();
			// The icon slot holds the row index as text, equal to the app's index in apps (the
			// third app gets "2"), since a Drawable can't go into this String map.
			temp.put("icon", Integer.toString(myData.size())); // icon
			temp.put("name", app.name);
			temp.put("version", app.version);
			// The lock label is worked out per row, so each refresh shows the result of
			// addProtection and removeProtection.
			temp.put("lock", getProtectedResultString(app.pname));
			myData.add(temp);
		}
		return myData;
	}

	/**
	 * Load Package Info
	 * 
	 * @param getSysPackages
	 * @return
	 */
	private ArrayList<AppModel> getInstalledApps(boolean getSysPackages) {

		PackageManager pm = getPackageManager();
		ArrayList<AppModel> res = new ArrayList<AppModel>();

		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		for (int i = 0; i < apps.size(); i++) {
			ApplicationInfo aInfo = apps.get(i);
			// With getSysPackages false, packages named in FILTER_PACKAGES are skipped.
			if (!getSysPackages && needFilter(aInfo.packageName)) {
				continue;
			}

			PackageInfo pInfo = null;
			// A package that can't be looked up by name is left out rather than failing the whole
			// load.
			try {
				pInfo = pm.getPackageInfo(aInfo.packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}

			AppModel appModel = new AppModel();
			appModel.pname = pInfo.packageName;
			appModel.name = aInfo.loadLabel(pm).toString();
			// A null version becomes empty so the row never shows "null"; anything over 15
			// characters is then cut, so a 20-character version keeps its first 15.
			appModel.version = pInfo.versionName == null ? "" : pInfo.versionName;

			if (appModel.version != null && appModel.version.length() > 15) {
				appModel.version = appModel.version.substring(0, 15);
			}

			appModel.icon = pm.getApplicationIcon(aInfo);
			appModel.size = 200;
			appModel.updateDate = new Date();
			res.add(appModel);
		}
		// Sorted by AppModel.compareTo, so rows appear in case-insensitive label order and row
		// positions follow this order.
		Collections.sort(res);
		return res;
	}

	/**
	 * True when the name plus a comma occurs in FILTER_PACKAGES; the comma means the name must
	 * reach an entry's end, so "com.android" does not match "com.android.bluetooth, ".
	 */
	private boolean needFilter(String packageName) {

		return FILTER_PACKAGES.indexOf(packageName + ",") >= 0;
	}

	/**
	 * Lock label for the list: shown for protected apps, and for this app itself when a password is set
	 * 
	 * @param packageName
	 * @return
	 */
	private String getProtectedResultString(String packageName) {
		if (ProtectorPreferences.isProtected(packageName)) {
			return this.getText(R.string.locked).toString();
		} else if (AppProtector.class.getPackage().getName().equals(packageName)) {
			if (pref != null && pref.password != null && pref.password.length() > 0) {
				return getText(R.string.locked).toString();
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Add Protection
	 * 
	 * @param packageName
	 *            , add this application to protected list, login is required before running this application
	 */
	private void addProtection(String packageName) {
		// The stored list is one string of package names, each ending in a comma, e.g.
		// "com.a,com.b,".
		String lockApps = ProtectorPreferences.getProtectedApps(this);

		// This app itself is silently ignored here; the context menu shows a message for it before
		// reaching this method.
		if (!AppProtector.class.getPackage().getName().equals(packageName)) {
			// Names already present are left alone, so the list holds no duplicates.
			if (lockApps.indexOf(packageName + ",") < 0) {
				// not donated: no more than 3 protected apps
				if (!pref.donated) {
					// Appending "end" adds one token, so three stored names give four tokens and
					// are refused, while two give three and allow a third: at most 3 protected
					// apps without donating.
					StringTokenizer token = new StringTokenizer(lockApps + "end", ",");
					if (token.countTokens() > 3) {
						showAlertDialog(getText(R.string.dialog_title_limit).toString(), getText(R.string.dialog_message_limit));
						return;
					}
				}

				// The new name goes last with its own trailing comma, keeping the format above.
				lockApps = lockApps + packageName + ",";
				ProtectorPreferences.savedProtectedApps(this, lockApps);
			}
		}
	}

	/**
	 * Remove Protection
	 * 
	 * @param packageName
	 *            , change locked to unlocked
	 */
	private void removeProtection(String packageName) {
		String lockApps = ProtectorPreferences.getProtectedApps(this);
		if (lockApps.indexOf(packageName + ",") >= 0) {
			// replace removes every occurrence of the name plus its comma and leaves the rest in
			// the same format.
			lockApps = lockApps.replace(packageName + ",", "");
			ProtectorPreferences.savedProtectedApps(this, lockApps);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Only adapter views supply AdapterContextMenuInfo; any other menu info means the item
			// is not handled here.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		switch (item.getItemId()) {
		case CONTEXT_MENU_ADD_PROTECTION:

			// info.position indexes apps directly because the rows are built from apps in order;
			// protecting this app itself is refused with a message.
			if (AppProtector.class.getPackage().getName().equals(apps.get(info.position).pname)) {
				ContentUtil.showMsg(this, this.getText(R.string.title_self_protect).toString(), this.getText(R.string.msg_self_protect).toString());
			} else {
				addProtection(apps.get(info.position).pname);
				// Rebuilt so the row's lock label shows the change.
				refreshListView();
			}

			return true;

		case CONTEXT_MENU_REMOVE_PROTECTION:

			removeProtection(apps.get(info.position).pname);
			// Rebuilt so the row's lock label shows the change.
			refreshListView();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.manage);
		// The ids match the cases in onContextItemSelected; the order values put protect above
		// remove.
		menu.add(0, CONTEXT_MENU_ADD_PROTECTION, 0, R.string.protect);
		menu.add(0, CONTEXT_MENU_REMOVE_PROTECTION, 1, R.string.rm_protect);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A plain tap opens the same protect/remove menu as a long press.
		if (view != null) {
			view.showContextMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0 holds settings and help, group 1 holds about, donate and more apps; donate is
		// left out once the user has donated.
		menu.add(0, MENU_ITEM_SETTING, 1, R.string.menu_app_protect_setting).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ITEM_HELP, 2, R.string.menu_app_protect_help).setIcon(android.R.drawable.ic_menu_help);

		menu.add(1, MENU_ITEM_ABOUT, 2, R.string.menu_about).setIcon(R.drawable.logo);
		if (!pref.donated) {
			menu.add(1, MENU_ITEM_DONATE, 2, R.string.menu_donate).setIcon(R.drawable.paypal);
		}
		menu.add(1, MENU_ITEM_MORE, 3, R.string.menu_more_apps).setIcon(android.R.drawable.ic_menu_more);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true only for the ids handled below and false for any other.
		boolean res = false;
		switch (item.getItemId()) {
		case MENU_ITEM_ABOUT:
			showAbout();
			res = true;
			break;
		case MENU_ITEM_HELP:
			showHelp();
			res = true;
			break;
		case MENU_ITEM_SETTING:
			Intent intent = new Intent();
			intent.setClass(this, ProtectorPreferencesActivity.class);
			this.startActivity(intent);
			res = true;
			break;
		case MENU_ITEM_DONATE:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.galletor.protector2")));
			res = true;
			break;
		case MENU_ITEM_MORE:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=\"Example Developer\"")));
			res = true;
			break;
		default:
			res = false;
			break;
		}
		return res;

	}

	/** Show About Info */
	private void showAbout() {
		// The title is wrapped in bold HTML, which showDialog renders through Html.fromHtml.
		showDialog(" <b>" + this.getText(R.string.app_name) + "</b> ", ContentUtil.getAbout(this));
	}

	/**
	 * Same layout as showDialog, but with the small icon; it shows the protection-limit warning,
	 * and LinkMovementMethod makes any links in the content clickable.
	 */
	private void showAlertDialog(String title, CharSequence content) {
		final View view = View.inflate(this, R.layout.about, null);
		final TextView textView = (TextView) view.findViewById(R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(content);

		new AlertDialog.Builder(this).setIcon(R.drawable.icon_s).setTitle(Html.fromHtml(title)).setView(view).show();
	}

	/**
	 * Show Dialogs
	 * 
	 * @param title
	 * @param content
	 */
	private void showDialog(String title, CharSequence content) {
		final View view = View.inflate(this, R.layout.about, null);
		final TextView textView = (TextView) view.findViewById(R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(content);

		new AlertDialog.Builder(this).setIcon(R.drawable.logo).setTitle(Html.fromHtml(title)).setView(view).show();
	}

	/** Show Help Info */
	private void showHelp() {
		// Help text comes already parsed from HTML by ContentUtil.getHelp, so it goes straight
		// into setMessage.
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_s).setTitle(Html.fromHtml(" <b>" + this.getText(R.string.menu_app_protect_help) + "</b> ")).setMessage(ContentUtil.getHelp(this)).show();
	}

	/**
	 * Log in First
	 */
	private void showPasswordDialog() {
		// Keeps asking until the saved password is typed exactly: a wrong entry closes this dialog
		// and opens a fresh one, while Cancel or Back finishes the activity, so the list can't be
		// reached without logging in.
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.dialog_password, null);
		final EditText password = (EditText) textEntryView.findViewById(R.id.password);

		new AlertDialog.Builder(this).setTitle(R.string.login).setView(textEntryView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (password.getText() != null) {
					String pass = password.getText().toString();
					if (pass.equals(pref.password)) {
						// Cleared so later onResume calls skip the prompt until NEED_LOGIN is set
						// again.
						ProtectorPreferences.NEED_LOGIN = false;
						dialog.dismiss();
					} else {
						dialog.dismiss();
						showPasswordDialog();
					}
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}

	@SuppressWarnings("unused")
	private void showWhatsNew() {
		new AlertDialog.Builder(this).setIcon(R.drawable.logo).setTitle(Html.fromHtml(" <b>What's new</b> ")).setMessage(ContentUtil.getWhatsNew(this)).show();
	}

}
