/*
 * Starts StartTimeService once the system broadcasts boot completion, so timed bubbles are reset
 * after a reboot.
 */
package rallatix.wallpaper.bubblenote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * listens for boot completion and starts StartTimeService
 * */
public class StartTimeReceiver extends BroadcastReceiver{
	static final String ACTION_START="android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_COMPLETED = "rallatix.wallpaper.action.START_COMPLETED";
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startTime=new Intent(context,StartTimeService.class);
		// Any other action received here is ignored.
		if(intent.getAction().equals(ACTION_START)){
			context.startService(startTime);
		}
	}

}
