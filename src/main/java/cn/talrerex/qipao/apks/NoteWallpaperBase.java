/*
 * Provides a live wallpaper service whose subclasses supply the background and bubble bitmaps and
 * moveAlpha. Each engine draws in a loop: invokeDraw starts cyclingDraw, which draws one frame and
 * reposts itself every 20 ms until endDraw removes it. A frame scales the background to the
 * canvas, draws it, then passes the canvas to TextFlowManager while showing is true. A receiver
 * registered in onCreateEngine switches showing and reloads font settings and data. manager,
 * paint, font and showing live on the service and are shared by its engines.
 */
package cn.talrerex.qipao.apks;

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

public abstract class NoteWallpaperBase extends WallpaperService {


	/**
	 * onReceive matches incoming intents against these three actions.
	 */
	public final static String ACTION_SHOW_BUBBLE = "rallatix.wallpaper.action.SHOW";
	public final static String ACTION_UPDATE_BUBBLE = "rallatix.wallpaper.action.UPDATE";
	public final static String ACTION_HIDDEN_BUBBLE = "rallatix.wallpaper.action.HIDDEN";


	abstract Bitmap loadBackgroundImage(Resources resources);
	
	abstract Bitmap loadBubbleImage(Resources resources);
	

  /**
   * Static, and set again by every MyEngine constructor.
   */
  static int screenWidth,screenHeight;
  DisplayMetrics dm;
  /**
   * background is the unscaled source; backgroundImage is its copy scaled to the current canvas
   * size.
   */
  Bitmap background; 
  Bitmap backgroundImage; 
  Bitmap imageBubble;

  Paint paint=new Paint();
  /**
   * Replaced by each new MyEngine.
   */
  TextFlowManager manager=null; 
  

  
  boolean showing = true;

  
  class MyEngine extends Engine{
	  
  	/**
  	 * Frames run on the thread of the Looper this Handler was created on.
  	 */
  	Handler mHandler = new Handler();
  	private final Runnable drawTarget = new Runnable(){
		public void run(){
			cyclingDraw();
		}
	};
  	/**
  	 * Keeps a second loop from starting: invokeDraw is called on surface creation, visibility and
  	 * offset changes, and each extra loop would post its own 20 ms frames.
  	 */
  	boolean inTimeredDrawing = false;
  	/**
  	 * These take the static sizes before this constructor runs, which is 0 for the first engine;
  	 * drawFlows fixes them on the first frame.
  	 */
  	int currentW = screenWidth, currentH = screenHeight;
  	
	public MyEngine() {
     WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
     background=loadBackgroundImage(getResources());
     imageBubble=loadBubbleImage(getResources());
     dm=new DisplayMetrics();
     wm.getDefaultDisplay().getMetrics(dm);
     screenWidth=dm.widthPixels;
     screenHeight=dm.heightPixels;
     manager=new TextFlowManager(screenWidth, screenHeight, getBaseContext());
 }
    @Override
    public void onCreate(SurfaceHolder holder) {
        super.onCreate(holder);
  
    }
     @Override
    public void onDestroy() {
         super.onDestroy();
         // Removes the pending frame so the loop does not run after the engine is destroyed.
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
     public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels){
    	 // Only starts the loop if it is not already running.
    	 invokeDraw();
     }

	void invokeDraw(){
		if(!inTimeredDrawing){
			inTimeredDrawing = true;
			cyclingDraw();
		}
	}
	void cyclingDraw(){
		 drawFlows();
		 // A 20 ms delay gives at most 1000 / 20 = 50 frames per second.
		 mHandler.postDelayed(this.drawTarget, 20);
	}
	 
	 void endDraw(){
		 // Clearing the flag lets the next invokeDraw start the loop again.
		 this.inTimeredDrawing = false;
		 mHandler.removeCallbacks(drawTarget);
	 }
	 
