/*
 * Full-screen alarm for one note. Given the note's text and id, it wakes and unlocks the screen,
 * loops a sound on the ring stream for at most 30 seconds, and draws the text centred inside a
 * bubble image. Four buttons, found by tag, act on the stored note through BubbleDao: snooze it by
 * the configured minutes, clear its start time, delete it, or open TimePickerforAlarm to choose a
 * new time. Snooze, clear and delete end the activity at once; the picker ends it only when it
 * returns RESULT_CODE_OK. The player field is shared by PlaySound, the lifecycle methods and a
 * delayed stop.
 */
package cn.bravatia.qipao.apksls;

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
import rallatix.wallpaper.bubblenote.TimePickerforAlarm;

public class AlarmActivity extends Activity {
	/**
	 * Side of the square bubble area in pixels; it is set in onCreate before initParameter derives
	 * the other sizes from it.
	 */
	int bubbleSize = 0;
	String extraContent;
	/**
	 * Shared by the drawing helpers, and each helper sets the colour it needs before it draws.
	 */
	Paint p1 = new Paint();

	SharedPreferences pref;
	/**
	 * Snooze length in minutes, parsed from the auto_alarm preference.
	 */
	int intervalTime;
	/**
	 * Database id of the note; it is -1 when the starting intent carries none.
	 */
	int extraId;
	BubbleDao bubble;

	// 用于设置大小等
	double ratioR = 4;

	RelativeLayout layoutMain;
	/**
	 * Side of the square content area inside the bubble, in pixels; contentWrapperX and
	 * contentWrapperY are its top-left corner within layoutMain, and buttonR is the side of each
	 * button.
	 */
	double contentWrapperR;
	double buttonR;
	double contentWrapperX;
	double contentWrapperY;

	Bitmap imageBubble;
	Bitmap newBubble;

	/**
	 * Null when no sound was started or once the player has been released, so every user checks
	 * for null first.
	 */
	MediaPlayer alarmMusic = null;

	View quickDelay;
	View alarmBack;
	View alarmDelete;
	View alarmTimesetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sound and screen wake-up start before the layout is built.
		PlaySound(this);

		screenOn(this);

		bubble = new BubbleDao(getBaseContext());
		Intent extraIntent = getIntent();
		extraContent = extraIntent
				.getStringExtra(AlarmReceiver.EXTRA_TEXT);
		extraId = extraIntent.getIntExtra(AlarmReceiver.EXTRA_ID, -1);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A non-numeric preference value makes parseInt throw here; with no stored value the
		// snooze is 5 minutes.
		String intervalStr = pref.getString("auto_alarm", "5");
		intervalTime = Integer.parseInt(intervalStr);

