/*
 * Starts AlarmActivity from an alarm broadcast, passing on the note text and id; a missing id
 * becomes -1. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver
 * context.
 */
package cn.talrerex.qipao.apks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String EXTRA_TEXT = "cn.talrerex.qipao.apks.alarmreceiver.extra.text";
	public static final String EXTRA_ID = "cn.talrerex.qipao.apks.alarmreceiver.extra.id";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, AlarmActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		i.putExtra(EXTRA_TEXT,
				intent.getStringExtra(EXTRA_TEXT));
		i.putExtra(EXTRA_ID,
				intent.getIntExtra(EXTRA_ID, -1));
		context.startActivity(i);

	}
}
