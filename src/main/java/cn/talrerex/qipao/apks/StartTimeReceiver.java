/*
 * Starts StartTimeService when the device finishes booting, so saved bubble reminders are checked
 * again. Broadcasts with any other action are received but ignored.
 */
package cn.talrerex.qipao.apks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartTimeReceiver extends BroadcastReceiver {
    static final String ACTION_START = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_COMPLETED = "rallatix.wallpaper.action.START_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent get = new Intent(context, StartTimeService.class);

        if (intent.getAction().equals(ACTION_START)) {
            context.startService(get);
        }

    }

}
