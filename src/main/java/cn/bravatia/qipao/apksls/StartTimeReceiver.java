/*
 * When the boot completed broadcast arrives, starts StartTimeService to restore the notes' alarms,
 * and ignores any other action.
 */
package cn.bravatia.qipao.apksls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartTimeReceiver extends BroadcastReceiver {

	static final String ACTION_START = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_COMPLETED = "rallatix.wallpaper.action.START_COMPLETED";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Intent startTimeService = new Intent(context, StartTimeService.class);
		
		if (intent.getAction().equals(ACTION_START)) {
			 context.startService(startTimeService); 
		}
			
	}

}
