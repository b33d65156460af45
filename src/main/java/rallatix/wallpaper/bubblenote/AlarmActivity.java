/*
 * Shows a full-screen alarm for one note. It starts a looping ring sound, wakes the screen and
 * draws the note text inside a bubble centered in a 200 dp square. The note's id and text arrive
 * as intent extras from AlarmReceiver, and the snooze length in minutes comes from the
 * "auto_alarm" preference. Four tagged buttons act on the note through BubbleDao: snooze it, clear
 * its start time, delete it, or open TimePickerforAlarm. Playback pauses with the activity and
 * stops after 30 seconds or on destroy.
 */
package rallatix.wallpaper.bubblenote;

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

public class AlarmActivity extends Activity {

	RelativeLayout layoutMain;
	String extraContent;
	/**
	 * Id of the note that rang; it is -1 when the intent has no id extra.
	 */
	int extraId;
	SharedPreferences pref;
	int intervalTime;


	int bubbleSize = 0;
	/**
	 * All three draw steps share this Paint, and each one sets the color and text attributes it
	 * needs before drawing.
	 */
	Paint p1 = new Paint();

	Bitmap imageBubble;
	Bitmap newBubble;

	/**
	 * These fields give the top-left of the bubble inside layoutMain. contentWrapperR is used as a
	 * diameter: the disk has radius contentWrapperR / 2 and the bitmap is scaled to
	 * contentWrapperR.
	 */
	double contentWrapperX;
	double contentWrapperY; // draw bubble at where
	double contentWrapperR; // bubble size

	View alarmBack;
	View alarmDelete;
	View quickDelay;
	View alarmTimesetting;

	double buttonR;
	double ratioR = 4; //the ratio between contentWrapperR and buttonR
	BubbleDao bubble;

	MediaPlayer alarmMusic = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Both calls run before setContentView, so the window flags from screenOn are set before
		// content is attached.
		PlaySound(this);
		screenOn(this);

		bubble = new BubbleDao(getBaseContext());

		extraContent = getIntent().getStringExtra(AlarmReceiver.EXTRA_TEXT);
		extraId = getIntent().getIntExtra(AlarmReceiver.EXTRA_ID, -1);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		String intervalStr  = pref.getString("auto_alarm", "5");

		// A non-numeric preference value throws NumberFormatException here and the activity does
		// not start; the default "5" snoozes for five minutes.
		intervalTime = Integer.parseInt(intervalStr);

		layoutMain = (RelativeLayout) getLayoutInflater().inflate(R.layout.bubble_alarm, null);
		RelativeLayout layoutWrapper = new RelativeLayout(this);

		layoutMain.setBackgroundColor(Color.argb(80, 12, 24, 100));

