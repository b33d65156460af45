/*
 * Runs a live wallpaper that redraws a scaled background and, while `showing` is true, the bubble
 * notes, about every 20 ms. onCreateEngine registers a receiver for the show, update and hide
 * actions. That receiver flips the shared `showing` flag, and on show it reloads notes and font
 * settings into fields that the engine reads on every frame. Subclasses supply the background and
 * bubble bitmaps and decide whether bubbles fade. In the engine, invokeDraw starts the loop once,
 * cyclingDraw draws and then reposts itself, and endDraw stops the loop.
 */
package cn.bravatia.qipao.apksls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import rallatix.wallpaper.bubblenote.TextFlowManager;

public abstract class NoteWallpaperBase extends WallpaperService {

	public static final String ACTION_HIDDEN_BUBBLE = "rallatix.wallpaper.action.HIDDEN";
	public static final String ACTION_SHOW_BUBBLE = "rallatix.wallpaper.action.SHOW";
	public static final String ACTION_UPDATE_BUBBLE = "rallatix.wallpaper.action.UPDATE";

	/**
	 * Unscaled bitmap from the subclass; backgroundImage holds its copy scaled to the current
	 * canvas size.
	 */
	Bitmap background;
	Paint paint = new Paint();
	TextFlowManager manager = null;
	boolean showing = true;
	MyReceiver receiver = new MyReceiver(this);
	/**
	 * Size in dp, turned into pixels by TextFlow.dip2px; the default matches the "13" preference
	 * default.
	 */
	int fontDpSize = 13;
	Typeface face;
	

	/**
	 * Static, and set from the default display's metrics each time an engine is constructed.
	 */
	static int screenWidth;
	static int screenHeight;

	DisplayMetrics dm;
	Bitmap imageBubble, backgroundImage;

	/**
	 * Registers the receiver before building the engine, so broadcasts sent while the wallpaper
	 * runs reach the shared fields.
	 */
	@Override
	public Engine onCreateEngine() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SHOW_BUBBLE);
		filter.addAction(ACTION_UPDATE_BUBBLE);
		filter.addAction(ACTION_HIDDEN_BUBBLE);
		registerReceiver(receiver, filter);

		return new MyEngine();
	}

	/** The receiver that onCreateEngine registered goes with the service. */
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	abstract Bitmap loadBackgroundImage(Resources res);

	abstract Bitmap loadBubbleImage(Resources res);

	abstract boolean moveAlpha();

	class MyEngine extends Engine {
		Handler mHandler = new Handler();

		/**
		 * Reposted by cyclingDraw after each frame, so the loop keeps running until its callbacks
		 * are removed.
		 */
		private final Runnable drawTarget = new Runnable() {
			@Override
			public void run() {
				cyclingDraw();
			}
		};

		/**
		 * Surface creation, visibility and offset changes all call invokeDraw; this flag keeps
		 * them from starting a second loop.
		 */
		boolean inTimeredDrawing = false;
		/**
		 * Field initializers run before the constructor body, so the first engine starts at 0x0
		 * (or at a previous engine's size); drawFlows rescales on its first frame anyway.
		 */
		int currentW = screenWidth, currentH = screenHeight;

		public MyEngine() {

			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			background = loadBackgroundImage(getResources());

			imageBubble = loadBubbleImage(getResources());

			dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;

			manager = new TextFlowManager(screenWidth, screenHeight,
					getBaseContext());
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Drops the pending frame so the handler does not draw for an engine that is gone.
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
			
			// Nothing depends on the offsets, because the background is drawn at 0,0; this only
			// makes sure the loop is running.
			invokeDraw();
			
		}

		void invokeDraw() {
			if (!inTimeredDrawing) {
				inTimeredDrawing = true;
				cyclingDraw();
			}
		}

		void cyclingDraw() {
			drawFlows();
			// The 20 ms delay comes on top of the drawing time, so frames arrive at most about 50
			// times a second.
			mHandler.postDelayed(drawTarget, 20);
		}

		void endDraw() {
			inTimeredDrawing = false;
			// Resetting the flag as well as cancelling the pending frame lets the next invokeDraw
			// start a new loop.
			mHandler.removeCallbacks(drawTarget);
		}

		private void drawFlows() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = holder.lockCanvas();
			// No canvas while the surface is not valid; the loop tries again on the next frame.
			if (c == null)
				return;
			// Rescale on the first frame or when the canvas size changes, not on every frame.
			if (backgroundImage == null || c.getWidth() != currentW || c.getHeight() != currentH) {
				currentW = c.getWidth();
				currentH = c.getHeight();
				backgroundImage = Bitmap.createScaledBitmap(background, currentW,
						currentH, false);
			}
			c.drawBitmap(backgroundImage, 0, 0, null);
			

			// `showing` is changed by MyReceiver on broadcast and read here on every frame.
			if (manager != null && showing == true) {
				manager.onInFrame(c, paint, getResources(),
						imageBubble, fontDpSize, face, currentW,currentH, moveAlpha());
			}

			// Must follow every lock that returned a canvas, or the surface stays locked and no
			// frame appears.
			holder.unlockCanvasAndPost(c);
		}

	}

	class MyReceiver extends BroadcastReceiver {
		NoteWallpaperBase wd;

		public MyReceiver(NoteWallpaperBase wd) {
			this.wd = wd;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The three checks are independent, but an action can match only one of them. SHOW
			// rereads notes and fonts before drawing; UPDATE only turns drawing back on.
			if (ACTION_SHOW_BUBBLE.equals(intent.getAction())) {
				updateParams();
				showing = true;
			}
			if (ACTION_UPDATE_BUBBLE.equals(intent.getAction())) {
				showing = true;
			}

			if (ACTION_HIDDEN_BUBBLE.equals(intent.getAction())) {
				showing = false;
			}
		}

		private void updateParams() {
			if (manager != null) {
				manager.updateFromDB(getApplicationContext());
			}
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NoteWallpaperBase.this);  
			
			String fontStr = pref.getString("font_size_set", "13");  
			// Integer.parseInt throws NumberFormatException if the stored value is not a whole
			// number.
			fontDpSize = Integer.parseInt(fontStr);

			String typefaceSet = pref.getString("font_typeface", "NOT_SET"); 
			
			if("NOT_SET".equals(typefaceSet) ){
				
				face = Typeface.MONOSPACE;
			}else{
				// For example /system/fonts/Roboto-Bold.ttf becomes Roboto. The face is always
				// created bold.
				// Reduce a font path to its bare family name (file name without extension and style suffix)
				String typeface = typefaceSet.split("\\/")[typefaceSet.split("\\/").length - 1].split("\\.")[0].split("\\-")[0];
				System.out.println(typeface);
				face = Typeface.create(typeface, Typeface.BOLD);
			}
			
			
			// Sets the text size in pixels on the shared paint that the engine passes to
			// manager.onInFrame.
			paint.setTextSize(TextFlow.dip2px(getResources(), fontDpSize));
		}
	}

}
