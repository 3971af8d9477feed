/*
 * Forwards every broadcast it receives to CustomNotifierExtensionService by retargeting the same
 * intent, so the action and extras reach the service unchanged.
 */
package peldeto.android.customnotifierextension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ExtensionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(CustomNotifierExtensionService.LOG_TAG, "onReceive: " + intent.getAction());
        intent.setClass(context, CustomNotifierExtensionService.class);
        context.startService(intent);
    }

}
