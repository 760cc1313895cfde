/*
 * Works entirely through static methods. getPref builds a snapshot from the default shared
 * preferences. The protected list is kept both on disk and in a static copy, while unlocked apps
 * live only in memory. Both lists are comma-terminated strings searched by substring, so
 * isProtected answers false for everything until getProtectedApps or savedProtectedApps has filled
 * the static copy.
 */
package net.galletor.protector;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings store: the default shared preferences that ProtectorPreferencesActivity writes, the
 * protected apps and the apps unlocked since the screen was last off.
 */
public class ProtectorPreferences {

	/** Keys, as in res/xml/protector_prefs.xml */
	public static final String		PROTECTOR_ON	= "protector_on";
	public static final String		PASSWORD		= "password";
	public static final String		SESSION_ON		= "session_on";
	public static final String		UNLOCK_ALL_ON	= "unlock_all_on";
	public static final String		DONATED			= "donated";
	public static final String		PROTECTED_APPS	= "protected_apps";

	/** A login is pending; true in a new process, so that a set password is asked for once. */
	public static volatile boolean	NEED_LOGIN		= true;

	/** Comma-terminated protected packages, e.g. "a.b,c.d,", as read by isProtected. */
	static volatile String			protectedApps	= "";

	/** Comma-terminated packages unlocked through the lock screen. */
	private static volatile String	cachedApps		= "";

	public static ProtectorPrefModel getPref(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		ProtectorPrefModel pref = new ProtectorPrefModel();
		// Defaults: protector on, stay signed in and unlock all start on. The password stays null
		// and donated stays false until they are set.
		pref.protectorOn = sp.getBoolean(PROTECTOR_ON, true);
		pref.password = sp.getString(PASSWORD, null);
		pref.sessionOn = sp.getBoolean(SESSION_ON, true);
		pref.unlockAllOn = sp.getBoolean(UNLOCK_ALL_ON, true);
		pref.donated = sp.getBoolean(DONATED, false);
		return pref;
	}

	/**
	 * Reads the saved list into the cache
	 */
	public static String getProtectedApps(Context context) {
		// A missing key gives the empty list.
		protectedApps = PreferenceManager.getDefaultSharedPreferences(context).getString(PROTECTED_APPS, "");
		return protectedApps;
	}

	public static void savedProtectedApps(Context context, String apps) {
		// commit writes synchronously, so the list is on disk before the static copy changes.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROTECTED_APPS, apps).commit();
		protectedApps = apps;
	}

	public static boolean isProtected(String packageName) {
		// The trailing comma keeps prefixes from matching. For example, "com.a" is not found in
		// "com.ab,".
		return protectedApps.indexOf(packageName + ",") >= 0;
	}

	public static void cacheApp(String packageName) {
		// There is no duplicate check. Unlocking the same app twice appends it twice, and isCached
		// answers the same either way.
		cachedApps = cachedApps + packageName + ",";
	}

	public static void clearCacheApp() {
		cachedApps = "";
	}

	public static boolean isCached(String packageName) {
		return cachedApps.indexOf(packageName + ",") >= 0;
	}

	public static boolean isCached() {
		// True when any package has been unlocked since the last clearCacheApp.
		return cachedApps.length() > 0;
	}
}