		//bubble size in dp
		bubbleSize = TextFlow.dip2px(getResources(), 200);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bubbleSize, bubbleSize);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		imageBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_little);

		layoutMain.setLayoutParams(params);


		layoutWrapper.addView(layoutMain, params);

		this.setContentView(layoutWrapper);

		// This has to follow the setting of bubbleSize and the inflation of layoutMain, since it
		// sizes from the first and finds the buttons in the second.
		initParameter();

		// The bubble is repainted on every draw: the translucent white disk first, then the
		// centered text, then the bubble bitmap on top.
		layoutMain.setBackgroundDrawable(new Drawable() {

			@Override
			public void setColorFilter(ColorFilter arg0) {
			}

			@Override
			public void setAlpha(int arg0) {
			}

			@Override
			public int getOpacity() {
				return 0;
			}

			@Override
			public void draw(Canvas canvas) {
				drawMap(canvas, p1, getResources());
			}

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

	/**
	 * Example: bubbleSize 400 gives contentWrapperR = 4·400/(1.414·6.414)·2 ≈ 352.8, buttonR ≈
	 * 88.2 and contentWrapperX = contentWrapperY ≈ 23.6, so the bubble is centered and each button
	 * is 88 px square.
	 */
	void initParameter() {
		// scale of the main bubble in which the content is drawn
		contentWrapperR = ratioR * bubbleSize / (1.414 * (2.414 + ratioR)) * 2;

		buttonR = contentWrapperR / ratioR;

		contentWrapperX = (bubbleSize - contentWrapperR) / 2; // bubble top left
		contentWrapperY = contentWrapperX;


		newBubble = Bitmap.createScaledBitmap(imageBubble, (int)contentWrapperR, (int)contentWrapperR, true);

		// The bubble_alarm layout must hold views with these four tags; a missing one is null and
		// resetSize then throws NullPointerException.
		quickDelay = layoutMain.findViewWithTag("btnquickdelay");
		alarmBack = layoutMain.findViewWithTag("btnback");
		alarmDelete = layoutMain.findViewWithTag("btndelete");
		alarmTimesetting = layoutMain.findViewWithTag("btntimesetting");


		resetSize(quickDelay, (int)buttonR, (int)buttonR);
		resetSize(alarmBack, (int)buttonR, (int)buttonR);
		resetSize(alarmDelete, (int)buttonR, (int)buttonR);
		resetSize(alarmTimesetting, (int)buttonR, (int)buttonR);

		quickDelay.setClickable(true);
		quickDelay.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {

				Calendar cal = Calendar.getInstance();
				// Calendar carries minutes into hours and days, so 23:58 plus 5 formats as 00:03
				// on the next date.
				cal.add(Calendar.MINUTE, intervalTime);
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String strNewTime = sdf.format(cal.getTime());

				Bubble newBubble = bubble.find(extraId);
				// A note deleted since the alarm was set has nothing left to snooze.
				if (newBubble == null) {
					finish();
					return;
				}
				newBubble.setTimeStart(strNewTime);
				bubble.update(newBubble);

				BubbleEditActivity.setSystemNotification(extraId, strNewTime, extraContent, AlarmActivity.this);
				Toast.makeText(AlarmActivity.this, (intervalTime + "分钟后再提醒"), Toast.LENGTH_SHORT).show();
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
				// This keeps the note but clears its start time, leaving it like the seeded notes,
				// whose timeStart is also empty.
				newBubble.setTimeStart("");
				bubble.update(newBubble);
				finish();
			}
		});

		alarmDelete.setClickable(true);
		alarmDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bubble.delete(extraId);
				System.out.println("delete success!");
				finish();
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
				// Only RESULT_CODE_OK closes this screen; any other result leaves the alarm shown.
				startActivityForResult(datePicking, TimePickerforAlarm.REQUEST_CODE);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode is not checked; the time picker is the only activity started for a result
		// here.
		if(TimePickerforAlarm.RESULT_CODE_OK == resultCode) {
			finish();
		}
	}

	private void drawMultilineText(Canvas c, Paint p1, Resources r) {

		int TEXT_FONT_SIZE = r.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		p1.setTextSize(TEXT_FONT_SIZE);
		p1.setColor(Color.argb(200, 0, 40, 80));
		p1.setStrokeWidth(4);
		p1.setAntiAlias(true);
		p1.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

		PerfectScheme ps = new PerfectScheme(extraContent, TEXT_FONT_SIZE, p1);

		int textHeigth = (int) ps.getHeight();

		Vector<String> strRow = ps.getRows();

		for(int i = 0; i < strRow.size(); ++i) {
			p1.setColor(Color.rgb(12, 24, 80));
			float lineWidth = p1.measureText(strRow.get(i).trim());
			// Each trimmed row is centered horizontally. The block starts (contentWrapperR -
			// textHeigth) / 2 below the bubble top, and row i has its baseline (i + 1) font sizes
			// below that.
			c.drawText(strRow.get(i).trim(), (float)(((contentWrapperX + (contentWrapperR - lineWidth) / 2))), (float) (contentWrapperY + (contentWrapperR - textHeigth) / 2) + (i + 1) * TEXT_FONT_SIZE, p1);
		}
	}

	private void drawTextFrameBKG(Canvas c, Paint p1) {

		p1.setColor(Color.argb(100, 0xff, 0xff, 0xff));
		c.drawCircle((float)(contentWrapperX + contentWrapperR / 2), (float)(contentWrapperY + contentWrapperR / 2), (float) contentWrapperR / 2, p1);
	}

	private void drawTextFrame(Canvas c, Paint p1, Resources r, String text) {
		// It is drawn last, so the bubble image covers the disk and the text.
		c.drawBitmap(newBubble, (float)(contentWrapperX), (float)(contentWrapperY), p1);
	}

	private static final int RING_MUSIC_DURATION = 30000;

	/**
	 * Rings only when the ring stream volume is non-zero. Playback loops until the timer, pause or
	 * destroy stops it. A failed setup is printed, its player released, and the alarm stays silent.
	 */
	public void PlaySound(Context context) {
		final Uri soundUri = Uri.parse("android.resource://rallatix.wallpaper.bubblenote/" + R.raw.bubblesound); 
		try {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (am.getStreamVolume(AudioManager.STREAM_RING) != 0)
			{
				alarmMusic = new MediaPlayer();
				alarmMusic.setDataSource(context,soundUri);
				alarmMusic.setAudioStreamType(AudioManager.STREAM_RING);
				alarmMusic.setLooping(true);
				alarmMusic.prepare();
				alarmMusic.start();
			}
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			alarmMusic.release();
			alarmMusic = null;
		}
		// The timer is posted whether or not playback started; once alarmMusic is null after a
		// failed setup or onDestroy, the runnable does nothing.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// When the given duration is elapsed, stop the media player.
				if (alarmMusic != null) {
					alarmMusic.stop();
					alarmMusic.release();
					alarmMusic = null;
				}
			}
		}, RING_MUSIC_DURATION);
	} 


	@Override
	protected void onPause() {
		super.onPause();
		if (alarmMusic != null) {
			// Pausing keeps the player prepared so onResume can restart it; after the timer or
			// onDestroy releases it, the field is null and neither call runs.
			alarmMusic.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (alarmMusic != null) {
			alarmMusic.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (alarmMusic != null) {
			alarmMusic.release();
			alarmMusic = null;
		}
	}
	/**
	 * ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and the lock is released at once. The
	 * window flags below then keep the screen on and show the activity over the lock screen.
	 */
	public void screenOn(Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"bright");
		wl.acquire();
		wl.release();

		//Keyguard manager
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); 
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 

	}

}
