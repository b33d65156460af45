/*
 * Runs a live wallpaper that paints a scaled background bitmap each frame and, while bubbles are
 * shown, hands the canvas to a TextFlowManager to draw them. Broadcasts with three custom actions
 * show or hide the bubbles and reload font size, typeface and theme bitmaps from the default
 * shared preferences. Fields on the service are shared state: the receiver writes them and the
 * engine reads them on every frame. The engine drives a Handler loop that starts when the surface
 * is created or becomes visible, and stops when it is hidden or destroyed. A theme change sets
 * refreshRequired, so the next frame rescales the background.
 */
package cn.bravatia.qipao.apksls;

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
import rallatix.wallpaper.bubblenote.TextFlowManager;

@SuppressWarnings("deprecation")
public class WallpaperDisplay extends WallpaperService {
	/**
	 * SHOW reloads settings and then shows the bubbles, UPDATE only reloads them, and HIDDEN stops
	 * bubble drawing while the background keeps drawing.
	 */
	public final static String ACTION_UPDATE_BUBBLE = "rallatix.wallpaper.action.UPDATE";
	public final static String ACTION_HIDDEN_BUBBLE = "rallatix.wallpaper.action.HIDDEN";
	public final static String ACTION_SHOW_BUBBLE = "rallatix.wallpaper.action.SHOW";
	
	/**
	 * These are set from the display metrics in the MyEngine constructor and are static, so every
	 * engine shares them.
	 */
	static int screenWidth ;
	static int screenHeight;
	Paint paint = new Paint();

	Bitmap imageBubble;
	/**
	 * This is passed to the manager on every frame and every update; pic_sets_2 sets it to true
	 * and pic_sets_1 to false.
	 */
	boolean moveAlpha = false;

	/**
	 * This is the decoded theme bitmap; drawFlows scales it into backgroundImage only when the
	 * canvas size changes or a refresh is flagged.
	 */
	private Bitmap background;

	private Bitmap backgroundImage;

	TextFlowManager manager = null;
	
	//显示与隐藏
	boolean showing = true;
	/**
	 * It is registered in onCreateEngine and unregistered in onDestroy.
	 */
	MyReceiver receiver = new MyReceiver(this);
	
	/**
	 * The size is in dp and is converted to pixels for paint; face stays null until the first
	 * updateParams call.
	 */
	int fontDpSize = 13;
	Typeface face;
	
	/**
	 * This holds the last theme applied, so refreshRequired is set only when the theme actually
	 * changes; the flag starts true so the first frame builds backgroundImage.
	 */
	String themeset = "";
	boolean refreshRequired = true;
	
	DisplayMetrics dm;
	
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

	class MyReceiver extends BroadcastReceiver{
		WallpaperDisplay wd = null;
		public MyReceiver (WallpaperDisplay wd){
			this.wd=wd;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action checks are independent ifs, and SHOW reloads the parameters before
			// turning drawing back on.
			if (ACTION_SHOW_BUBBLE.equals(intent.getAction())){
				updateParams();
				showing = true;
			}
			if(ACTION_UPDATE_BUBBLE.equals(intent.getAction())){
				updateParams();
			}
			if(ACTION_HIDDEN_BUBBLE.equals(intent.getAction())){
				showing = false;
			}
		}
		
		private void updateParams(){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WallpaperDisplay.this);
			String fontStr = pref.getString("font_size_set", "13");
			// The stored value must be an integer string; for example "18" gives fontDpSize 18,
			// and a non-numeric value makes parseInt throw out of onReceive.
			fontDpSize = Integer.parseInt(fontStr);
			String typefaceSet = pref.getString("font_typeface", "NOT_SET"); 
			if ("NOT_SET".equals(typefaceSet)){
				face = Typeface.MONOSPACE;
			}else{
				// font family name: last path segment, without extension and style suffix
				// Keeps the last path segment, up to its first dot and then its first hyphen, e.g.
				// "fonts/Abc-Bold.ttf" gives "Abc".
				String tf = typefaceSet.split("\\/")[typefaceSet.split("\\/").length-1].split("\\.")[0].split("\\-")[0];
				
				System.out.println("tf: "+tf);
				
				face = Typeface.create(tf, Typeface.BOLD);
			}
			paint.setTextSize(TextFlow.dip2px(getResources(), fontDpSize));
			
