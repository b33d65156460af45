/*
 * Robolectric tests of the main editing screen, where each note is a SingleBubbleLayout child of
 * layoutTableBubble that switches between a bubble view, mbv, and an editor, mbev. The static
 * helpers stand for user steps: open the activity, append an editor with btn_add, type and submit,
 * and set a reminder through the TimePickerForBev screen, whose result is handed back by hand.
 * Outcomes are checked in the BubbleDao store, the drawn rows, toasts and scheduled alarms, and
 * AlarmTest reuses alarms. Every test starts from the three seed notes with ids 1 to 3.
 */
package rallatix.wallpaper.bubblenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rallatix.wallpaper.bubblenote.BubbleEditActivity.SingleBubbleLayout;

/** The bubble grid and its editor. */
@RunWith(RobolectricTestRunner.class)
public class BubbleEditActivityTest {
	Context app;
	BubbleDao dao;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dao = new BubbleDao(app);
	}

	BubbleEditActivity open() {
		return Robolectric.buildActivity(BubbleEditActivity.class).setup().get();
	}

	static SingleBubbleLayout bubble(BubbleEditActivity a, int index) {
		// Children keep store order: indexes 0 to 2 are the seed notes, and btn_add appends an
		// editor at the end.
		return (SingleBubbleLayout) a.layoutTableBubble.getChildAt(index);
	}

	static List<String> contents(BubbleDao dao) {
		List<String> result = new ArrayList<String>();
		for (Bubble b : dao.getScrollData())
			result.add(b.getContent());
		return result;
	}

	/** Types into the open editor of the bubble and taps the submit image. */
	static void submit(SingleBubbleLayout b, String text) {
		// This works on the bubble's editor view, so the bubble must be in edit state, as it is
		// after btn_add or a tap on mbv.
		b.mbev.textEditor.setText(text);
		b.mbev.findViewWithTag("btnsubmit").performClick();
	}

	static SingleBubbleLayout add(BubbleEditActivity a, String text) {
		a.btn_add.performClick();
		SingleBubbleLayout b = bubble(a, a.layoutTableBubble.getChildCount() - 1);
		submit(b, text);
		return b;
	}

	static String shown(SingleBubbleLayout b) {
		// strRow holds the rows the bubble view draws after wrapping. Joined and trimmed, they
		// give the text as shown, without its wrap points.
		return String.join("", b.mbv.strRow).trim();
	}

	static List<ScheduledAlarm> alarms(Context app) {
		// Static so that AlarmTest can share it. The list holds what AlarmManager currently has
		// scheduled, so a cancel shows as a shorter list.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Opens the clock of the editing bubble, sets the picker and returns the app to the editor. */
	static void pickTime(BubbleEditActivity a, SingleBubbleLayout b, boolean ticked, int yearsAhead) {
		b.mbev.findViewWithTag("btntimesetting").performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The clock button must launch the note editor's own picker, TimePickerForBev.
		assertEquals(TimePickerForBev.class.getName(), started.intent.getComponent().getClassName());
		TimePickerForBev picker = Robolectric.buildActivity(TimePickerForBev.class, started.intent).setup().get();
		((CheckBox) picker.findViewById(R.id.checkBox)).setChecked(ticked);
		// Month 2 is March because DatePicker months count from 0, so a pick always means
		// yyyy-03-05 09:07, with yyyy the current year plus yearsAhead.
		int year = Calendar.getInstance().get(Calendar.YEAR) + yearsAhead;
		((DatePicker) picker.findViewById(R.id.date_picker2)).updateDate(year, 2, 5);
		TimePicker time = (TimePicker) picker.findViewById(R.id.time_picker2);
		time.setHour(9);
		time.setMinute(7);
		picker.findViewById(R.id.btn_sumbit2).performClick();
		// A valid time finishes the picker, and its result is handed to the activity by hand. A
		// past time keeps the picker open with a toast, and no result reaches the editor.
		if (picker.isFinishing())
			shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		else
			assertEquals("提醒时间必须晚于当前时间", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensWithTheSeedNotesAsBubbles() {
		// The launcher intent resolves to BubbleEditActivity, so the manifest makes it the entry
		// screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BubbleEditActivity.class.getName(), launch.getComponent().getClassName());
		BubbleEditActivity a = Robolectric.buildActivity(BubbleEditActivity.class, launch).setup().get();
		assertEquals(3, a.layoutTableBubble.getChildCount());
		assertEquals("轻触屏幕下方按钮可以开始记事", shown(bubble(a, 0)));
		assertEquals(3, bubble(a, 2).getID());
		// layoutCoral shows while no editor is open; editsANote finds it GONE during editing.
		assertEquals(View.VISIBLE, a.layoutCoral.getVisibility());
	}

	@Test
	public void addsANoteAndRefusesBlankText() {
		BubbleEditActivity a = open();
		SingleBubbleLayout added = add(a, " 买牛奶 ");
		// A new note takes id 4, the next after the seeds, and its text is stored trimmed.
		assertEquals(4, added.getID());
		assertEquals("买牛奶", dao.find(4).getContent());
		assertEquals("", dao.find(4).getTimeStart());
		assertEquals("成功添加", ShadowToast.getTextOfLatestToast());
		assertEquals(4, a.layoutTableBubble.getChildCount());
		assertEquals(SingleBubbleLayout.VIEW_BUBBLE, added.getDisplayState());

		a.btn_add.performClick();
		SingleBubbleLayout blank = bubble(a, 4);
		blank.mbev.textEditor.setText("   ");
		View submit = blank.mbev.findViewWithTag("btnsubmit");
		// The submit image is not clickable for blank text, yet performClick still runs its
		// listener. The rejection toast and the unchanged count of four show that the listener
		// also refuses the text.
		assertFalse(submit.isClickable());
		submit.performClick();
		assertEquals("气泡文字不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(4, dao.getScrollData().size());
		assertEquals(4, a.layoutTableBubble.getChildCount());
	}

	@Test
	public void editsANote() {
		BubbleEditActivity a = open();
		SingleBubbleLayout b = bubble(a, 1);
		// Tapping the bubble view switches it to its editor and hides layoutCoral.
		b.mbv.performClick();
		assertEquals(SingleBubbleLayout.VIEW_EDIT, b.getDisplayState());
		assertEquals(View.GONE, a.layoutCoral.getVisibility());
		submit(b, "改好了");
		assertEquals("改好了", dao.find(2).getContent());
		assertEquals("改好了", shown(b));
		assertEquals(SingleBubbleLayout.VIEW_BUBBLE, b.getDisplayState());
		assertEquals("成功更新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesASavedNoteOnASecondTapWithinTwoSeconds() {
		BubbleEditActivity a = open();
		// An alarm for note 2 is scheduled first so that the delete can be seen to cancel it.
		BubbleEditActivity.setSystemNotification(2, "2999-01-01 08:00", "点我可以编辑", a);
		SingleBubbleLayout b = bubble(a, 1);
		b.mbv.performClick();
		View delete = b.mbev.findViewWithTag("btndelete");
		// The first tap only arms deletion for 2 s. The tap after 2100 ms finds it expired and
		// only arms it again; the third tap, inside the window, deletes the note.
		delete.performClick();
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		delete.performClick();
		assertEquals("a tap after 2 s only arms again", 3, dao.getScrollData().size());
		delete.performClick();
		assertNull(dao.find(2));
		assertEquals(2, a.layoutTableBubble.getChildCount());
		assertEquals("成功删除", ShadowToast.getTextOfLatestToast());
		assertTrue(alarms(app).isEmpty());
	}

	@Test
	public void deletesAnUnsavedNoteOnTheFirstTap() {
		BubbleEditActivity a = open();
		a.btn_add.performClick();
		// A bubble that was never saved goes away on the first tap, with no change to the store.
		bubble(a, 3).mbev.findViewWithTag("btndelete").performClick();
		assertEquals(3, a.layoutTableBubble.getChildCount());
		assertEquals(3, dao.getScrollData().size());
	}

	@Test
	public void splitsANoteOnSpacesWhenAutoSeperateIsOn() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_seperate", true).commit();
		BubbleEditActivity a = open();
		// Splitting on spaces skips the empty piece between the two spaces, so "a  b c" becomes
		// three notes appended in order, each with its own bubble.
		add(a, "a  b c");
		assertEquals(List.of("轻触屏幕下方按钮可以开始记事", "点我可以编辑", "设置壁纸后我就能显示了", "a", "b", "c"), contents(dao));
		assertEquals(6, a.layoutTableBubble.getChildCount());
		assertEquals("c", shown(bubble(a, 5)));

		// Submitting split text for saved note 2 replaces it with new notes, so note 2 is deleted
		// and its scheduled alarm is cancelled.
		BubbleEditActivity.setSystemNotification(2, "2999-01-01 08:00", "点我可以编辑", a);
		SingleBubbleLayout saved = bubble(a, 1);
		saved.mbv.performClick();
		submit(saved, "d e");
		assertNull(dao.find(2));
		assertTrue("the replaced note's alarm goes with it", alarms(app).isEmpty());
	}

	@Test
	public void keepsOneNoteWithItsReminderWhenSplittingIsOn() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_seperate", true).commit();
		BubbleEditActivity a = open();
		a.btn_add.performClick();
		SingleBubbleLayout b = bubble(a, 3);
		// With a reminder set, the text is kept whole as one note, id 4, holding the picked time
		// and one alarm.
		pickTime(a, b, true, 1);
		submit(b, "a b");
		assertEquals("a b", dao.find(4).getContent());
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1 + "-03-05 09:07", dao.find(4).getTimeStart());
		assertEquals(1, alarms(app).size());
		assertEquals(4, dao.getScrollData().size());
	}

	@Test
	public void opensANewEditorAtStartWhenAutoNewIsOn() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_new", true).commit();
		BubbleEditActivity a = open();
		// auto_new adds an empty editor after the three seeds at start, one not yet stored (id
		// -1).
		assertEquals(4, a.layoutTableBubble.getChildCount());
		SingleBubbleLayout b = bubble(a, 3);
		assertEquals(SingleBubbleLayout.VIEW_EDIT, b.getDisplayState());
		assertEquals(-1, b.getID());
		assertEquals("", b.mbev.textEditor.getText().toString());
	}

	@Test
	public void backClosesTheEditorThenFinishes() {
		BubbleEditActivity a = open();
		bubble(a, 0).mbv.performClick();
		// The first back press only closes the open editor; the second one finishes the activity.
		a.onBackPressed();
		assertEquals(SingleBubbleLayout.VIEW_BUBBLE, bubble(a, 0).getDisplayState());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void setsAndClearsAReminder() {
		BubbleEditActivity a = open();
		SingleBubbleLayout b = bubble(a, 0);
		b.mbv.performClick();
		pickTime(a, b, true, 1);
		submit(b, "轻触屏幕下方按钮可以开始记事");
		String when = Calendar.getInstance().get(Calendar.YEAR) + 1 + "-03-05 09:07";
		assertEquals(when, dao.find(1).getTimeStart());
		ScheduledAlarm alarm = alarms(app).get(0);
		// The alarm is RTC_WAKEUP at the picked wall-clock time, with a PendingIntent that
		// broadcasts to AlarmReceiver carrying the note's id.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(TimePickerForBev.str2Date(when).getTime(), alarm.triggerAtTime);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals(1, fired.getIntExtra(AlarmReceiver.EXTRA_ID, -1));

		b.mbv.performClick();
		// Unticking the checkbox and submitting clears the stored time and cancels the alarm.
		pickTime(a, b, false, 1);
		submit(b, "轻触屏幕下方按钮可以开始记事");
		assertEquals("", dao.find(1).getTimeStart());
		assertTrue(alarms(app).isEmpty());
	}

	@Test
	public void aReminderStaysWithTheBubbleItWasSetFor() {
		BubbleEditActivity a = open();
		a.btn_add.performClick();
		SingleBubbleLayout first = bubble(a, 3);
		pickTime(a, first, true, 1);
		submit(first, "开会");
		String when = Calendar.getInstance().get(Calendar.YEAR) + 1 + "-03-05 09:07";
		// The next added note, id 5, must not inherit the reminder picked for the first.
		add(a, "买菜");
		assertEquals("", dao.find(5).getTimeStart());
		assertEquals(1, alarms(app).size());

		first.mbv.performClick();
		first.mbev.findViewWithTag("btntimesetting").performClick();
		// Reopening the clock passes the stored time in the "Period" extra. Submitting without a
		// new pick keeps that time, and the bubble redraws with its timerBubble badge.
		assertEquals(when, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("Period"));
		submit(first, "开会改");
		assertEquals(when, dao.find(4).getTimeStart());
		assertNotNull("the redrawn bubble keeps its timer badge", first.mbv.timerBubble);
	}

	@Test
	public void refusesAPastReminderTime() {
		BubbleEditActivity a = open();
		SingleBubbleLayout b = bubble(a, 0);
		b.mbv.performClick();
		// The picker refuses a year back, so the editor has no time to store.
		pickTime(a, b, true, -1);
		submit(b, "轻触屏幕下方按钮可以开始记事");
		assertEquals("", dao.find(1).getTimeStart());
		assertTrue(alarms(app).isEmpty());
	}

	@Test
	public void aPickerAnswerForAnotherBubbleLeavesThisOnesTime() {
		BubbleEditActivity a = open();
		SingleBubbleLayout first = bubble(a, 0);
		first.mbv.performClick();
		pickTime(a, first, true, 1);
		SingleBubbleLayout second = bubble(a, 1);
		// The picker answered for the first bubble, which is left unsubmitted. Submitting the
		// second bubble must not take that time, and no alarm is set at all.
		second.mbv.performClick();
		submit(second, "换了字");
		assertEquals("", dao.find(2).getTimeStart());
		assertTrue(alarms(app).isEmpty());
	}
}
