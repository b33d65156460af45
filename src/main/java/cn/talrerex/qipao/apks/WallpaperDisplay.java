/*
 * Runs the live wallpaper. Each engine redraws a scaled background and the bubble text flows about
 * every 20 ms while it is visible. MyEngine's constructor loads the default bitmaps, stores the
 * display size in the static fields and creates the TextFlowManager. The receiver handles the
 * SHOW, UPDATE and HIDDEN actions by reloading font and theme settings from shared preferences or
 * by toggling showing. The outer fields it sets are read by drawFlows on the next frame.
 * invokeDraw and endDraw start and stop the loop from the surface, visibility and offset
 * callbacks.
 */
package cn.talrerex.qipao.apks;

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

/** 
 * 负责动态壁纸的绘制 
 */  
public class WallpaperDisplay extends WallpaperService {
	
	public final static String ACTION_UPDATE_BUBBLE = "rallatix.wallpaper.action.UPDATE";
	public final static String ACTION_SHOW_BUBBLE = "rallatix.wallpaper.action.SHOW";
	public final static String ACTION_HIDDEN_BUBBLE = "rallatix.wallpaper.action.HIDDEN";
	
	static int screenWidth ;
	static int screenHeight ;
	DisplayMetrics dm;
	Paint paint =new Paint();
	private Bitmap backgroundImage;
	/**
	 * background holds the theme bitmap at its own size; backgroundImage is the copy scaled to the
	 * canvas, rebuilt in drawFlows.
	 */
	private Bitmap background;
	boolean moveAlpha =false;

	Bitmap imageBubble;
	Typeface face;
	TextFlowManager manager=null;
	
	// 是否要显示浮泡
	boolean showing =true;
	MyReceiver receiver = new MyReceiver(this);
	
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
	
	class MyEngine extends Engine {
		Handler mHandler = new Handler();  
		private final Runnable drawTarget = new Runnable() {   
			public void run() {   
				cyclingDraw();
			} 
		};
		/**
		 * True while a frame is scheduled; invokeDraw checks it so that several callbacks never
		 * start a second loop.
		 */
		boolean inTimeredDrawing =false;
		/**
		 * Field initializers run before the constructor body, so these take the earlier
		 * screenWidth/screenHeight (0 the first time). drawFlows rescales when they differ from the
		 * canvas.
		 */
		int currentW =screenWidth;
		int currentH =screenHeight;
		
