/*
 * Shows every stored note bubble as a grid of drawn circles inside a scroll view, with a bottom
 * bar that adds a bubble or opens settings. Each SingleBubbleLayout swaps between a drawn
 * MyBubbleView and an inflated MyBubbleEditView. SingletonEditingManager closes any open editor
 * before another opens. Saving and deleting go through BubbleDao and set or cancel an AlarmManager
 * alarm keyed by the bubble id. The time picker's answer arrives in onActivityResult and is held
 * in activity fields until update() reads it or the editor closes.
 */
package cn.talrerex.qipao.apks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;
import rallatix.wallpaper.bubblenote.Bubble;

public class BubbleEditActivity extends Activity {
	
	/**
	 * Id of a bubble not yet stored; it becomes the inserted row id on its first save.
	 */
	final int NEW_ID=-1;
	public static final int REQUEST_NOTICE_SET = 1;
	
	/**
	 * Last time-picker answer; setting_id starts at -10 so it matches no bubble until the picker
	 * returns one.
	 */
	public String setting_time="";
	public int setting_id=-10;
	public boolean notice_set=false;
	
	SharedPreferences pref;

	/**
	 * Decoded once in onCreate and rescaled per bubble in MyBubbleView.updateByText.
	 */
	Bitmap imageBubble;
	Bitmap imageTimerBubble;

	public Button btn_add;
	LinearLayout layoutTable;
	LinearLayout layoutCoral;
	FixGridLayout layoutTableBubble;
	MyScrollView scrollView;
	
	/**
	 * Shared by every SingleBubbleLayout so that opening one editor closes the others.
	 */
	SingletonEditingManager sManager=new SingletonEditingManager();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref=PreferenceManager.getDefaultSharedPreferences(this);
		
		List<Bubble> bubbles = getBubbles();
		// Must be decoded before toRows builds views, because MyBubbleView scales these bitmaps
		// while it is being constructed.
		imageBubble=BitmapFactory.decodeResource(getResources(), R.drawable.bubble_little);
		imageTimerBubble=BitmapFactory.decodeResource(getResources(), R.drawable.bubbletimered);
	
		
		layoutTable = new LinearLayout(this.getBaseContext());
		layoutTable.setOrientation(LinearLayout.VERTICAL);
		
		Point p = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(p);
		layoutTableBubble = new FixGridLayout(layoutTable.getContext());
		// FixGridLayout is given the display width in pixels.
		layoutTableBubble.acceptWidth(p.x);
		layoutTableBubble.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Fills the grid with one SingleBubbleLayout per stored bubble, in DAO order.
		layoutTableBubble = toRows(bubbles, layoutTableBubble);
		
		
		LinearLayout layoutTableBubbleWrapper = new LinearLayout(this.getBaseContext());
		layoutTableBubbleWrapper.setOrientation(LinearLayout.VERTICAL);
		layoutTableBubbleWrapper.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		scrollView=new MyScrollView(this.getBaseContext());
		scrollView.setScrollbarFadingEnabled(true);
		// Height 0 with weight 90 lets the scroll view take all height the fixed 50dp bottom bar
		// leaves.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,90.0f));
		
