/*
 * Shows a note's alarm on screen, awake and above the lock screen, with looping ring-stream sound
 * for at most 30 seconds. The note id and text arrive as extras set by AlarmReceiver. The activity
 * draws a translucent circle, the note text and a bubble image inside a square view. Four tagged
 * buttons act on the stored note. One snoozes it by the "auto_alarm" minutes, one clears its start
 * time, one deletes it, and one opens TimePickerforAlarm. onCreate must build the layout before
 * initParameter, because that method scales the bubble image and finds the buttons.
 */
package cn.talrerex.qipao.apks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import rallatix.wallpaper.bubblenote.Bubble;

public class AlarmActivity extends Activity {

	int bubbleSize = 0;
	Paint p1 = new Paint();
	double ratioR = 4;
	RelativeLayout layoutMain;

	MediaPlayer alarmMusic = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sound and screen wake-up start before the layout is built.
		PlaySound(this);
		screenOn(this);

		bubble = new BubbleDao(getBaseContext());
		extraContent = getIntent()
				.getStringExtra(AlarmReceiver.EXTRA_TEXT);
		// A missing id extra reads as -1.
		extraId = getIntent().getIntExtra(AlarmReceiver.EXTRA_ID, -1);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so a non-numeric value makes parseInt throw; the
		// default "5" gives five minutes.
		String intervalStr = pref.getString("auto_alarm", "5");
		intervalTime = Integer.parseInt(intervalStr);

