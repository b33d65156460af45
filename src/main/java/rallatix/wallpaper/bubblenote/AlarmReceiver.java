/*
 * Turns an alarm broadcast into an AlarmActivity launch, copying the note's text and id extras
 * across; a missing id becomes -1.
 */
package rallatix.wallpaper.bubblenote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, AlarmActivity.class);
		// A receiver's Context is not an activity, so the start must open a new task.
		i.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK) ;

		i.putExtra(AlarmReceiver.EXTRA_TEXT, intent.getStringExtra(AlarmReceiver.EXTRA_TEXT));
		i.putExtra(AlarmReceiver.EXTRA_ID, intent.getIntExtra(AlarmReceiver.EXTRA_ID, -1));

		context.startActivity(i);
	}

	public static final String EXTRA_TEXT = "rallatix.wallpaper.bubblenote.alarmreceiver.extra.text";
	public static final String EXTRA_ID ="rallatix.wallpaper.bubblenote.alarmreceiver.extra.id";
}
