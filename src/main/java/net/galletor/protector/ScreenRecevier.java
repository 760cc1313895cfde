/*
 * Turns the system screen-off and screen-on broadcasts into ProtectorService state. Screen off
 * demands a fresh login and clears cached unlocks; screen on resumes fast polling.
 */
package net.galletor.protector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenRecevier extends BroadcastReceiver {
    public static final String SCREEN_OFF_ACTION = "android.intent.action.SCREEN_OFF";  
    public static final String SCREEN_ON_ACTION = "android.intent.action.SCREEN_ON";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("ap", intent.getAction());
        if (SCREEN_OFF_ACTION.equals(intent.getAction())) {  
            // Set before the cache is cleared, so every protected app needs a new login after the
            // screen turns off.
            ProtectorPreferences.NEED_LOGIN = true;
            ProtectorService.screenOffClear();
        } else if (SCREEN_ON_ACTION.equals(intent.getAction())){
            ProtectorService.screenOn();
        }
    }
}