		layoutMain = (RelativeLayout) this.getLayoutInflater().inflate(
				R.layout.bubble_alarm, null);
		RelativeLayout layoutWrapper = new RelativeLayout(this);
		layoutMain.setBackgroundColor(Color.argb(80, 12, 24, 100));
		// Side of the square bubble view, from 200 passed through TextFlow.dip2px; initParameter
		// derives every drawing size from it.
		bubbleSize = TextFlow.dip2px(getResources(), 200);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bubbleSize, bubbleSize);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		imageBubble = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_little);
		layoutMain.setLayoutParams(lp);

		layoutWrapper.addView(layoutMain, lp);
		setContentView(layoutWrapper);

		// Must follow the inflate and decode above: it scales imageBubble and looks up buttons
		// inside layoutMain, and the drawable below reads the sizes it sets.
		initParameter();

		// Draws three layers in order, each pass: the translucent circle, the text rows, then the
		// bubble bitmap over both.
		layoutMain.setBackgroundDrawable(new Drawable() {

			@Override
			public void draw(Canvas c) {
				drawMap(c, p1, getResources());
			}

			public void drawMap(Canvas c, Paint p1, Resources r) {

				drawTextFrameBKG(c, p1);
				drawMultilineText(c, p1, r);
				drawTextFrame(c, p1, r, extraContent);
			}

			@Override
			public int getOpacity() {
				return 0;
			}

			@Override
			public void setAlpha(int alpha) {

			}

			@Override
			public void setColorFilter(ColorFilter cf) {

			}
		});

	}

	void resetSize(View v, int w, int h) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = w;
		lp.height = h;
		v.setLayoutParams(lp);
	}

	BubbleDao bubble;

	View quickDelay, alarmBack, alarmDelete, alarmTimesetting;
	double contentWrapperR, buttonR, contentWrapperX, contentWrapperY;
	Bitmap newBubble;
	Bitmap imageBubble;

	void initParameter() {
		// With ratioR 4 and bubbleSize 600: 600*4/(1.414*6.414)*2 ≈ 529.3, buttonR ≈ 132.3, and
		// the content square sits about 35.3 px in from each edge; the int casts later give 529
		// and 132.
		contentWrapperR = bubbleSize * ratioR / (1.414 * (2.414 + ratioR)) * 2;
		buttonR = contentWrapperR / ratioR;
		contentWrapperX = (bubbleSize - contentWrapperR) / 2;
		contentWrapperY = contentWrapperX;

		newBubble = Bitmap.createScaledBitmap(imageBubble,
				(int) contentWrapperR, (int) contentWrapperR, true);

		// The layout must carry these four tags; a missing one leaves null and resetSize then
		// throws.
		quickDelay = layoutMain.findViewWithTag("btnquickdelay");
		alarmBack = layoutMain.findViewWithTag("btnback");
		alarmDelete = layoutMain.findViewWithTag("btndelete");
		alarmTimesetting = layoutMain.findViewWithTag("btntimesetting");
		resetSize(quickDelay, (int) buttonR, (int) buttonR);
		resetSize(alarmBack, (int) buttonR, (int) buttonR);
		resetSize(alarmDelete, (int) buttonR, (int) buttonR);
		resetSize(alarmTimesetting, (int) buttonR, (int) buttonR);

		quickDelay.setClickable(true);
		quickDelay.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// Calendar carries over hours and days, so 23:58 plus 5 minutes formats as 00:03
				// on the next date.
				cal.add(Calendar.MINUTE, intervalTime);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				String strNewTime = sdf.format(cal.getTime());
				Bubble newBubble = bubble.find(extraId);
				// A note deleted since the alarm was set has nothing left to snooze.
				if (newBubble == null) {
					finish();
					return;
				}
				// The new time is saved before the system notification is scheduled for the same
				// string.
				newBubble.setTimeStart(strNewTime);
				bubble.update(newBubble);
				BubbleEditActivity.setSystemNotification(extraId,
						strNewTime, extraContent, AlarmActivity.this);
				Toast.makeText(AlarmActivity.this, intervalTime + "分钟后再提醒",
						Toast.LENGTH_SHORT).show();

				finish();
			}
		});
		alarmBack.setClickable(true);
		alarmBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bubble newBubble = bubble.find(extraId);
				if (newBubble == null) {
					finish();
					return;
				}
				// An empty start time clears the note's alarm time while keeping the note.
				newBubble.setTimeStart("");
				bubble.update(newBubble);

				finish();
			}
		});
		alarmDelete.setClickable(true);
		alarmDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Unlike the other buttons this does not look the note up first.
				bubble.delete(extraId);
				System.out.println("delete success!");

				finish();
			}
		});
		alarmTimesetting.setClickable(true);
		alarmTimesetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent datePicking = new Intent(getBaseContext(),
						TimePickerforAlarm.class);
				Bundle data = new Bundle();
				data.putString("CONTENT", extraContent);
				data.putInt("ID", extraId);

				datePicking.putExtras(data);

				// The picker's answer comes back through onActivityResult.
				startActivityForResult(datePicking, TimePickerforAlarm.REQUEST_CODE);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_CODE_OK from the time picker also closes the alarm. Other results return to it.
		if (TimePickerforAlarm.RESULT_CODE_OK == resultCode) {
			finish();
		}
	}

	private void drawMultilineText(Canvas c, Paint p1, Resources r) {

		// The font size reuses the activity_horizontal_margin dimension in pixels.
		int TEXT_FONT_SIZE = r
				.getDimensionPixelSize(R.dimen.activity_horizontal_margin);

		p1.setTextSize(TEXT_FONT_SIZE);
		p1.setColor(Color.argb(200, 0, 40, 80));
		p1.setStrokeWidth(4);
		p1.setAntiAlias(true);
		p1.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

		// PerfectScheme supplies the text rows and their total height for this paint and size.
		PerfectScheme ps = new PerfectScheme(extraContent, TEXT_FONT_SIZE,
				p1);

		int textHeigth = (int) ps.getHeight();

		Vector<String> strRow = ps.getRows();
		for (int i = 0; i < strRow.size(); i++) {
			p1.setColor(Color.rgb(12, 24, 80));
			float lineWidth = p1.measureText(strRow.get(i).trim());
			// Each trimmed row is centred across the content square, and the block of rows is
			// centred vertically with row i's baseline at (i+1) font sizes below the block top;
			// e.g. top 35, side 529, height 60, size 30 puts the first baseline at 35+234.5+30 =
			// 299.5.
			c.drawText(strRow.get(i).trim(), (float) ((contentWrapperX)
					+ (contentWrapperR - lineWidth) / 2.0),
					(float) (contentWrapperY + (contentWrapperR - textHeigth)
							/ 2.0) + (i + 1) * TEXT_FONT_SIZE, p1);
		}
	}

	private void drawTextFrameBKG(Canvas c, Paint p1) {
		p1.setColor(Color.argb(100, 255, 255, 255));
		// The circle fills the content square: centre at its middle, radius half its side.
		c.drawCircle((float) (contentWrapperX + contentWrapperR / 2.0),
				(float) (contentWrapperY + contentWrapperR / 2.0),
				(float) contentWrapperR / 2, p1);

	}

	private void drawTextFrame(Canvas c, Paint p1, Resources r, String text) {
		c.drawBitmap(newBubble, (float) contentWrapperX,
				(float) contentWrapperY, p1);
	}

	SharedPreferences pref;
	/**
	 * Snooze interval in minutes, read from preferences in onCreate.
	 */
	int intervalTime;
	String extraContent;
	int extraId;

	public void PlaySound(Context context) {

		// Builds the resource URI from the package name and the raw sound's id.
		Uri soundUri = Uri.parse("android.resource://"
				+ "cn.talrerex.qipao.apks" + "/" + R.raw.bubblesound);

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		try {
			// With the ring volume at zero no player is created and alarmMusic stays null.
			if (am.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				alarmMusic = new MediaPlayer();
				alarmMusic.setDataSource(context, soundUri);
				alarmMusic.setAudioStreamType(AudioManager.STREAM_RING);
				alarmMusic.setLooping(true);
				alarmMusic.prepare();
				alarmMusic.start();

			}
		} catch (IllegalStateException | IOException e) {
			// A player that failed to load is released, so resuming never starts it.
			e.printStackTrace();
			alarmMusic.release();
			alarmMusic = null;
		}

		// stop the alarm sound after 30 seconds
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (alarmMusic != null) {
					alarmMusic.stop();
					alarmMusic.release();
					alarmMusic = null;
				}
			}
		}, 30000);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses with the activity; onResume starts it again while it still exists.
		if (alarmMusic != null)
			alarmMusic.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (alarmMusic != null)
			alarmMusic.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (alarmMusic != null) {
			alarmMusic.release();
			alarmMusic = null;
		}
	}

	public void screenOn(Context context) {

		final PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// Acquiring with ACQUIRE_CAUSES_WAKEUP wakes the screen at once, so the lock is released
		// straight away; the window flags then keep the screen on while the activity shows.
		final PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK
						+ PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		wl.acquire();
		wl.release();

		Window win = getWindow();

		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 唤醒屏幕,在锁屏的情况下仍可显示

	}
}
