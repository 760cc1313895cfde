/*
 * Starts ProtectorService when a broadcast arrives, but only if the saved preference protectorOn
 * is set, without opening the main screen.
 */
package net.galletor.protector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ProtectorPrefModel pref = ProtectorPreferences.getPref(context);

		if (pref.protectorOn) {
			context.startService(new Intent(context, ProtectorService.class));
		}
	}

}