 	 private void drawFlows() {
          final SurfaceHolder holder = getSurfaceHolder();
          Canvas c = holder.lockCanvas();
          // No canvas while the surface is not valid; the loop tries again on the next frame.
          if (c == null)
              return;
          
         // Rescales only on the first frame or when the canvas size changes, for example after
         // 1080x1920 turns into 1920x1080; other frames reuse the cached bitmap.
         if (backgroundImage == null || c.getWidth() != this.currentW || c.getHeight() != this.currentH) {  	  
       	  this.currentW = c.getWidth();
       	  this.currentH = c.getHeight();
       	  backgroundImage=Bitmap.createScaledBitmap(background, this.currentW, this.currentH, false);
         }
       	       
          c.drawBitmap(backgroundImage, 0, 0, null);
          
          // face stays null until an ACTION_SHOW_BUBBLE broadcast has run updateParams.
          if (manager != null && showing)
              manager.onInFrame(c, paint, getResources(), imageBubble, fontDpSize, face, this.currentW, this.currentH, moveAlpha());

          // Each locked canvas has to be posted before the next frame can lock it again.
          holder.unlockCanvasAndPost(c);
      }
     
   	 
  	  
 }
  
	@Override
	public Engine onCreateEngine() {
        // One receiver handles all three actions.
        IntentFilter filter = new IntentFilter();  
        filter.addAction(ACTION_SHOW_BUBBLE);
        filter.addAction(ACTION_UPDATE_BUBBLE);
        filter.addAction(ACTION_HIDDEN_BUBBLE);
        registerReceiver(receiver, filter);  

		return new MyEngine(); }

	/** The receiver that onCreateEngine registered goes with the service. */
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
  /**
   * The actions are checked independently: SHOW reloads settings and data before setting showing,
   * UPDATE only sets showing, and HIDDEN clears it.
   */
  class MyReceiver extends BroadcastReceiver{

  	NoteWallpaperBase wd;
  	public MyReceiver(NoteWallpaperBase wd){
  		this.wd = wd; 
  	}
  	@Override
  	public void onReceive(Context cxt, Intent intent) {

  		if(ACTION_SHOW_BUBBLE.equals(intent.getAction())){
  			this.updateParams();
  			showing = true;
  		}
  		if(ACTION_UPDATE_BUBBLE.equals(intent.getAction())){
 			showing = true;
  		}
  		if(ACTION_HIDDEN_BUBBLE.equals(intent.getAction())){
  			showing = false;
  		}

  	}

	/**
	 * Integer.parseInt throws if the stored font size is not a number. A typeface value is cut to
	 * its last '/' segment, then before the first '.' and first '-', so "a/b/Name-Light.ttf"
	 * becomes "Name", created bold.
	 */
	private void updateParams(){
		if(manager!=null)
			manager.updateFromDB(getApplicationContext());
	       SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NoteWallpaperBase.this);
	       String fontStr = pref.getString("font_size_set", "13");
	       fontDpSize = Integer.parseInt(fontStr);
	       String typefaceSet = pref.getString("font_typeface", "NOT_SET");
	       if("NOT_SET".equals(typefaceSet)){
	    	   face = Typeface.MONOSPACE;
	       }else{
	    	   String typeface = typefaceSet.split("\\/")[typefaceSet.split("\\/").length - 1].split("\\.")[0].split("\\-")[0];
	    	   System.out.println(typeface);
	    	   face = Typeface.create(typeface, Typeface.BOLD); 
	       }
	       
	       // The text size is TextFlow.dip2px of the stored font size.
	       paint.setTextSize(TextFlow.dip2px(getResources(), fontDpSize));  
	}
  }
  
  
  /**
   * Matches the default that updateParams uses for "font_size_set".
   */
  int fontDpSize=13;
  Typeface face;

  
  MyReceiver receiver = new MyReceiver(this);
  /**
   * Called on every frame, and its result goes to the manager.
   */
  abstract boolean moveAlpha();

  

}
