/*
 * Robolectric tests of the reminder path from end to end. setSystemNotification schedules an
 * alarm, fire() broadcasts the intent saved in its PendingIntent, the receiver starts
 * AlarmActivity, and each test presses one of the activity's tagged buttons. Results are read back
 * from the note store through BubbleDao and from AlarmManager through
 * BubbleEditActivityTest.alarms. Every test assumes it starts from the three seed notes, ids 1 to
 * 3, with no alarms scheduled. The last test drives the boot broadcast and StartTimeService
 * instead.
 */
package rallatix.wallpaper.bubblenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.DatePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The reminder fires, is answered, and survives a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	Context app;
	BubbleDao dao;
	DataSource sound;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dao = new BubbleDao(app);
		// The sound is registered under the same android.resource URI the player is expected to
		// open. ShadowMediaPlayer only prepares data sources it has media info for, here a 60000
		// ms track with no preparation delay; the ring stream is then given volume 5.
		sound = DataSource.toDataSource(app, Uri.parse("android.resource://rallatix.wallpaper.bubblenote/" + R.raw.bubblesound));
		ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(60000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/** Schedules note 2's reminder as the editor does and fires it the way the system would. */
	AlarmActivity fire() {
		BubbleEditActivity.setSystemNotification(2, "2999-01-01 08:00", "点我可以编辑", app);
		// get(0) holds because no alarms exist at setup and only this one was scheduled. The
		// shadow recovers the broadcast Intent wrapped in the PendingIntent.
		Intent alarm = shadowOf(BubbleEditActivityTest.alarms(app).get(0).operation).getSavedIntent();
		app.sendBroadcast(alarm);
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// receiver has run and started the activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
		// setup() runs create, start and resume, so the alarm sound has already started when this
		// returns.
		return Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
	}

	/**
	 * Formats the wall clock shifted by the given minutes as yyyy-MM-dd HH:mm, the form timeStart
	 * is stored in, so results can be compared as strings.
	 */
	static String minutesFromNow(int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, minutes);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime());
	}

	@Test
	public void firedAlarmOpensTheNoteAndRingsForThirtySeconds() throws Exception {
		AlarmActivity a = fire();
		assertEquals("点我可以编辑", a.extraContent);
		assertEquals(2, a.extraId);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.alarmMusic).getState());
		assertTrue(a.alarmMusic.isLooping());
		int flags = a.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		// read() returns -1 on an empty stream, so this shows the raw sound holds at least one
		// byte.
		assertTrue(app.getResources().openRawResource(R.raw.bubblesound).read() >= 0);
		// Advancing the main looper 30 s runs the delayed stop, after which the activity has
		// released the player and cleared alarmMusic.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertNull(a.alarmMusic);
	}

	@Test
	public void snoozeStoresAndSchedulesNowPlusTheInterval() {
		// The interval is stored as a string and read as minutes: "10" gives now plus 10 minutes
		// and the matching toast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_alarm", "10").commit();
		AlarmActivity a = fire();
		// The expected time is taken before the click and again after it, so a minute boundary
		// crossed during the click still passes. For example, before at 10:59:59.9 gives 11:09 and
		// after at 11:00:00.1 gives 11:10, and the stored time must equal one of them.
		String before = minutesFromNow(10);
		a.layoutMain.findViewWithTag("btnquickdelay").performClick();
		String stored = dao.find(2).getTimeStart();
		assertTrue(stored, stored.equals(before) || stored.equals(minutesFromNow(10)));
		// The snoozed alarm replaces the fired one, so exactly one alarm remains, and it triggers
		// at the stored time parsed back to milliseconds.
		assertEquals(1, BubbleEditActivityTest.alarms(app).size());
		assertEquals(TimePickerForBev.str2Date(stored).getTime(), BubbleEditActivityTest.alarms(app).get(0).triggerAtTime);
		assertEquals("10分钟后再提醒", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void noMoreClearsTheTime() {
		AlarmActivity a = fire();
		Bubble b = dao.find(2);
		// A time is set first so that clearing it to "" can be observed.
		b.setTimeStart("2999-01-01 08:00");
		dao.update(b);
		a.layoutMain.findViewWithTag("btnback").performClick();
		assertEquals("", dao.find(2).getTimeStart());
		assertTrue(a.isFinishing());
	}

	@Test
	public void anAlarmForANoteDeletedMeanwhileOnlyCloses() {
		AlarmActivity snoozed = fire();
		// The note is deleted while its alarm screen is open. Snoozing must then only finish,
		// neither recreating note 2 nor touching notes 1 and 3.
		dao.delete(2);
		snoozed.layoutMain.findViewWithTag("btnquickdelay").performClick();
		assertTrue(snoozed.isFinishing());
		assertNull(dao.find(2));
		assertEquals(2, dao.getScrollData().size());

		// A second fire schedules note 2 again even though it no longer exists. Clearing its time
		// must likewise leave the store at two notes.
		AlarmActivity cleared = fire();
		cleared.layoutMain.findViewWithTag("btnback").performClick();
		assertTrue(cleared.isFinishing());
		assertEquals(2, dao.getScrollData().size());
	}

	@Test
	public void aSoundThatFailsToLoadLeavesNoPlayer() {
		// addException makes preparing this data source throw, which is the path where the
		// activity must end up with no player.
		ShadowMediaPlayer.addException(sound, new IOException("unreadable"));
		// This intent carries only EXTRA_ID, unlike the one fire() gets from the receiver, which
		// also delivers the content.
		ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class,
				new Intent(app, AlarmActivity.class).putExtra(AlarmReceiver.EXTRA_ID, 2)).setup();
		assertNull(alarm.get().alarmMusic);
		// Pausing, resuming, idling past the 30 s stop and destroying must all run without a
		// player and without throwing.
		alarm.pause().resume();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		alarm.destroy();
	}

	@Test
	public void deleteRemovesTheNote() {
		AlarmActivity a = fire();
		a.layoutMain.findViewWithTag("btndelete").performClick();
		assertNull(dao.find(2));
		assertEquals(2, dao.getScrollData().size());
		assertTrue(a.isFinishing());
	}

	@Test
	public void rescheduleStoresTheNewTimeAndClosesTheAlarm() {
		AlarmActivity a = fire();
		a.layoutMain.findViewWithTag("btntimesetting").performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		TimePickerforAlarm picker = Robolectric.buildActivity(TimePickerforAlarm.class, started.intent).setup().get();
		DatePicker date = (DatePicker) picker.findViewById(R.id.date_picker2);
		// January 1 of last year is always in the past, so the picker refuses it with a toast and
		// stays open.
		date.updateDate(date.getYear() - 1, 0, 1);
		picker.findViewById(R.id.btn_sumbit2).performClick();
		assertEquals("提醒时间必须晚于当前时间", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		// date now shows last year, so adding 2 gives next year. Month 5 is June because
		// DatePicker months count from 0, hence the -06-20 prefix.
		date.updateDate(date.getYear() + 2, 5, 20);
		picker.findViewById(R.id.btn_sumbit2).performClick();
		String stored = dao.find(2).getTimeStart();
		assertTrue(stored, stored.startsWith(date.getYear() + "-06-20 "));
		assertEquals(TimePickerForBev.str2Date(stored).getTime(), BubbleEditActivityTest.alarms(app).get(0).triggerAtTime);
		assertEquals(TimePickerforAlarm.RESULT_CODE_OK, shadowOf(picker).getResultCode());
		// The picker's result is handed back by hand because Robolectric does not route it.
		// Receiving RESULT_CODE_OK makes the alarm screen finish.
		shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void rebootClearsPastRemindersAndSchedulesFutureOnes() {
		// Note 1 gets a past time and note 3 a future one. Note 2 keeps its seed timeStart "", so
		// it must get no alarm.
		Bubble past = dao.find(1);
		past.setTimeStart("2001-01-01 08:00");
		dao.update(past);
		Bubble future = dao.find(3);
		future.setTimeStart("2999-01-01 08:00");
		dao.update(future);

		// The boot broadcast only starts StartTimeService; building and creating the service is
		// what clears past times and reschedules future ones.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(StartTimeService.class.getName(), service.getComponent().getClassName());
		StartTimeService s = Robolectric.buildService(StartTimeService.class, service).create().get();

		assertEquals("", dao.find(1).getTimeStart());
		assertEquals("2999-01-01 08:00", dao.find(3).getTimeStart());
		// Only note 3 is rescheduled, with its id as the alarm extra, and the service stops itself
		// when done.
		assertEquals(1, BubbleEditActivityTest.alarms(app).size());
		assertEquals(3, shadowOf(BubbleEditActivityTest.alarms(app).get(0).operation).getSavedIntent().getIntExtra(AlarmReceiver.EXTRA_ID, -1));
		assertTrue(shadowOf(s).isStoppedBySelf());
	}
}