		layoutCoral=new LinearLayout(layoutTable.getContext());
		layoutCoral.setOrientation(LinearLayout.HORIZONTAL);
		layoutCoral.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				TextFlow.dip2px(getResources(), 50.0f), 0f));
		btn_add=new Button(layoutCoral.getContext());
		btn_add.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,90.0f));
		btn_add.setText("+添加记事气泡");
		btn_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SingleBubbleLayout singleBubble = 
						new SingleBubbleLayout(BubbleEditActivity.this.getBaseContext(), "", "", NEW_ID);
				// The edit view is shown at once; if it is closed without saving,
				// alterToBubbleView removes this unsaved bubble again.
				singleBubble.alterToEditView();
				layoutTableBubble.addView(singleBubble);	
			}
		});
		Button btn_more = new Button(layoutCoral.getContext());
		btn_more.setLayoutParams(new LinearLayout.LayoutParams(TextFlow.dip2px(getResources(), 50.0f),
				LinearLayout.LayoutParams.MATCH_PARENT,0f));
		btn_more.setText("...");
		btn_more.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent startSetting=new Intent(getBaseContext(), 
						SettingPage.class);
				startActivity(startSetting);
			}
			
		});
		layoutCoral.addView(btn_add);
		layoutCoral.addView(btn_more);

		layoutTable.addView(scrollView);
		scrollView.addView(layoutTableBubbleWrapper);
		layoutTableBubbleWrapper.addView(layoutTableBubble);
		layoutTable.addView(layoutCoral);
		
		layoutTable.setBackgroundColor(Color.argb(80, 12, 24, 100));
		
		setContentView(layoutTable);
		
		// With the auto_new preference on, the activity opens with an empty editor ready.
		if(pref.getBoolean("auto_new", false)){
			startNewBubbleEdit();
		}
	}
	void startNewBubbleEdit(){
		SingleBubbleLayout singleBubble = 
				new SingleBubbleLayout(BubbleEditActivity.this.getBaseContext(), "", "", NEW_ID);
		singleBubble.alterToEditView();
		layoutTableBubble.addView(singleBubble);
	}
	/**
	 * Above 240 dpi, decodes as ALPHA_8 with the target density set to the resource's own density,
	 * so the bitmap is not scaled up to the screen density.
	 */
	public static Bitmap decodeResource(Resources resources, int id)  
	{  
	    TypedValue value = new TypedValue();  
	    int density = resources.getDisplayMetrics().densityDpi;  
	    resources.getValue(id, value, true);  
	    if(density>240)  
	    {  
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inPreferredConfig=Bitmap.Config.ALPHA_8;
	        opts.inTargetDensity = value.density;
	        return BitmapFactory.decodeResource(resources, id, opts);  
	    }  
	    else  
	    {  
	        return BitmapFactory.decodeResource(resources, id);  
	    }  
	}  
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_NOTICE_SET:
			// Only an accepted picker result changes the pending time; date and time are joined
			// with one space, e.g. a date and a time become "<date> <time>".
			if(resultCode==RESULT_OK){
				setting_time=data.getStringExtra(TimePickerForBev.DATE)+" "
						+data.getStringExtra(TimePickerForBev.TIME);
				setting_id=data.getIntExtra(TimePickerForBev.ID, -2);
				notice_set=data.getBooleanExtra(TimePickerForBev.NOTICE_SET, false);
				// timepickerPoper is the clock icon of the editor that launched the picker; its
				// image shows whether a reminder is now chosen.
				if(timepickerPoper!=null){
					System.out.println("not null");
					System.out.println(notice_set);
					if(notice_set){
						System.out.println("noticeset");
						timepickerPoper.setImageResource(R.drawable.bubbletimered);
					}
					else{
						timepickerPoper.setImageResource(R.drawable.bubbleuntimered);
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Leaving the screen asks the wallpaper side to show its bubbles again; onResume asks it
		// to hide them.
		Intent showIntent = new Intent();
		showIntent.setAction(NoteWallpaperBase.ACTION_SHOW_BUBBLE);
		sendBroadcast(showIntent);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		Intent hiddenIntent=new Intent(NoteWallpaperBase.ACTION_HIDDEN_BUBBLE);
		try {
			// Sent as an ordered broadcast; any exception is printed and the screen still resumes.
			sendOrderedBroadcast(hiddenIntent, null);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Intent showIntent = new Intent();
		showIntent.setAction(NoteWallpaperBase.ACTION_SHOW_BUBBLE);
		sendBroadcast(showIntent);
	}
	
	public List<Bubble> getBubbles(){
		BubbleDao bubble=new BubbleDao(getApplicationContext());
		return bubble.getScrollData();
	}
	
	/**
	 * Clears the grid, then adds one view per bubble, each with the flow animation; the
	 * AnimationSet gathers those animations so they start together. Returns the same grid it was
	 * given.
	 */
	FixGridLayout toRows(List<Bubble> bubbles, FixGridLayout ls){
		ls.removeAllViews();
		final AnimationSet animationSet = new AnimationSet(true);
		for(int i=0;i<bubbles.size();i++){
			SingleBubbleLayout singleBubble = 
					new SingleBubbleLayout(ls.getContext(), bubbles.get(i).getContent(),
							bubbles.get(i).getTimeStart(),
							bubbles.get(i).getId());
			Animation anim=AnimationUtils.loadAnimation(this, R.anim.flow);
			singleBubble.setAnimation(anim);
			animationSet.addAnimation(anim);
			ls.addView(singleBubble);
		}
		animationSet.start();
	
		return ls;
	}
	
	/**
	 * How the two child views of a bubble reach their container: switch view, save text, delete,
	 * read id.
	 */
	interface AlterableParent{
		public void alterTo(String viewName);
		public void update(String text);
		public void delete();
		public int getID();
	}
	
	/**
	 * What SingletonEditingManager needs from each bubble: its current view state and a way to
	 * close its editor.
	 */
	interface ManagerClient{
		public String getDisplayState();
		public void onAnotherEdit();
	}
	
	class SingletonEditingManager{
		Vector<ManagerClient> clients=new Vector<ManagerClient>();
		/**
		 * Closes every open editor first, then registers the client once; clients are only ever
		 * added.
		 */
		public void charging(ManagerClient client){
			backAll();
			if(!clients.contains(client)){
				clients.add(client);
			}
		}
		/**
		 * Returns true if at least one client was in edit state and got closed; onBackPressed uses
		 * this to decide whether to finish.
		 */
		public boolean backAll(){
			boolean ret=false;
			for(int it=0; it<clients.size(); ++it){
				if(SingleBubbleLayout.VIEW_EDIT.equals(clients.get(it).getDisplayState())){
					clients.get(it).onAnotherEdit();
					ret=true;
				}
			}
			return ret;
		}
	}
	
	
	public class SingleBubbleLayout extends LinearLayout implements AlterableParent, ManagerClient{
		
		/**
		 * View-state names kept in currentState; alterTo is passed these same constants.
		 */
		public final static String VIEW_BUBBLE="rallatix.wallpaper.bubbleedit.singlebubblelayout.viewtype.bubble";
		public final static String VIEW_EDIT="rallatix.wallpaper.bubbleedit.singlebubblelayout.viewtype.edit";
		String period;
		String text = "";
		String currentState=VIEW_BUBBLE;
		int bubble_id;
		MyBubbleView mbv;
		MyBubbleEditView mbev;
		
		/**
		 * Keyboard service used to show the keyboard when editing starts and to hide it when
		 * editing ends.
		 */
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		/**
		 * Both child views are built up front; only the drawn bubble is attached, and the layout
		 * is a square sized to the bubble's padded diameter.
		 */
		public SingleBubbleLayout(Context context, String content, String period, int bubble_id) {
			super(context);
			text = content;
			this.bubble_id = bubble_id;
			this.period=period;
			mbev = new MyBubbleEditView(getContext(), content, period, this);
			mbv=new MyBubbleView(getContext(), content, period, this, getResources());
			LayoutParams params = new LayoutParams(mbv.getBubbleWidthRedun(),
					mbv.getBubbleWidthRedun());
			setLayoutParams(params);
			addView(mbv);
		}
		
		public void alterTo(String viewName){
			if(SingleBubbleLayout.VIEW_BUBBLE==viewName){
				alterToBubbleView();
			}
			else if(SingleBubbleLayout.VIEW_EDIT==viewName){
				alterToEditView();
			}
		}
		
		public void removeSelf(){
			// findView searches the grid depth first by identity, so the view is removed only
			// while it is still in the grid.
			if(findView(layoutTableBubble, this)!=null){
				layoutTableBubble.removeView(findView(layoutTableBubble, this));
			}
		}
		/**
		 * Returns the first descendant identical to target, recursing into nested groups; null
		 * when absent.
		 */
		View findView(ViewGroup from, View target){
			for(int item=0;item<from.getChildCount(); ++item){
				if(from.getChildAt(item)==target){
					return from.getChildAt(item);
				} else if(from.getChildAt(item) instanceof ViewGroup && 
						findView((ViewGroup)from.getChildAt(item), target)!=null){
					return findView((ViewGroup)from.getChildAt(item), target);
				}
			}
			return null;
		}
		
		@Override
		public String getDisplayState(){
			return currentState;
		}
		
		/**
		 * A bubble still at NEW_ID was never saved, so closing its editor removes it. After a
		 * save, update() has already replaced the id, so the bubble stays.
		 */
		void alterToBubbleView(){
			if(NEW_ID==bubble_id){
				removeSelf();
			}
			removeAllViews();
			addView(mbv);
			LayoutParams params = new LayoutParams(mbv.getBubbleWidthRedun(),
					mbv.getBubbleWidthRedun());
			setLayoutParams(params);
			// Restores the bottom bar hidden by alterToEditView and stops the scroll view tracking
			// this bubble.
			layoutCoral.setVisibility(VISIBLE);
			currentState=VIEW_BUBBLE;
			scrollView.caringView(null);
			// The picker's answer belongs to this editor alone, so it is dropped as the editor
			// closes; a later bubble starts with no time.
			setting_time="";
			setting_id=-10;
			notice_set=false;
			imm.hideSoftInputFromWindow(mbev.textEditor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		void alterToEditView(){
			// Must come before this view switches to edit state, because backAll closes every
			// client still in edit state and would close this one too.
			sManager.charging(this);
			removeAllViews();
			// Copies the saved period in so the clock icon matches it each time the editor opens.
			mbev.period=period;
			mbev.updateTimerImage();
			addView(mbev);
			LayoutParams params = new LayoutParams(mbev.getLayoutParams().width,
					mbev.getLayoutParams().height);
			setLayoutParams(params);
			layoutCoral.setVisibility(GONE);
			currentState=VIEW_EDIT;
			// While this editor is tracked, MyScrollView scrolls it into view when the keyboard
			// shrinks the scroll area.
			scrollView.caringView(this);
			mbev.textEditor.setFocusable(true);
			mbev.textEditor.requestFocus();
			// A new bubble gets the keyboard toggled on outright; the caret is then placed after
			// the existing text.
			if(NEW_ID==bubble_id){
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			mbev.textEditor.setSelection(mbev.textEditor.getText().length());
			imm.showSoftInput(mbev.textEditor, 0);
		}
		@Override
		public void onAnotherEdit() {
			alterToBubbleView();
		}

		@Override
		public void delete(){
			// Removes the row, closes the editor, takes the view out of the grid, confirms, and
			// cancels any alarm under the same id.
			BubbleDao bubble = new BubbleDao(getApplicationContext());
			bubble.delete(bubble_id);
			alterToBubbleView();
			removeSelf();
			Toast.makeText(getBaseContext(), "成功删除", Toast.LENGTH_SHORT).show();
			cancelSystemNotification(bubble_id, BubbleEditActivity.this);
		}
		@Override
		public void update(String text) {
			// Blank text is rejected with a toast; nothing is stored.
			if(!text.trim().equals("")){
				// With auto_seperate on and no reminder pending, text containing spaces becomes
				// one stored bubble per word, e.g. "buy milk" gives "buy" and "milk". Empty pieces
				// from repeated spaces are skipped, and the edited row is deleted with its alarm and
				// its view removed.
				if(text.trim().contains(" ") && pref.getBoolean("auto_seperate", false) &&
						notice_set==false){
					BubbleDao bubble = new BubbleDao(getApplicationContext());
					String[] texts=text.trim().split(" ");
					for(String txt : texts){
						if(!txt.trim().equals("")){
							int id=(int)bubble.insert(new Bubble(txt));
							SingleBubbleLayout singleBubble = 
									new SingleBubbleLayout(getBaseContext(), txt, "", id);
							layoutTableBubble.addView(singleBubble);
						}
					}
					bubble.delete(bubble_id);
					cancelSystemNotification(bubble_id, BubbleEditActivity.this);
					removeSelf();
				}else if(NEW_ID==bubble_id){
					BubbleDao bubble = new BubbleDao(getApplicationContext());
					if(bubble_id==setting_id && !setting_time.equals("") && notice_set){
						this.period=setting_time;
						// The inserted row id becomes this bubble's id, so later saves update that
						// row and the alarm uses the same id.
						bubble_id=(int)bubble.insert(new Bubble(text.trim(), setting_time));
						setSystemNotification(bubble_id, setting_time, text.trim(), BubbleEditActivity.this);
					}else{
						setting_time="";
						this.period=setting_time;
						bubble_id=(int)bubble.insert(new Bubble(text.trim(), ""));
					}
					mbv.updateByText(text.trim(), setting_time);
					Toast.makeText(getBaseContext(), "成功添加", Toast.LENGTH_SHORT).show();
				} else {
					BubbleDao bubble=new BubbleDao(getApplicationContext());
					Bubble newBubble = bubble.find(bubble_id);
					newBubble.setContent(text.trim());
					
					// The stored time changes only when the picker answered for this bubble;
					// otherwise the row keeps its existing time and alarm.
					if(bubble_id==setting_id && !setting_time.equals("")){
						if(notice_set){
							this.period=setting_time;
							newBubble.setTimeStart(setting_time);
							setSystemNotification(bubble_id, setting_time, text.trim(), BubbleEditActivity.this);
						}
						else{
							setting_time="";
							this.period=setting_time;
							newBubble.setTimeStart(setting_time);
							cancelSystemNotification(bubble_id, BubbleEditActivity.this);
						}
					}
					bubble.update(newBubble);
					// Redraws with this.period, which is either the kept time or the newly chosen
					// or cleared one.
					mbv.updateByText(text.trim(), this.period);
					Toast.makeText(getBaseContext(), "成功更新", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(BubbleEditActivity.this, "气泡文字不能为空", Toast.LENGTH_SHORT).show();
			}
		}
		/**
		 * Reloads every bubble from the DAO and rebuilds the grid through toRows.
		 */
		void refleshLayout(){
			List<Bubble> bubbles=getBubbles();
			layoutTableBubble=toRows(bubbles, layoutTableBubble);
		}

		@Override
		public int getID() {
			return bubble_id;
		}
	}
	
	
	public class MyBubbleView extends View{

		private int TEXT_FONT_SIZE = 16;
		private double textHeigth = 0, bubbleWidth = 0;
		Vector<String> strRow = null;
		Paint p1 = new Paint();
		/**
		 * Pixels added to the text circle's diameter to get the drawn square size.
		 */
		double REDUNCDANCY=8.0;
		int bubbleWidthRedun=0;
		
		Bitmap newBubble=null;
		Bitmap timerBubble=null;
		
		AlterableParent parent;
		
		public MyBubbleView(Context context, String text, String period, AlterableParent parent, Resources r) {
			super(context);
			this.parent=parent;
			
			// Text size comes from a dimension resource, so it scales with the device.
			TEXT_FONT_SIZE=
					r.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
			// 设置画笔的参数
			p1.setTextSize(TEXT_FONT_SIZE);
			p1.setColor(Color.BLACK);
			p1.setStrokeWidth(4);
			p1.setAntiAlias(true);
			p1.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)); // 设置字体
			updateByText(text, period);
			this.setClickable(true);
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.alterTo(SingleBubbleLayout.VIEW_EDIT);
				}
			});
			
		}
		public void updateByText(String text, String period){
			// PerfectScheme supplies the wrapped rows, their total height and a circle radius for
			// the text. E.g. radius 50.3 gives diameter (int)100.6 = 100 and a padded size of 108.
			// The timer icon is 17% of that, (int)18.36 = 18 px.
			PerfectScheme ps = new PerfectScheme(text, TEXT_FONT_SIZE, p1);
			textHeigth = (int) ps.getHeight();
			bubbleWidth = (int)(ps.getRadius() * 2.0);
			bubbleWidthRedun = (int)(bubbleWidth+REDUNCDANCY);
			newBubble=Bitmap.createScaledBitmap(imageBubble, bubbleWidthRedun, bubbleWidthRedun, true);
			// A blank period means no reminder, so no timer icon is drawn.
			if(!"".equals(period.trim())){
				timerBubble=Bitmap.createScaledBitmap(imageTimerBubble, 
						(int)(bubbleWidthRedun*0.17), (int)(bubbleWidthRedun*0.17), true);
			}
			else{
				timerBubble=null;
			}
			strRow = ps.getRows();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bubbleWidthRedun,
					bubbleWidthRedun);
			setLayoutParams(params);
		}

		// 绘制气泡背景以及气泡文字
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			// Layers, in order: translucent circle, text, bubble image, then the timer icon in the
			// top-left corner.
			draw(canvas, p1, getResources());
		}
		
		public void draw(Canvas c, Paint p1, Resources r){
			drawbackground(c, p1, r);
			drawMultilineText(c, p1);
			drawTextFrame(c, p1, r);
		}
		
		public void drawbackground(Canvas c, Paint p1, Resources r){
			// This changes the shared paint's colour, so drawMultilineText must reset it before
			// drawing text.
			p1.setColor(Color.argb(84, 255, 255, 255));
			c.drawCircle(bubbleWidthRedun/2, bubbleWidthRedun/2, bubbleWidthRedun/2, p1);
		}
		
		public void drawTextFrame(Canvas c, Paint p1, Resources r){
			c.drawBitmap(newBubble, 0, 0, p1);
			if(timerBubble!=null){
				c.drawBitmap(timerBubble, 0, 0, p1);
			}
		}
		
		// 每行文字水平居中显示
		public void drawMultilineText(Canvas c, Paint p1) {
			// Each row is centred horizontally. The block is centred vertically: with size 108,
			// text height 32 and font 16, the top offset is 38, so the baselines fall at 54, 70
			// and so on.
			for (int i = 0; i < strRow.size(); i++) {
				p1.setColor(Color.rgb(12, 24, 80));
				float lineWidth = p1.measureText(strRow.get(i).trim());
				c.drawText(strRow.get(i).trim(),
						(bubbleWidthRedun - lineWidth) / 2.0f,
						(float)((bubbleWidthRedun-textHeigth)/2.0) + (i+1) * TEXT_FONT_SIZE, p1);
			}
		}
		
		public int getBubbleWidthRedun(){
			return bubbleWidthRedun;
		}
		
	}
	

	/**
	 * Square edit panel inflated from bubble_edit; its children are found by tag and resized to
	 * the panel's size.
	 */
	public class MyBubbleEditView extends RelativeLayout{

		final AlterableParent _parent;
		EditText textEditor;
		ImageView iv_btntimesetting;
		String period;
		boolean canDelete=false;
		public MyBubbleEditView(Context context, String text, String period, AlterableParent parent) {
			super(context);
			
			_parent=parent;
			this.period=period;
			int width = getResources().getDimensionPixelSize(R.dimen.bubbleEditSize);
			int height = width;
			LayoutParams params = new LayoutParams(width, height);
			this.setLayoutParams(params);
	
			// Inflating with this as root attaches the layout's views directly into this panel.
			RelativeLayout pageSwitch = (RelativeLayout)getLayoutInflater()
					.inflate(R.layout.bubble_edit, this);
			textEditor = (EditText)pageSwitch.findViewWithTag("editor");
			textEditor.setText(text);
			View wrapper = pageSwitch.findViewWithTag("textwrapper");
			View btnsubmit=pageSwitch.findViewWithTag("btnsubmit");
			View btnback=pageSwitch.findViewWithTag("btnback");
			View btntimesetting=pageSwitch.findViewWithTag("btntimesetting");
			View btndelete=pageSwitch.findViewWithTag("btndelete");
			
			iv_btntimesetting=((ImageView)btntimesetting);
			if(period.trim().length()==0){
				iv_btntimesetting.setImageResource(R.drawable.bubbleuntimered);
			}
			else{
				iv_btntimesetting.setImageResource(R.drawable.bubbletimered);
			}
			
			
			resetSize(wrapper, width, height);
			// Each corner button is 17% of the panel, e.g. 51 px for a 300 px panel.
			resetSize(btnsubmit, (int)(width*0.17), (int)(height*0.17));
			resetSize(btnback, (int)(width*0.17), (int)(height*0.17));
			resetSize(btntimesetting, (int)(width*0.17), (int)(height*0.17));
			resetSize(btndelete, (int)(width*0.17), (int)(height*0.17));
			
			btnback.setClickable(true);
			btnback.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					back();
				}
			});
			
			btntimesetting.setClickable(true);
			btntimesetting.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Passes the bubble's id and current period to the picker, and records this
					// icon so onActivityResult can redraw it.
					Intent datePicking = new Intent(BubbleEditActivity.this.getBaseContext(),
							TimePickerForBev.class);
					Bundle bundle = new Bundle();
					bundle.putInt("ID", _parent.getID());
					bundle.putString("Period", MyBubbleEditView.this.period);
					datePicking.putExtras(bundle);
					BubbleEditActivity.this.setTimepickerPoper((ImageView)btntimesetting);
					BubbleEditActivity.this.startActivityForResult(datePicking, REQUEST_NOTICE_SET);
				}
			});
			
			btnsubmit.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Only an empty string is stopped here; whitespace-only text reaches update(),
					// which rejects it.
					if(textEditor.getText().toString().length()>0){
						update(textEditor.getText().toString());
					}else{
						Toast.makeText(BubbleEditActivity.this.getBaseContext(), 
								"不能为空", Toast.LENGTH_SHORT).show();
					}
				}
			});
			final ImageView ivSubmit=((ImageView)btnsubmit);
			textEditor.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The submit image and its clickability follow whether the trimmed text is
					// empty.
					if(s.toString().trim().equals("")){
						ivSubmit.setImageResource(R.drawable.btn_sumbit);
						ivSubmit.setClickable(false);
					}
					else{
						ivSubmit.setClickable(true);
						ivSubmit.setImageResource(R.drawable.btn_sumbit_ok);
					}
				}
				
			});
			final ImageView ivDelete=((ImageView)btndelete);
			Handler handler=new Handler();
			final Runnable setStateBack=new Runnable(){
				@Override
				public void run() {
					setCanDelete(false);
					ivDelete.setImageResource(R.drawable.btn_delete);
				}
				
			};
			
			btndelete.setClickable(true);
			btndelete.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// An unsaved bubble is deleted on the first tap. A stored one needs a second
					// tap within 2000 ms; after that, setStateBack disarms it and restores the
					// icon.
					if(NEW_ID==parent.getID()){
						delete();
					}else if(getCanDelete()){
						delete();
					}else{
						setCanDelete(true);
						ivDelete.setImageResource(R.drawable.btn_delete_ok);
						handler.postDelayed(setStateBack, 2000);
					}
				}
			});
		}
		
		/**
		 * Same rule as in the constructor, re-run each time the editor opens with the period just
		 * copied in.
		 */
		void updateTimerImage(){
			if(period.trim().length()==0){
				iv_btntimesetting.setImageResource(R.drawable.bubbleuntimered);
			}
			else{
				iv_btntimesetting.setImageResource(R.drawable.bubbletimered);
			}
		}
		
		void setCanDelete(boolean canDelete){
			this.canDelete=canDelete;
		}
		boolean getCanDelete(){
			return canDelete;
		}
		
		void back(){
			_parent.alterTo(SingleBubbleLayout.VIEW_BUBBLE);
		}
		
		/**
		 * The editor closes after every submit, even when update() rejected the text.
		 */
		void update(String text){
			_parent.update(text);
			back();
		}
		
		void delete(){
			_parent.delete();
		}
		
		/**
		 * Changes the size on the existing inflated layout params, keeping their other rules.
		 */
		void resetSize(View v, int width, int height){
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width=width;
			lp.height=height;
			v.setLayoutParams(lp);
		}
		
		public int getBubbleWidthRedun(){
			return 200;
		}
	}
	
	public static final int MAX_TEXT_LENGTH=40;
	
	/**
	 * One alarm per bubble: the bubble id is the PendingIntent request code, and
	 * FLAG_UPDATE_CURRENT replaces the text and id extras of an earlier alarm for it. It fires at
	 * the time parsed from datetime, waking the device.
	 */
	public static void setSystemNotification(int id, String datetime, String text,
			Context context){
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent=new Intent(context, AlarmReceiver.class);
		intent.setAction("cn.talrerex.qipao.apks.action.Alarm");
		intent.addCategory("cn.talrerex.qipao.apks.category.Alarm");
		intent.putExtra(AlarmReceiver.EXTRA_TEXT, text);
		intent.putExtra(AlarmReceiver.EXTRA_ID, id);
		
		PendingIntent pendingIntent=
				PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, 
				TimePickerForBev.str2Date(datetime).getTime(), pendingIntent);
	}
	
	/**
	 * Rebuilds an Intent with the same component, action and category and the same request code,
	 * so it matches the alarm set above; extras play no part in that match.
	 */
	public static void cancelSystemNotification(int id, Context context){
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent=new Intent(context, AlarmReceiver.class);
		intent.setAction("cn.talrerex.qipao.apks.action.Alarm");
		intent.addCategory("cn.talrerex.qipao.apks.category.Alarm");
		
		PendingIntent pendingIntent=
				PendingIntent.getBroadcast(context, id, intent, 
						PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent);
	}
	
	@Override
	public void onBackPressed(){
		// Back first closes any open editor; the activity finishes only when none was open.
		boolean ret=sManager.backAll();
		if(!ret){
			finish();
		}
	}

	class MyScrollView extends ScrollView{

		public MyScrollView(Context context){
			super(context);
		}
		
		/**
		 * The bubble whose editor is open, or null when none is.
		 */
		View caredView=null;
		public void caringView(View v){
			caredView=v;
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh){
			super.onSizeChanged(w, h, oldw, oldh);
			if(caredView!=null){
				// Example: an editor with top 500 and height 300 has bottom 800. With scroll 0 and
				// a new height of 600 it sits 200 below the edge, so the view scrolls to 200 to
				// line up its bottom with the visible edge.
				int bubbleBottom = caredView.getTop() + caredView.getHeight();
				int bubbleScreenBottom = bubbleBottom - MyScrollView.this.getScrollY();
				if(bubbleScreenBottom > h){
					final int scrollY = bubbleBottom - h;
					// Posted so the scroll runs after the current size change and layout pass.
					new Handler().post(new Runnable(){

						@Override
						public void run() {
							setScrollY(scrollY);
						}
						
					});
				}
			}
		}
	}
	
	/**
	 * The clock icon of the editor whose time picker is open; set just before the picker starts.
	 */
	ImageView timepickerPoper=null;
	void setTimepickerPoper(ImageView iv){
		timepickerPoper=iv;
	}
}