			//设置背景图片
			String theme = pref.getString("wallpaper_theme", "pic_sets_1");
			// Both bitmaps are decoded again on every update, and a theme value other than these
			// two leaves the bitmaps and moveAlpha unchanged.
			if("pic_sets_1".equals(theme)){
				moveAlpha = false;
				background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
				imageBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_little);
				if (!"pic_sets_1".equals(themeset)) {
					themeset = "pic_sets_1";
					refreshRequired = true;
				}
			}
			
			if("pic_sets_2".equals(theme)){
				moveAlpha = true;
				background = BitmapFactory.decodeResource(getResources(), R.drawable.bkgsunset);
				imageBubble = BitmapFactory.decodeResource(getResources(), R.drawable.lightscar);
				if (!"pic_sets_2".equals(themeset)) {
					themeset = "pic_sets_2";
					refreshRequired = true;
				}
			}
			
			//重新更新流现在的字符
			if(manager!=null){
				// Data is reloaded before the bubbles already on screen are rebuilt with the new
				// font and image.
				manager.updateFromDB(getApplicationContext());
				manager.updateAllDisplayingBubble(getResources(), fontDpSize, face, imageBubble, moveAlpha);
			}
		}
	}
	
	class MyEngine extends Engine {
		
		/**
		 * Each run of drawTarget draws one frame and posts itself again, which forms the loop.
		 */
		Handler mHandler = new Handler();
		private final Runnable drawTarget = new Runnable(){
			@Override
			public void run() {
				cyclingDraw();
			}
		};
		/**
		 * This flag keeps repeated triggers, such as every scroll offset change, from starting
		 * parallel loops.
		 */
		boolean inTimeredDrawing = false;
		
		/**
		 * Field initializers run before the constructor body, so for the first engine these read 0
		 * and the first frame's size check rescales the background.
		 */
		int currentW = screenWidth;
		int currentH = screenHeight;
		
		public MyEngine(){
			// The constructor resets the bitmaps to the pic_sets_1 images and replaces the
			// service's shared manager with a new one.
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
			imageBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_little);
			//use the system metrics of (DisplayMetrics, Configuration).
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
			// Removing the callback stops any pending frame from running after the engine is gone.
			mHandler.removeCallbacks(drawTarget);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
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
			if (visible){
				invokeDraw();
			}else{
				endDraw();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
				float yStep, int xPixels, int yPixels) {
			// The offsets are not used; scrolling only makes sure the loop is running.
			invokeDraw();
		}

		//starts the draw loop if it isn't running yet.
		void invokeDraw(){
			if(!inTimeredDrawing){
				inTimeredDrawing = true;
				cyclingDraw();
			}
		}
		
		void cyclingDraw(){
			drawFlows();
			// A 20 ms delay caps the loop at about 50 frames per second.
			mHandler.postDelayed(drawTarget,20);
		}
		
		void endDraw(){
			// Clearing the flag lets the next invokeDraw start the loop again.
			inTimeredDrawing = false;
			mHandler.removeCallbacks(drawTarget);
		}

		//draw and change texts flowing.
		private void drawFlows(){
			SurfaceHolder holder = getSurfaceHolder();
			
			Canvas c = holder.lockCanvas();
			// No canvas while the surface is not valid; the loop tries again on the next frame.
			if (c == null)
				return;
			// For example, rotating from 1080x1920 to 1920x1080 fails this check once, so the
			// background is rescaled once and the new size is stored.
			if(c.getWidth()!=currentW||c.getHeight()!=currentH||refreshRequired){
				currentW = c.getWidth();
				currentH = c.getHeight();
				refreshRequired = false;
				backgroundImage = Bitmap.createScaledBitmap(background, currentW, currentH, false);
			}
			// The full background is painted first, which covers the previous frame's bubbles.
			c.drawBitmap(backgroundImage, 0, 0, null);
			if(manager!=null&&showing)
				manager.onInFrame(c,paint,getResources(),imageBubble,fontDpSize,face, currentW,currentH,moveAlpha);
			// This pairs with lockCanvas: it posts the frame and releases the surface.
			holder.unlockCanvasAndPost(c);
		}
		
	}
	

}
