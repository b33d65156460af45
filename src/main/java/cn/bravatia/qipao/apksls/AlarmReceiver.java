/*
 * Forwards an alarm broadcast to AlarmActivity, copying the note text and id extras (id −1 when
 * absent). FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
 */
package cn.bravatia.qipao.apksls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String EXTRA_TEXT = "cn.bravatia.qipao.apksls.alarmreceiver.extra.text";
	public static final String EXTRA_ID = "cn.bravatia.qipao.apksls.alarmreceiver.extra.id";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, AlarmActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(AlarmReceiver.EXTRA_TEXT, intent.getStringExtra(AlarmReceiver.EXTRA_TEXT));
		i.putExtra(EXTRA_ID, intent.getIntExtra(EXTRA_ID, -1));
		context.startActivity(i);
	}
}
