/*
 * Runs a live wallpaper that paints a scaled background each frame, then lets TextFlowManager draw
 * note bubbles over it while showing is true. The service, its broadcast receiver and the engine
 * share the theme bitmaps, paint, font and flags as fields. Broadcasts re-read preferences (SHOW,
 * UPDATE) or hide bubbles (HIDDEN). The engine runs a Handler loop of one frame per 20 ms. The
 * loop starts when the surface is created, becomes visible or changes offset, and stops when the
 * surface is destroyed or hidden.
 */
package rallatix.wallpaper.bubblenote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class WallpaperDisplay extends WallpaperService {

	public static final String ACTION_SHOW_BUBBLE = "rallatix.wallpaper.action.SHOW";
	public static final String ACTION_HIDDEN_BUBBLE = "rallatix.wallpaper.action.HIDDEN";
	public static final String ACTION_UPDATE_BUBBLE = "rallatix.wallpaper.action.UPDATE";
	DisplayMetrics dm;
	private Bitmap background;
	private Bitmap backgroundImage;
	Bitmap imageBubble;
	Paint paint = new Paint();
	boolean moveAlpha = false;
	/**
	 * Static, so they hold the metrics from whichever engine was constructed last.
	 */
	static int screenWidth, screenHeight;
	Typeface face;
	TextFlowManager manager = null;

	@Override
	public Engine onCreateEngine() {
		IntentFilter filt = new IntentFilter();
		filt.addAction(ACTION_SHOW_BUBBLE);
		filt.addAction(ACTION_UPDATE_BUBBLE);
		filt.addAction(ACTION_HIDDEN_BUBBLE);
		registerReceiver(receiver, filt);

		return new MyEngine();
	}

	/** The receiver that onCreateEngine registered goes with the service. */
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	boolean showing = true;
	MyReceiver receiver = new MyReceiver(this);

	class MyReceiver extends BroadcastReceiver {

		WallpaperDisplay wd;

		public MyReceiver(WallpaperDisplay wd) {
			super();
			this.wd = wd;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_SHOW_BUBBLE.equals(intent.getAction())) {
				// SHOW reloads settings before making bubbles visible again.
				updateParams();
				showing = true;
			}
			if (ACTION_UPDATE_BUBBLE.equals(intent.getAction())) {
				updateParams();
			}
			if (ACTION_HIDDEN_BUBBLE.equals(intent.getAction())) {
				showing = false;
			}

		}

		private void updateParams() {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(WallpaperDisplay.this);
			String fontStr = pref.getString("font_size_set", "13");
			fontDpSize = Integer.parseInt(fontStr);
			String tf = pref.getString("font_typeface", "NOT_SET");
			if ("NOT_SET".equals(tf)) {
				face = Typeface.MONOSPACE;
			} else {
				// family name: file name without path, extension and style suffix
				tf = tf.split("\\/")[tf.split("\\/").length - 1].split("\\.")[0]
						.split("\\-")[0];
				System.out.println("tf: " + tf);
				face = Typeface.create(tf, Typeface.BOLD);
			}

			paint.setTextSize(TextFlow.dip2px(getResources(), fontDpSize));

			String theme = pref.getString("wallpaper_theme", "pic_sets_1");
			// Only these two theme values change the bitmaps; any other value leaves the previous
			// ones.
			if ("pic_sets_1".equals(theme)) {
				moveAlpha = false;
				background = BitmapFactory.decodeResource(getResources(),
						R.drawable.background);
				imageBubble = BitmapFactory.decodeResource(getResources(),
						R.drawable.bubble_little);
				// themeset records the applied theme so the background is rescaled only when the
				// theme actually changes.
				if (!"pic_sets_1".equals(themeset)) {
					themeset = "pic_sets_1";
					refreshRequired = true;
				}
			}
			if ("pic_sets_2".equals(theme)) {
				moveAlpha = true;
				background = BitmapFactory.decodeResource(getResources(),
						R.drawable.bkgsunset);
				imageBubble = BitmapFactory.decodeResource(getResources(),
						R.drawable.lightscar);
				if (!"pic_sets_2".equals(themeset)) {
					themeset = "pic_sets_2";
					refreshRequired = true;
				}
			}

			// Null until an engine has been constructed.
			if (manager != null) {
				manager.updateFromDB(getApplicationContext());
				manager.updateAllDisplayingBubble(getResources(), fontDpSize,
						face, imageBubble, moveAlpha);
			}

		}

	}

	int fontDpSize = 13;

	String themeset = "";
	/**
	 * Starts true so the first frame builds the scaled background.
	 */
	boolean refreshRequired = true;

	class MyEngine extends Engine {

		Handler mHandler = new Handler();

		private final Runnable drawTarget = new Runnable() {

			@Override
			public void run() {
				cyclingDraw();
			}
		};
		boolean inTimeredDrawing = false;

		/**
		 * Field initialisers run before the constructor body, so these hold the previous static
		 * size (zero for the first engine).
		 */
		int currentW = screenWidth;
		int currentH = screenHeight;

		public MyEngine() {
			super();

			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			background = BitmapFactory.decodeResource(getResources(),
					R.drawable.background);
			imageBubble = BitmapFactory.decodeResource(getResources(),
					R.drawable.bubble_little);
			dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);

			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;

			manager = new TextFlowManager(screenWidth, screenHeight, getBaseContext());
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(drawTarget);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

			invokeDraw();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			endDraw();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {

			if (visible) {
				invokeDraw();
			} else {
				endDraw();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {

			invokeDraw();

		}

		/**
		 * The flag keeps a single chain of posted frames; without it each offset change would
		 * start another loop.
		 */
		void invokeDraw() {
			if (inTimeredDrawing == false) {
				inTimeredDrawing = true;
				cyclingDraw();
			}
		}

		void cyclingDraw() {

			drawFlows();

			// The next frame is posted 20 ms after this one finishes, so drawing time adds to the
			// interval.
			mHandler.postDelayed(drawTarget, 20);

		}

		void endDraw() {

			inTimeredDrawing = false;
			// Dropping the pending frame and clearing the flag lets the next invokeDraw start a
			// fresh loop.
			mHandler.removeCallbacks(drawTarget);

		}

		private void drawFlows() {
			SurfaceHolder surfaceHolder = this.getSurfaceHolder();
			Canvas c = surfaceHolder.lockCanvas();
			// No canvas while the surface is not valid; the loop tries again on the next frame.
			if (c == null)
				return;

			// The scaled copy is rebuilt only when the canvas size or the theme changes.
			if (c.getWidth() != currentW || c.getHeight() != currentH
					|| refreshRequired) {
				currentW = c.getWidth();
				currentH = c.getHeight();
				refreshRequired = false;
				backgroundImage = Bitmap.createScaledBitmap(background,
						currentW, currentH, false);
			}
			// Painting the full background each frame erases the previous frame's bubbles.
			c.drawBitmap(backgroundImage, 0, 0, null);
			if (manager != null && showing) {
				manager.onInFrame(c, paint, getResources(), imageBubble,
						fontDpSize, face, currentW, currentH, moveAlpha);
			}

			surfaceHolder.unlockCanvasAndPost(c);
		}

	}
}
