/*
 * Runs an abstract live wallpaper: subclasses supply the background and bubble bitmaps and say
 * whether bubbles pulse, and MyEngine draws the scene. MyEngine's draw loop reposts itself on a
 * Handler every 20 ms. Each frame draws the background scaled to the canvas, then hands the
 * bubbles to TextFlowManager while showing is true. MyReceiver changes the same service fields
 * from broadcasts. SHOW reloads the notes and font settings, UPDATE re-enables the bubbles, and
 * HIDDEN hides them.
 */
package rallatix.wallpaper.bubblenote;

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

/** 动态墙纸的父类，通过内部引入MyEngine类型，以适应android的wallpaperservice的要求 */
public abstract class NoteWallpaperBase extends WallpaperService {
	/**
	 * Unscaled source bitmap from loadBackgroundImage; backgroundImage holds its copy scaled to
	 * the current canvas size.
	 */
	Bitmap background;
	Bitmap backgroundImage;
	/**
	 * Static, filled from display metrics in the MyEngine constructor and passed on to
	 * TextFlowManager.
	 */
	static int screenWidth;
	static int screenHeight;
	/** 泡泡的底图 */
	Bitmap imageBubble;
	/**
	 * Stays null until a SHOW broadcast runs updateParams.
	 */
	Typeface face;
	/**
	 * Its text size is set only by updateParams, and it is passed to manager.onInFrame on every
	 * frame.
	 */
	Paint paint=new Paint();
	DisplayMetrics dm;
	TextFlowManager manager=null;
	/** 是否显示泡泡 */
	boolean showing=true;
	MyReceiver receiver=new MyReceiver(this);
	/**
	 * Font size in dp; the default of 13 matches the preference default read in updateParams.
	 */
	int fontDpSize=13;
	public static final String ACTION_SHOW_BUBBLE = "rallatix.wallpaper.action.SHOW";
	public static final String ACTION_UPDATE_BUBBLE = "rallatix.wallpaper.action.UPDATE";
	public static final String ACTION_HIDDEN_BUBBLE = "rallatix.wallpaper.action.HIDDEN";
	/** 注册广播接收器并创建引擎 */
	@Override
	public Engine onCreateEngine() {
		// One filter covers all three bubble actions, so the single receiver sorts them in
		// onReceive.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ACTION_SHOW_BUBBLE);
		iFilter.addAction(ACTION_UPDATE_BUBBLE);
		iFilter.addAction(ACTION_HIDDEN_BUBBLE);
		registerReceiver(receiver, iFilter);
		return new MyEngine();
	}
	/** The receiver that onCreateEngine registered goes with the service. */
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	/** 广播接收器的具体过程 */
	class MyReceiver extends BroadcastReceiver{
		NoteWallpaperBase wd;
		public MyReceiver(NoteWallpaperBase noteWallpaperBase) {
			wd=noteWallpaperBase;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only SHOW reloads the note data and font settings before showing; UPDATE below just
			// turns the bubbles back on.
			if(ACTION_SHOW_BUBBLE.equals(intent.getAction())){
				updateParams();
				showing=true;
			}
			if(ACTION_UPDATE_BUBBLE.equals(intent.getAction())){
				showing=true;
			}
			if(ACTION_HIDDEN_BUBBLE.equals(intent.getAction())){
				showing=false;
			}
		}
		private void updateParams() {
			if(manager!=null){
				manager.updateFromDB(getApplicationContext());
			}
			
			//获取当前的配置文件，主要是读取字体大小
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(NoteWallpaperBase.this);
			String fontStr=pref.getString("font_size_set","13");
			// Throws NumberFormatException if the stored size is not a whole number.
			fontDpSize=Integer.parseInt(fontStr);
			//设置当前的Typeface
			String typefaceSet=pref.getString("font_typeface", "NOT_SET");
			if("NOT_SET".equals(typefaceSet)){
				face=Typeface.MONOSPACE;
			}else{
				/**　需要截取一下*/
				// Keeps the last path segment, cut at the first dot and then the first hyphen,
				// e.g. "a/b/Foo-Bold.ttf" gives "Foo".
				String typeface=typefaceSet.split("\\/")[typefaceSet.split("\\/").length-1].split("\\.")[0].split("\\-")[0];
				System.out.println(typeface);
				face=Typeface.create(typeface, Typeface.BOLD);
			}
			// The dp size becomes pixels through TextFlow.dip2px, so this paint matches the size
			// TextFlow computes.
			paint.setTextSize(TextFlow.dip2px(getResources(), fontDpSize));
		}
		
	}
	/**　子类应当实现的图片加载 */
	abstract boolean moveAlpha();
	/**
	 * Called once per engine, in the MyEngine constructor, before the screen size is read.
	 */
	abstract Bitmap loadBubbleImage(Resources resources);
	abstract Bitmap loadBackgroundImage(Resources resources);
	