		layoutMain = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.bubble_alarm, null);
		RelativeLayout layoutWrapper = new RelativeLayout(this);
		layoutMain.setBackgroundColor(Color.argb(80, 12, 24, 100));

		bubbleSize = TextFlow.dip2px(getResources(), 200);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bubbleSize, bubbleSize);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		imageBubble = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_little);
		layoutMain.setLayoutParams(params);

		layoutWrapper.addView(layoutMain, params);

		setContentView(layoutWrapper);
		// Must come after bubbleSize and imageBubble are set and layoutMain is inflated, because
		// it scales that bitmap and looks up the buttons inside layoutMain by tag.
		initParameter();

		// The bubble is painted as the background of layoutMain, so it fills the bubbleSize square
		// behind the buttons.
		layoutMain.setBackgroundDrawable(new Drawable() {
			@Override
			public int getOpacity() {
				return 0;
			}

			@Override
			public void draw(Canvas canvas) {
				drawMap(canvas, p1, getResources());
			}

			@Override
			public void setColorFilter(ColorFilter cf) {
			}

			@Override
			public void setAlpha(int alpha) {
			}

			// Later draws cover earlier ones: first the translucent circle, then the text, then
			// the bubble bitmap over both.
			public void drawMap(Canvas c, Paint p1, Resources r) {
				drawTextFrameBKG(c, p1);

				drawMultilineText(c, p1, r);

				drawTextFrame(c, p1, r, extraContent);
			}

		});

	}

	void resetSize(View v, int width, int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		lp.height = height;
		v.setLayoutParams(lp);
	}

	void initParameter() {
		// With ratioR 4 and a bubbleSize of 400: 4 × 400 = 1600, 1.414 × 6.414 ≈ 9.069, 1600 /
		// 9.069 ≈ 176.4, doubled ≈ 352.8. That gives buttonR ≈ 88.2 and a corner offset of (400 −
		// 352.8) / 2 ≈ 23.6.
		contentWrapperR = ratioR * bubbleSize / (1.414 * (2.414 + ratioR))
				* 2; // 内部矩形的边长

		buttonR = contentWrapperR / (ratioR);

		contentWrapperX = (bubbleSize - contentWrapperR) / 2;
		contentWrapperY = contentWrapperX;
		newBubble = Bitmap.createScaledBitmap(imageBubble, (int) contentWrapperR,
				(int) contentWrapperR, true);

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
				// 按设置中的间隔推迟提醒
				cal.add(Calendar.MINUTE, intervalTime);

				// The new start time is stored at minute precision; a press at 14:58 with an
				// interval of 5 stores 15:03, and Calendar carries the date forward past midnight.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String strNewTime = sdf.format(cal.getTime());
				Bubble newBubble = AlarmActivity.this.bubble.find(extraId);
				// A note deleted since the alarm was set has nothing left to snooze.
				if (newBubble == null) {
					AlarmActivity.this.finish();
					return;
				}
				newBubble.setTimeStart(strNewTime);
				// The database is updated before the notification is rescheduled, and both get the
				// same time string.
				AlarmActivity.this.bubble.update(newBubble);

				BubbleEditActivity.setSystemNotification(extraId, strNewTime, extraContent,
						AlarmActivity.this);
				Toast.makeText(AlarmActivity.this, intervalTime + "分钟后再提醒", Toast.LENGTH_SHORT)
						.show();
				AlarmActivity.this.finish();
			}
		});

		alarmBack.setClickable(true);
		alarmBack.setOnClickListener(new View.OnClickListener() { // 把时间再度归零！
					@Override
					public void onClick(View v) {
						Bubble newBubble = AlarmActivity.this.bubble.find(extraId);
						if (newBubble == null) {
							AlarmActivity.this.finish();
							return;
						}
						newBubble.setTimeStart(""); // 完成闹钟提醒，那么关于闹钟时间的输出也要清零，否则启动日期过了还是会执行闹钟
						AlarmActivity.this.bubble.update(newBubble);
						AlarmActivity.this.finish();
					}
				});
		alarmDelete.setClickable(true);
		alarmDelete.setOnClickListener(new View.OnClickListener() { // 删掉Bubble！
					@Override
					public void onClick(View v) {
						// Deleting an id that has no row changes nothing, so no null check is
						// needed here.
						AlarmActivity.this.bubble.delete(extraId);
						System.out.println("delete success!");
						AlarmActivity.this.finish();
					}
				});
		alarmTimesetting.setClickable(true);
		alarmTimesetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent datePicking = new Intent(getBaseContext(), TimePickerforAlarm.class);
				Bundle bundle = new Bundle();
				bundle.putString("CONTENT", extraContent);
				bundle.putInt("ID", extraId);
				datePicking.putExtras(bundle);
				startActivityForResult(datePicking, TimePickerforAlarm.REQUEST_CODE);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CODE_OK from the time picker also closes the alarm. Any other result keeps it
		// open.
		if (TimePickerforAlarm.RESULT_CODE_OK == resultCode) {
			finish();
		}
	}

	private void drawMultilineText(Canvas c, Paint p1, Resources r) {
		// The text size is taken from a dimension resource, so it follows that resource's value on
		// each screen.
		int TEXT_FONT_SIZE = r.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		p1.setTextSize(TEXT_FONT_SIZE);
		p1.setColor(Color.argb(200, 0, 40, 80)); // 像素点填充颜色
		p1.setStrokeWidth(4f);
		p1.setAntiAlias(true);
		p1.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

		// PerfectScheme supplies the rows to draw and the height of the whole text block, which is
		// used to centre it vertically.
		PerfectScheme ps = new PerfectScheme(extraContent, TEXT_FONT_SIZE, p1);
		int textHeigth = (int) ps.getHeight();

		Vector<String> strRow = ps.getRows();
		for (int i = 0; i < strRow.size(); i++) {
			p1.setColor(Color.rgb(12, 24, 80)); // 像素点填充颜色
			float lineWidth = p1.measureText(strRow.get(i).trim());
			// Each trimmed row is centred horizontally in the content square. The first baseline
			// starts half the spare height down, and each later row is one font size lower, so row
			// i sits at contentWrapperY + (contentWrapperR − height) / 2 + (i + 1) × size.
			c.drawText(strRow.get(i).trim(),
					(float) (contentWrapperX + (contentWrapperR - lineWidth) / 2),
					(float) (contentWrapperY + (contentWrapperR - textHeigth) / 2) + (i + 1)
							* TEXT_FONT_SIZE, p1);
		}
	}

	// 转移Drawable内容功能
	private void drawTextFrameBKG(Canvas c, Paint p1) {
		p1.setColor(Color.argb(100, 255, 255, 255));
		// A circle inscribed in the content square and centred on its midpoint.
		c.drawCircle((float) (contentWrapperX + contentWrapperR / 2), (float) (contentWrapperY + contentWrapperR / 2),
				(float) contentWrapperR / 2, p1);

	}

	private void drawTextFrame(Canvas c, Paint p1, Resources r, String text) {
		// The bitmap was pre-scaled to contentWrapperR, so drawn at the square's corner it covers
		// the same area as the circle and the text.
		c.drawBitmap(newBubble, (float) contentWrapperX, (float) contentWrapperY, p1);

	}

	public void PlaySound(Context context) {
		// The sound is addressed by a package resource URI built from its raw resource id.
		Uri soundUri = Uri.parse("android.resource://cn.bravatia.qipao.apksls/" + R.raw.bubblesound);

		try {
			AudioManager audioManager = (AudioManager) context
			        .getSystemService(Context.AUDIO_SERVICE);
			int audioState = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// With the ring volume at zero no player is created, and alarmMusic stays null.
			if (audioState != 0) {
				alarmMusic = new MediaPlayer();
				alarmMusic.setDataSource(context, soundUri);
				alarmMusic.setAudioStreamType(AudioManager.STREAM_RING);
				// Looping keeps the sound playing until the delayed stop below or until onDestroy.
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

		// delay 30 seconds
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
		if (alarmMusic != null) {
			// The player is paused rather than released, so onResume can continue it; after the
			// 30-second stop this does nothing.
			alarmMusic.pause();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (alarmMusic != null) {
			// This also runs right after onCreate, while the player is already playing.
			alarmMusic.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting the field to null stops the still-pending 30-second callback from touching the
		// released player.
		if (alarmMusic != null) {
			alarmMusic.release();
			alarmMusic = null;
		}
	}

	@SuppressWarnings("deprecation")
	public void screenOn(Context context) {
		// 点亮屏幕
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
		// released at once, and the window flags below keep the screen on while this activity is
		// shown.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		wl.acquire();
		wl.release();
		Window win = getWindow();
		// 解除锁屏并在锁屏上显示
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// 点亮并保持屏幕常亮
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

}