        public MyEngine() {
			super();
			WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
	        background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
	        imageBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_little);
			//初始化屏幕数据，为画布确定基准横纵坐标
	        dm=new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);  
			// Written into the static fields, so engines created later start their currentW and
			// currentH from these values.
			screenWidth=dm.widthPixels;
			screenHeight=dm.heightPixels;
			// Assigned to the service-wide field, so each new engine replaces the manager that the
			// receiver and drawing use.
			manager = new TextFlowManager(screenWidth, screenHeight, getBaseContext());
        }   
          
        @Override  
        public void onCreate(SurfaceHolder surfaceHolder) {  
            super.onCreate(surfaceHolder);  
    
        }   
          
        @Override  
        public void onDestroy() {  
            super.onDestroy();  
            // Removes the pending frame so the loop stops posting once the engine is gone.
            mHandler.removeCallbacks(drawTarget);  
        }   
          
        @Override  
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {   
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
        	if (visible)
        		invokeDraw();
        	else 
        		endDraw();
        }   
          
        @Override  
        public void onOffsetsChanged(float xOffset, float yOffset,  
                        float xOffsetStep, float yOffsetStep,  
                        int xPixelOffset, int yPixelOffset) {   
                // Starts the loop only if it is stopped; the drawing itself does not use the
                // offsets.
                invokeDraw();   
        }  
        
        void invokeDraw()
        {
        	// Surface, visibility and offset callbacks may all call this, and the flag lets only
        	// the first start a chain of posted frames.
        	if (!inTimeredDrawing)
        	{
        		inTimeredDrawing=true;
            	cyclingDraw();
        	}
        }
        
        void cyclingDraw()
        {
        	drawFlows();
            // Reschedules itself 20 ms after each frame, so the rate is at most about 50 frames
            // per second, less the drawing time.
            mHandler.postDelayed(drawTarget, 20);  
        }
        
        void endDraw()
        {
        	// Clearing the flag lets the next invokeDraw start a new chain.
        	inTimeredDrawing=false;
            mHandler.removeCallbacks(drawTarget);  
        }
        
        private void drawFlows() {  
                SurfaceHolder holder = getSurfaceHolder();  
                Canvas c = holder.lockCanvas();  
                // No canvas while the surface is not valid; the loop tries again on the next frame.
                if (c == null)
                	return;
                // Rescales only on a size change or after a theme change; refreshRequired starts
                // true, so the first frame always builds backgroundImage.
                if (c.getWidth()!=currentW || c.getHeight()!=currentH||refreshRequired)
                {
                	currentW= c.getWidth();
                	currentH= c.getHeight();
                	refreshRequired=false;
                	backgroundImage = Bitmap.createScaledBitmap(background, currentW, currentH, false);
                }
        		c.drawBitmap(backgroundImage, 0, 0, null);
                
                // While showing is false, the frame still posts with only the background.
                if (manager!=null && showing)
                	{
                	manager.onInFrame(c,paint,getResources(),imageBubble,fontDpSize,face,
                			currentW, currentH, moveAlpha);
                	}
                
                // Each canvas that lockCanvas returns must be posted back, or the surface stays
                // locked.
                holder.unlockCanvasAndPost(c);  
        }
	}  
	
	/**
	 * Defaults used until the first SHOW or UPDATE broadcast runs updateParams; themeset records
	 * the last applied theme name.
	 */
	int fontDpSize = 13;
	String themeset ="";
	boolean refreshRequired = true;
	
	class MyReceiver extends BroadcastReceiver
	{
		WallpaperDisplay wd;
		
		public MyReceiver(WallpaperDisplay wd) {
			super();
			this.wd = wd;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The actions are checked independently; SHOW reloads settings before turning bubbles
			// back on.
			if (ACTION_SHOW_BUBBLE.equals(intent.getAction()))
			{
				updateParams();
				showing=true;
			}
			if (ACTION_UPDATE_BUBBLE.equals(intent.getAction()))
			{
				updateParams();
			}
			if (ACTION_HIDDEN_BUBBLE.equals(intent.getAction()))
			{
				showing =false;
			}
		}
		
		//从参数文件获得最新参数，包括字体大小，文字风格等
		private void updateParams() {
			String setting;
			SharedPreferences pref =PreferenceManager.getDefaultSharedPreferences(WallpaperDisplay.this);
			// The size is stored as a string of dp, defaulting to "13"; it is parsed and passed
			// through TextFlow.dip2px for the paint's text size below.
			setting = pref.getString("font_size_set", "13");
			fontDpSize=Integer.parseInt(setting);
			setting = pref.getString("font_typeface", "NOT_SET");
			// With no font chosen the monospace typeface is used; otherwise a bold family is
			// created from the file's base name.
			if("NOT_SET".equals(setting))
			{	face = Typeface.MONOSPACE;
			}
			else
			{   // Keeps the base file name: "/fonts/Foo-Bold.ttf" gives "Foo".
				String tf=setting.split("\\/")[setting.split("\\/").length-1].split("\\.")[0].split("\\-")[0];
				System.out.println("tf: "+tf);
			    face = Typeface.create(tf, Typeface.BOLD);
			}
			paint.setTextSize(TextFlow.dip2px(getResources(), fontDpSize));
			
			setting = pref.getString("wallpaper_theme","pic_sets_1");
			// Each of the two known themes reloads its background and bubble bitmaps, and any
			// other value keeps the current ones. refreshRequired is raised only when the theme
			// name changes, so drawFlows rescales once on its next frame.
			if("pic_sets_1".equals(setting))
			{
				moveAlpha = false;
				background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
				imageBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_little);
				if (!"pic_sets_1".equals(themeset))
				{
					themeset="pic_sets_1";
					refreshRequired=true;
				}
			}
			if("pic_sets_2".equals(setting))
			{	
				moveAlpha = true;
				background = BitmapFactory.decodeResource(getResources(), R.drawable.bkgsunset);
				imageBubble = BitmapFactory.decodeResource(getResources(), R.drawable.lightscar);
				if (!"pic_sets_2".equals(themeset))
				{
					themeset="pic_sets_2";
					refreshRequired=true;
				}
			}
			// manager is null until an engine has been created; once present, it reloads bubbles
			// from the database and reapplies the font size, typeface, bubble image and moveAlpha
			// to the bubbles on screen.
			if (manager!=null)
			{
				manager.updateFromDB(getApplicationContext());
				manager.updateAllDisplayingBubble(getResources(),fontDpSize,face,imageBubble,moveAlpha);
			}
		}
		
	}
}