	/** 墙纸引擎，负责循环绘制 */
	class MyEngine extends Engine {
		Handler mHandler = new Handler();

		/**
		 * The same Runnable is posted each time, so removeCallbacks(drawTarget) can cancel the
		 * pending frame.
		 */
		private final Runnable drawTarget = new Runnable() {
			public void run() {
				cyclingDraw();
			}
		};

		/**
		 * Guards invokeDraw so that repeated visibility, surface or offset events never start a
		 * second overlapping loop.
		 */
		boolean inTimeredDrawing = false;

		/** 初始化，同时对TextFlowManager也初始化 */
		public MyEngine() {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// 加载图片
			background=loadBackgroundImage(getResources());
			imageBubble=loadBubbleImage(getResources());
			// 加载屏幕数据
			dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			// 绑定一个文字流管理器，隶属于这里
			manager=new TextFlowManager(screenWidth,screenHeight,getBaseContext());
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Drops the frame still pending so the loop does not outlive the engine.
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
			// Stopping here keeps drawFlows from trying to lock a surface that no longer exists.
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

		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// A no-op while the loop already runs; it only restarts drawing if it was stopped.
			invokeDraw();
		}

		/**
		 * These initializers run before the constructor body, so they see the static size from any
		 * earlier engine. drawFlows resets them whenever the canvas size differs.
		 */
		int currentW=screenWidth;
		int currentH=screenHeight;
		/** 开始循环绘制 */
		void invokeDraw() {
			if (!inTimeredDrawing) {
				inTimeredDrawing = true;
				cyclingDraw();
			}
		}

		/** 绘制一帧 */
		void cyclingDraw() {
			drawFlows();
			// Reposting after each frame makes a loop of at most about 50 frames per second, which
			// endDraw breaks.
			mHandler.postDelayed(drawTarget, 20);
		}

		/** 撤销绘制 */
		void endDraw() {
			inTimeredDrawing = false;
			// Clearing the flag first lets the next invokeDraw start the loop again.
			mHandler.removeCallbacks(drawTarget);
		}
		
		/**　在继续绘图的状态下，定义绘图动作*/
		private void drawFlows() {
			SurfaceHolder holder = this.getSurfaceHolder();
			Canvas canvas = holder.lockCanvas();
			// No canvas while the surface is not valid; the loop tries again on the next frame.
			if(canvas==null)
				return;
			// Rescaling the background only when none is scaled yet or the canvas size changes
			// avoids a bitmap copy on every frame.
			if(backgroundImage==null || canvas.getWidth()!=currentW || canvas.getHeight()!=currentH){
				currentW=canvas.getWidth();
				currentH=canvas.getHeight();
				backgroundImage=Bitmap.createScaledBitmap(background, currentW, currentH, false);
			}
			canvas.drawBitmap(backgroundImage, 0, 0, null);
			// Hidden bubbles leave just the background; they are hidden after a HIDDEN broadcast
			// or before the manager exists.
			if(manager!=null && showing==true)
				manager.onInFrame(canvas,paint,getResources(), imageBubble,fontDpSize,face, currentW, currentH,moveAlpha());
			// Every successful lockCanvas is paired with this post, and the early null return
			// above skips both.
			holder.unlockCanvasAndPost(canvas);
		}

		
	}
}
