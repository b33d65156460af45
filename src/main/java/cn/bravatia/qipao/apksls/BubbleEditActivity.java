/*
 * Shows every stored note bubble as a circular view in a scrolling grid, with a bottom bar for
 * adding a bubble or opening settings. Each bubble is a SingleBubbleLayout that swaps between a
 * drawn MyBubbleView and a MyBubbleEditView editor, and SingletonEditingManager returns every
 * registered editor to bubble view before another one opens. Submit and delete go through
 * BubbleDao to insert, update or delete rows, and through AlarmManager to set or cancel reminders.
 * The time picker's result waits in the activity fields setting_time, setting_id and notice_set
 * until update reads it, and it is cleared when the editor closes. Lifecycle broadcasts ask the
 * wallpaper to hide its bubbles while this activity is in front and to show them again on pause or
 * destroy.
 */
package cn.bravatia.qipao.apksls;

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
import rallatix.wallpaper.bubblenote.TimePickerForBev;

public class BubbleEditActivity extends Activity {
	public static final int MAX_TEXT_LENGTH=40;
	/**
	 * Request code for the time picker; onActivityResult acts only on results carrying it.
	 */
	public static final int REQUEST_NOTICE_SET = 1;
	public Button btn_add;
	/**
	 * Decoded once in onCreate; MyBubbleView.updateByText scales a copy of each to every bubble's
	 * size.
	 */
	Bitmap imageBubble,imageTimerBubble;
	LinearLayout layoutTable, layoutCoral;
	/**
	 * Grid that holds one SingleBubbleLayout per bubble; new, split and removed bubbles are added
	 * to or taken from it directly.
	 */
	FixGridLayout layoutTableBubble;
	/**
	 * Picker result as "date time", or empty when no time is pending.
	 */
	public String setting_time = "";
	MyScrollView scrollView;
	SharedPreferences pref;
	/**
	 * Id of a bubble not yet inserted; update replaces it with the row id that insert returns.
	 */
	final int NEW_ID = -1;

	/**
	 * Id returned by the picker, -10 when no result is pending and -2 when the result has no ID;
	 * update applies the picked time only when this equals the bubble's own id.
	 */
	public int setting_id = -10;
	public boolean notice_set = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref=PreferenceManager.getDefaultSharedPreferences(this);
		List<Bubble> bubbles = getBubbles();

		// Must be decoded before toRows runs, because each MyBubbleView built there scales these
		// bitmaps.
		imageBubble = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_little);

		imageTimerBubble=BitmapFactory.decodeResource(getResources(),
				R.drawable.bubbletimered);
		
		layoutTable = new LinearLayout(getBaseContext());
		layoutTable.setOrientation(LinearLayout.VERTICAL);
		final Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);

		layoutTableBubble = new FixGridLayout(layoutTable.getContext());
		// The screen width in pixels is handed to the grid for laying out its bubbles.
		layoutTableBubble.acceptWidth(point.x);
		layoutTableBubble.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layoutTableBubble = toRows(bubbles, layoutTableBubble);

		LinearLayout layoutTableBubbleWrapper = new LinearLayout(
				getBaseContext());
		layoutTableBubbleWrapper.setOrientation(LinearLayout.VERTICAL);
		layoutTableBubbleWrapper.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		scrollView = new MyScrollView(getBaseContext());
		scrollView.setScrollbarFadingEnabled(true);
		// A zero height with weight 90 lets the scroll view fill whatever height the 50dp bar
		// (weight 0) leaves.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 90f));

		layoutCoral = new LinearLayout(layoutTable.getContext());
		layoutCoral.setOrientation(LinearLayout.HORIZONTAL);
		layoutCoral.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				TextFlow.dip2px(getResources(), 50),0.0f));

		btn_add = new Button(layoutCoral.getContext());
		btn_add.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 90f));
		btn_add.setText("+添加记事气泡");
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NEW_ID marks the bubble as new; it is stored only when submitted.
				SingleBubbleLayout singleBubble = new SingleBubbleLayout(
						getBaseContext(), "","", NEW_ID);
				singleBubble.alterToEditView();
				layoutTableBubble.addView(singleBubble);
			}
		});

		Button btn_more = new Button(layoutCoral.getContext());
		btn_more.setLayoutParams(new LinearLayout.LayoutParams(
				TextFlow.dip2px(getResources(), 50),
				LinearLayout.LayoutParams.MATCH_PARENT,0.0f));
		btn_more.setText("...");
		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startSetting = new Intent(getBaseContext(), SettingPage.class);
				startActivity(startSetting);
			}
		});

		layoutCoral.addView(btn_add);
		layoutCoral.addView(btn_more);
		
		// Hierarchy: vertical root, then the weighted scroll view holding wrapper and grid, then
		// the fixed bar underneath.
		layoutTable.addView(scrollView);
		scrollView.addView(layoutTableBubbleWrapper);
		layoutTableBubbleWrapper.addView(layoutTableBubble);
		layoutTable.addView(layoutCoral);
		layoutTable.setBackgroundColor(Color.argb(80, 12, 24, 100));
		setContentView(layoutTable);

		// With the auto_new preference on, an empty editor opens as soon as the screen is built.
		if(pref.getBoolean("auto_new", false))
		{
			startNewBubbleEdit();
		}
	}

	/**
	 * Same steps as the add button: an unsaved editor appended to the grid.
	 */
	void startNewBubbleEdit()
	{
		SingleBubbleLayout singleBubble = new SingleBubbleLayout(
				getBaseContext(), "","", NEW_ID);
		singleBubble.alterToEditView();
		layoutTableBubble.addView(singleBubble);
	}
	
	/**
	 * Above 240 dpi the target density is set to the resource's own density, so BitmapFactory does
	 * no density scaling, and ALPHA_8 is requested; at 240 dpi or below a plain decode with
	 * default options is used.
	 */
	public static Bitmap decodeResource(Resources r, int res_id) {
		int density = r.getDisplayMetrics().densityDpi;
		TypedValue value = new TypedValue();
		r.getValue(res_id, value, true);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
		Bitmap result;
		if (density > 240) {
			opts.inTargetDensity = value.density;
			result = BitmapFactory.decodeResource(r, res_id, opts);
		} else
			result = BitmapFactory.decodeResource(r, res_id);
		return result;
	}

	/**
	 * Cancelled or foreign results leave the pending picker fields untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		if(requestCode==REQUEST_NOTICE_SET &&resultCode==Activity.RESULT_OK){
			setting_time=data.getStringExtra(TimePickerForBev.DATE)+" "+data.getStringExtra(TimePickerForBev.TIME);
			// The id is the one this activity sent to the picker, so update can tell which bubble
			// the time belongs to.
			setting_id=data.getIntExtra(TimePickerForBev.ID,-2);
			notice_set=data.getBooleanExtra(TimePickerForBev.NOTICE_SET, false);
			// timepickerPoper is the timer icon whose click launched the picker; its image shows
			// whether a reminder is now set.
			if(timepickerPoper!=null)
			{
				System.out.println("not null");
				System.out.println(notice_set);
				if(notice_set==true)
				{
					System.out.println("noticeset");
					timepickerPoper.setImageResource(R.drawable.bubbletimered);
				}
				else
					timepickerPoper.setImageResource(R.drawable.bubbleuntimered);
			}
		}
	}

	/**
	 * Tells the wallpaper to show its bubbles again once this screen leaves the front.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		Intent showIntent=new Intent();
		showIntent.setAction(NoteWallpaperBase.ACTION_SHOW_BUBBLE);
		sendBroadcast(showIntent);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Ordered broadcast asking the wallpaper to hide bubbles while editing; any exception from
		// sending is only printed.
		Intent hiddenIntent = new Intent(NoteWallpaperBase.ACTION_HIDDEN_BUBBLE);
		try {
			sendOrderedBroadcast(hiddenIntent, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Intent showIntent=new Intent();
		showIntent.setAction(NoteWallpaperBase.ACTION_SHOW_BUBBLE);
		sendBroadcast(showIntent);
	}
	
	/**
	 * A fresh BubbleDao on the application context; the list comes in whatever order getScrollData
	 * gives.
	 */
	public List<Bubble> getBubbles() {
		BubbleDao bubble = new BubbleDao(getApplicationContext());
		return bubble.getScrollData();
	}

	/**
	 * The parameter shadows the layoutTable field. The grid is cleared first, so calling this
	 * again rebuilds rather than duplicates; every bubble gets the flow animation and all of them
	 * start together through one AnimationSet.
	 */
	FixGridLayout toRows(List<Bubble> bubbles, FixGridLayout layoutTable) {
		layoutTable.removeAllViews();
		AnimationSet animationSet = new AnimationSet(true);
		for (int i = 0; i < bubbles.size(); i++) {

			SingleBubbleLayout singleBubble = new SingleBubbleLayout(
					layoutTable.getContext(), bubbles.get(i).getContent(),bubbles.get(i).getTimeStart(),
					bubbles.get(i).getId());
			final Animation anim = AnimationUtils
					.loadAnimation(this, R.anim.flow);
			singleBubble.setAnimation(anim);
			animationSet.addAnimation(anim);
			layoutTable.addView(singleBubble);
		}
		animationSet.start();
		return layoutTable;

	}

	/**
	 * A first back press only closes an open editor; the activity finishes when no client was in
	 * edit state.
	 */
	@Override
	public void onBackPressed() {
		boolean ret = sManager.backAll();
		if (ret == false) {
			finish();
		}
	}

	/**
	 * onAnotherEdit asks a client to leave edit mode; getDisplayState returns VIEW_EDIT or
	 * VIEW_BUBBLE.
	 */
	interface ManagerClient {
		void onAnotherEdit();

		String getDisplayState();
	}

	/**
	 * Calls the two child views make on their SingleBubbleLayout.
	 */
	interface AlterableParent {
		void alterTo(String viewType);

		void update(String text);

		void delete();
		
		int getID();
	}

	/**
	 * Keeps every client that has ever opened an editor, so backAll can close whichever is open.
	 */
	class SingletonEditingManager {
		Vector<ManagerClient> clients = new Vector<ManagerClient>();

		/**
		 * Closes any open editor before registering, and registers each client only once.
		 */
		public void charging(ManagerClient client) {
			backAll();
			if (!clients.contains(client)) {
				clients.add(client);
			}
		}

		/**
		 * Returns true if at least one client was in edit state; for an unsaved bubble
		 * onAnotherEdit also removes it from the grid.
		 */
		public boolean backAll() {
			boolean ret = false;
			for (int it = 0; it < clients.size(); it++) {
				if (SingleBubbleLayout.VIEW_EDIT.equals(clients.get(it)
						.getDisplayState())) {
					clients.get(it).onAnotherEdit();
					ret = true;
				}
			}
			return ret;
		}
	}

	SingletonEditingManager sManager = new SingletonEditingManager();

	/**
	 * Holds both child views but attaches only one at a time, sizing itself to the attached child.
	 */
	public class SingleBubbleLayout extends LinearLayout implements
			AlterableParent, ManagerClient {
		/**
		 * alterTo compares these by reference, so callers must pass the constants themselves; an
		 * equal string built elsewhere would match neither.
		 */
		public static final String VIEW_BUBBLE = "rallatix.wallpaper.bubbleedit.singlebubblelayout.viewtype.bubble";
		public static final String VIEW_EDIT = "rallatix.wallpaper.bubbleedit.singlebubblelayout.viewtype.edit";
		InputMethodManager imm = (InputMethodManager) BubbleEditActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		MyBubbleView mbv;
		MyBubbleEditView mbev;
		int bubble_id;
		/**
		 * Stored reminder time, empty when none; copied into the editor each time it opens.
		 */
		String period;
		String currentState;
		String text = "";

		public int getID() {
			return bubble_id;
		}

		/**
		 * Both children are built up front and the layout starts in bubble state, sized to the
		 * square drawn bubble.
		 */
		public SingleBubbleLayout(Context context, String content, String period,
				int bubble_id) {
			super(context);
			currentState = SingleBubbleLayout.VIEW_BUBBLE;
			this.text = content;
			this.bubble_id = bubble_id;
			this.period=period;
			mbev = new MyBubbleEditView(getContext(), content,period, this);
			mbv = new MyBubbleView(getContext(), content,period, this, getResources());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					mbv.getBubbleWidthRedun(), mbv.getBubbleWidthRedun());
			setLayoutParams(params);
			addView(mbv);
		}

		@Override
		public void alterTo(String viewType) {
			if (SingleBubbleLayout.VIEW_BUBBLE == viewType) {
				alterToBubbleView();
			} else if (SingleBubbleLayout.VIEW_EDIT == viewType) {
				alterToEditView();
			}
		}

		/**
		 * Removes only when found, so the second call made by delete, after alterToBubbleView
		 * already removed an unsaved bubble, does nothing.
		 */
		public void removeSelf() {
			if (findView(layoutTableBubble, this) != null)
				layoutTableBubble.removeView(findView(layoutTableBubble, this));
		}

		/**
		 * Depth-first search over the view tree; returns the target itself when it is a descendant
		 * of item, else null.
		 */
		View findView(ViewGroup item, View target) {
			for (int i = 0; i < item.getChildCount(); i++) {
				if (item.getChildAt(i) == target) {
					return item.getChildAt(i);
				} else {
					if (item.getChildAt(i) instanceof ViewGroup) {
						if (findView((ViewGroup) item.getChildAt(i), target) != null) {
							return findView((ViewGroup) item.getChildAt(i),
									target);
						}
					}
				}
			}
			return null;
		}

		@Override
		public String getDisplayState() {
			return currentState;
		}

		/**
		 * Swaps back to the drawn bubble, shows the bottom bar, stops scroll tracking and hides
		 * the keyboard.
		 */
		void alterToBubbleView() {
			// An id of NEW_ID marks a bubble never stored, so leaving its editor without saving
			// drops it from the grid.
			if(NEW_ID==bubble_id){
				removeSelf();
			}
			removeAllViews();
			addView(mbv);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					mbv.getBubbleWidthRedun(), mbv.getBubbleWidthRedun());
			setLayoutParams(params);

			layoutCoral.setVisibility(View.VISIBLE);
			currentState = VIEW_BUBBLE;
			scrollView.caringView(null);
			// The picker's answer belongs to this editor alone, so it is dropped as the editor
			// closes; a later bubble starts with no time.
			setting_time="";
			setting_id=-10;
			notice_set=false;
			imm.hideSoftInputFromWindow(mbev.textEditor.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);//隐藏键盘

		}

		void alterToEditView() {
			// Runs first so any other open editor closes, and clears the shared picker fields,
			// before this editor sets its state.
			sManager.charging(this);
			removeAllViews();
			// Copying period in lets the timer icon show the saved reminder even though the editor
			// object was built earlier.
			mbev.period=period;
			mbev.updateTimerImage();
			addView(mbev);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					mbev.getLayoutParams().width, mbev.getLayoutParams().height);
			setLayoutParams(params);

			// Hiding the bar keeps the add button from opening a second editor while this one is
			// open.
			layoutCoral.setVisibility(View.GONE);
			currentState = VIEW_EDIT;
			scrollView.caringView(this);

			mbev.textEditor.setFocusable(true);
			mbev.textEditor.requestFocus();
			// Only unsaved bubbles toggle the keyboard; every editor then puts the cursor at the
			// end and asks the keyboard to show.
			if (NEW_ID == bubble_id) {
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);// 弹出键盘
			}
			mbev.textEditor.setSelection(mbev.textEditor.getText().length());
			imm.showSoftInput(mbev.textEditor, 0);
		}

		@Override
		public void onAnotherEdit() {
			alterToBubbleView();
		}

		@Override
		public void delete() {
			BubbleDao bubble = new BubbleDao(getApplicationContext());
			bubble.delete(bubble_id);
			alterToBubbleView();
			removeSelf();
			Toast.makeText(BubbleEditActivity.this.getBaseContext(),
					"成功删除", Toast.LENGTH_SHORT).show();
			cancelSystemNotification(bubble_id, BubbleEditActivity.this);
		}

		@Override
		public void update(String text) {
			if (!text.trim().equals("")) {
				// Splitting on spaces applies only with the auto_seperate preference on and no
				// reminder set; each non-empty word becomes its own stored bubble and this
				// bubble's row is deleted with its alarm.
				if (text.trim().contains(" ")&&pref.getBoolean("auto_seperate", false)&&!notice_set) {
					BubbleDao bubble = new BubbleDao(getApplicationContext());
					// Runs of spaces give empty pieces, which the check below skips; for example
					// "a  b" becomes ["a","","b"] and yields two bubbles.
					String[] texts = text.trim().split(" ");
					for (String txt : texts) {
						if (!txt.trim().equals("")) {
							int id = (int) bubble
									.insert(new Bubble(txt));
							SingleBubbleLayout singleBubble = new SingleBubbleLayout(
									BubbleEditActivity.this.getBaseContext(),
									txt,"", id);
							layoutTableBubble.addView(singleBubble);
						}
					}
					bubble.delete(bubble_id);
					cancelSystemNotification(bubble_id, BubbleEditActivity.this);
					removeSelf();
					return;
				} 
				else {
					if(NEW_ID==bubble_id)
					{
						BubbleDao bubble = new BubbleDao(getApplicationContext());
						// The picker was sent this bubble's getID(), so for an unsaved bubble
						// setting_id equals NEW_ID only when the pending result came from this
						// editor.
						if(bubble_id==BubbleEditActivity.this.setting_id&&!setting_time.equals(""))//记事事件
						{
							if(notice_set==true)
							{
								period=BubbleEditActivity.this.setting_time;
								// The returned row id becomes both this bubble's id and the
								// alarm's request code.
								bubble_id = (int) bubble
										.insert(new Bubble(text.trim(),BubbleEditActivity.this.setting_time));
								setSystemNotification(bubble_id, BubbleEditActivity.this.setting_time, text.trim(),BubbleEditActivity.this);
							}
							else//无记事
							{
								BubbleEditActivity.this.setting_time="";
								period=BubbleEditActivity.this.setting_time;
								bubble_id = (int) bubble
										.insert(new Bubble(text.trim(),""));
							}
						}else{//非记事事件
							BubbleEditActivity.this.setting_time="";
							period=BubbleEditActivity.this.setting_time;
							bubble_id = (int) bubble
									.insert(new Bubble(text.trim(),""));
						}
						// setting_time is either the picked time or has just been cleared, so the
						// drawn badge matches what was stored.
						mbv.updateByText(text.trim(),BubbleEditActivity.this.setting_time);
						Toast.makeText(BubbleEditActivity.this.getBaseContext(),
								"成功添加", Toast.LENGTH_SHORT).show();
					}
					else
					{
						BubbleDao bubble = new BubbleDao(getApplicationContext());
						// The time changes only when the pending picker result belongs to this id;
						// otherwise the stored timeStart and period stay as they were.
						Bubble newBubble=bubble.find(bubble_id);
						newBubble.setContent(text.trim());
						if(bubble_id==BubbleEditActivity.this.setting_id&&!setting_time.equals(""))
						{
							if(notice_set==true)
							{
								period=BubbleEditActivity.this.setting_time;
								newBubble.setTimeStart(BubbleEditActivity.this.setting_time);
								setSystemNotification(bubble_id, BubbleEditActivity.this.setting_time, text.trim(),BubbleEditActivity.this);
							}
							else//无记事
							{
								BubbleEditActivity.this.setting_time="";
								period=BubbleEditActivity.this.setting_time;
								newBubble.setTimeStart(BubbleEditActivity.this.setting_time);
								cancelSystemNotification(bubble_id, BubbleEditActivity.this);
							}
						}
						bubble.update(newBubble);
						// period holds either the newly picked time, an empty string, or the
						// unchanged earlier value.
						mbv.updateByText(text.trim(),period);
						Toast.makeText(BubbleEditActivity.this.getBaseContext(),
								"成功更新", Toast.LENGTH_SHORT).show();
					}
				}
			}
			else {
				Toast.makeText(BubbleEditActivity.this,
						"气泡文字不能为空", Toast.LENGTH_SHORT).show();
			}
		}

		void refleshLayout() {
			List<Bubble> bubbles = getBubbles();
			layoutTableBubble = toRows(bubbles, layoutTableBubble);
		}
	}

	/**
	 * Draws a bubble whose diameter comes from PerfectScheme's layout of the text, with a frame
	 * bitmap and an optional timer badge on top.
	 */
	public class MyBubbleView extends View {

		/**
		 * Replaced in the constructor by a dimension in pixels; drawMultilineText also uses it as
		 * the line height.
		 */
		private int TEXT_FONT_SIZE = 16;
		private double textHeigth = 0;
		private double bubbleWidth = 0;
		Vector<String> strRow = null;
		Paint p1 = new Paint();
		/**
		 * Pixels added to the text circle's diameter to get the view's side length.
		 */
		double REDUNCDANCY = 8;
		int bubbleWidthRedun = 0;
		AlterableParent parent;
		
		Bitmap newBubble=null,timerBubble=null;
		
		public MyBubbleView(Context context,String text,String period, AlterableParent parent, Resources r) {
			super(context);
			this.parent = parent;
			TEXT_FONT_SIZE = r
					.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
			p1.setTextSize(TEXT_FONT_SIZE);
			p1.setColor(Color.BLACK);
			p1.setStrokeWidth(4);
			p1.setAntiAlias(true);
			p1.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));// 加粗标粗
			updateByText(text,period);

			setClickable(true);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.alterTo(SingleBubbleLayout.VIEW_EDIT);
				}
			});
		}

		/**
		 * Example: a radius of 46.3 gives bubbleWidth (int)92.6 = 92 and a side of 100; the badge
		 * is then (int)(100*0.17) = 17 pixels square.
		 */
		public void updateByText(String text,String period) {
			PerfectScheme ps = new PerfectScheme(text, TEXT_FONT_SIZE, p1);

			textHeigth = (int) ps.getHeight();
			bubbleWidth = (int) (ps.getRadius() * 2);
			bubbleWidthRedun = (int) (bubbleWidth + REDUNCDANCY);

			newBubble=Bitmap.createScaledBitmap(imageBubble,bubbleWidthRedun, bubbleWidthRedun, true);
			
			// The badge exists only when period holds non-blank text.
			if(!"".equals(period.trim())){
				timerBubble=Bitmap.createScaledBitmap(imageTimerBubble,
						(int) (bubbleWidthRedun*0.17), (int) (bubbleWidthRedun*0.17), true);
			}
			else{
				timerBubble=null;
			}
			strRow = ps.getRows();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					bubbleWidthRedun, bubbleWidthRedun);
			setLayoutParams(params);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			draw(canvas, p1, getResources());
		}

		/**
		 * The order is background circle, then text, then frame and badge, so the frame bitmap
		 * sits above the text.
		 */
		public void draw(Canvas c, Paint p1, Resources r) {
			drawbackground(c, p1, r);

			drawMultilineText(c, p1);
			drawTextFrame(c, p1, r);
		}

		public void drawbackground(Canvas c, Paint p1, Resources r) {
			// Alpha 84 of 255 gives a translucent white disc.
			p1.setColor(Color.argb(84, 255, 255, 255));
			c.drawCircle((bubbleWidthRedun) / 2, (bubbleWidthRedun) / 2,
					(bubbleWidthRedun) / 2, p1);
		}

		public void drawTextFrame(Canvas c, Paint p1, Resources r) {
			c.drawBitmap(newBubble, 0, 0, p1);
			if(timerBubble!=null)
				c.drawBitmap(timerBubble, 0, 0, p1);
		}

		/**
		 * Each row is centred by its measured width; the block starts (side - textHeigth)/2 down,
		 * and row i's baseline sits (i+1) font sizes below that. With side 100, height 40 and size
		 * 16, the baselines are 46 and 62. The colour is reset here because drawbackground changed
		 * it.
		 */
		public void drawMultilineText(Canvas c, Paint p1) {
			for (int i = 0; i < strRow.size(); i++) {
				p1.setColor(Color.rgb(12, 24, 80));
				float len = p1.measureText(strRow.get(i).trim());
				c.drawText(
						strRow.get(i).trim(),
						(bubbleWidthRedun - len) / 2,
						(float) ((bubbleWidthRedun - textHeigth) / 2.0)
								+ (i + 1) * TEXT_FONT_SIZE, p1);
			}
		}

		public int getBubbleWidthRedun() {
			return bubbleWidthRedun;
		}
	}

	/**
	 * Inflates the bubble_edit layout into itself and finds the parts by tag; its side length is
	 * the bubbleEditSize dimension.
	 */
	public class MyBubbleEditView extends RelativeLayout {
		EditText textEditor;
		boolean canDelete = false;
		final AlterableParent _parent;
		String period;
		ImageView iv_btntimesetting;
		
		public MyBubbleEditView(Context context,String text,String period, AlterableParent parent) {
			super(context);
			_parent = parent;
			this.period=period;
			int size=getResources().getDimensionPixelSize(R.dimen.bubbleEditSize);
			int sizex=size,sizey=size;
			LayoutParams params = new LayoutParams(sizex,sizey);
			setLayoutParams(params);
			RelativeLayout pageSwitch = (RelativeLayout) BubbleEditActivity.this.getLayoutInflater()
					.inflate(R.layout.bubble_edit, this);
			textEditor = (EditText) pageSwitch.findViewWithTag("editor");
			textEditor.setText(text);

			View wrapper = pageSwitch.findViewWithTag("textwrapper");
			View btnsubmit = pageSwitch.findViewWithTag("btnsubmit");
			View btnback=pageSwitch.findViewWithTag("btnback");
			final View btntimesetting=pageSwitch.findViewWithTag("btntimesetting");
			View btndelete=pageSwitch.findViewWithTag("btndelete");

			iv_btntimesetting=(ImageView)btntimesetting;
			// The icon starts from the period the bubble was built with; updateTimerImage
			// refreshes it on later openings.
			if(period.trim().length()==0)
				iv_btntimesetting.setImageResource(R.drawable.bubbleuntimered);
			else
				iv_btntimesetting.setImageResource(R.drawable.bubbletimered);
			
			resetSize(wrapper,sizex, sizey);
			// The four buttons are 17% of the editor's side.
			resetSize(btnsubmit, (int)(sizex*0.17), (int)(sizey*0.17));
			resetSize(btnback, (int)(sizex*0.17), (int)(sizey*0.17));
			resetSize(btntimesetting, (int)(sizex*0.17), (int)(sizey*0.17));
			resetSize(btndelete, (int)(sizex*0.17), (int)(sizey*0.17));
			
			btnback.setClickable(true);
			btnback.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					back();
				}
			});
			btntimesetting.setClickable(true);
			btntimesetting.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// The picker gets this bubble's id (NEW_ID when unsaved) and the current
					// period; the id comes back and is matched in update.
					Intent i=new Intent(BubbleEditActivity.this.getBaseContext(),TimePickerForBev.class);
					Bundle bundle=new Bundle();
					bundle.putInt("ID", _parent.getID());
					bundle.putString("Period", MyBubbleEditView.this.period);
					i.putExtras(bundle);

					setTimepickerPoper((ImageView)btntimesetting);
					BubbleEditActivity.this.startActivityForResult(i,REQUEST_NOTICE_SET);
				}

			});
			btnsubmit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only the length is checked here; text made only of spaces reaches update,
					// which rejects it with a toast.
					if (textEditor.getText().toString().length() <= 0) {
						Toast.makeText(BubbleEditActivity.this.getBaseContext(), "不能为空",Toast.LENGTH_SHORT).show();
					} else {
						update(textEditor.getText().toString());
					}
				}
			});

			final ImageView ivSubmit = (ImageView)btnsubmit;
			// Fires only on edits after it is attached; the earlier setText does not trigger it,
			// so the submit icon starts as the layout defines it.
			textEditor.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().trim().equals("")) {
						ivSubmit.setImageResource(R.drawable.btn_sumbit);
						ivSubmit.setClickable(false);
					} else {
						ivSubmit.setClickable(true);
						ivSubmit.setImageResource(R.drawable.btn_sumbit_ok);
					}

				}
			});

			final ImageView ivDelete = (ImageView)btndelete;
			// Stored bubbles need two taps: the first arms the button, a second within 2000 ms
			// deletes, and setStateBack disarms it after that. Unsaved bubbles delete on the first
			// tap.
			final Handler handler = new Handler();
			// Reverts the delete button to its unarmed state
			final Runnable setStateBack = new Runnable() {
				@Override
				public void run() {
					setCanDelete(false);
					ivDelete.setImageResource(R.drawable.btn_delete);
				}
			};
			btndelete.setClickable(true);
			btndelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (NEW_ID == _parent.getID()) {
						delete();
					} else {
						if (getCanDelete()) {
							delete();
						} else {
							setCanDelete(true);
							ivDelete.setImageResource(R.drawable.btn_delete_ok);
							handler.postDelayed(setStateBack, 2000);
						}
					}
				}
			});
		}

		void updateTimerImage()
		{
			if(period.trim().length()==0)
				iv_btntimesetting.setImageResource(R.drawable.bubbleuntimered);
			else
				iv_btntimesetting.setImageResource(R.drawable.bubbletimered);
		}

		void setCanDelete(boolean candelete) {
			canDelete = candelete;
		}

		boolean getCanDelete() {
			return canDelete;
		}

		void back() {
			_parent.alterTo(SingleBubbleLayout.VIEW_BUBBLE);
		}

		/**
		 * back() runs whatever update did, so the editor always closes after a submit.
		 */
		void update(String text) {
			_parent.update(text);
			back();
		}

		void delete() {
			_parent.delete();
		}
		
		/**
		 * Needs v to have layout params already, which inflation supplies; they are changed in
		 * place and set again to trigger a relayout.
		 */
		void resetSize(View v,int x,int y){
			ViewGroup.LayoutParams lp=v.getLayoutParams();
			lp.width=x;
			lp.height=y;
			v.setLayoutParams(lp);
		}
		
		public int getBubbleWidthRedun() {
			return 200;
		}
	}

	/**
	 * Scroll view that can track one view; caringView is set by an opening editor and reset to
	 * null when it closes.
	 */
	class MyScrollView extends ScrollView {

		public MyScrollView(Context context) {
			super(context);
		}

		public void caringView(View v) {
			caredView = v;
		}

		View caredView = null;

		// Keeps the edited bubble visible when the view shrinks (e.g. keyboard shown)
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (caredView != null) {
				final int bubbleBottom = caredView.getTop()
						+ caredView.getHeight();
				// Example: top 900 and height 200 give a bottom of 1100; at scroll 0 with a new
				// height of 800, 1100 > 800, so it scrolls to 300. The post defers the scroll
				// until after the current layout pass.
				int bubbleScreenBottom = bubbleBottom - getScrollY();
				if (bubbleScreenBottom > h) {
					final int scrollY = bubbleBottom - h;
					new Handler().post(new Runnable() {
						public void run() {
							setScrollY(scrollY);
						}
					});
				}
			}
		}
	}
	
	/**
	 * The bubble id is the request code, so each bubble has its own PendingIntent;
	 * FLAG_UPDATE_CURRENT refreshes the extras, and setting an equal PendingIntent again replaces
	 * the earlier alarm. The trigger time is the wall-clock milliseconds of str2Date(datetime),
	 * waking the device.
	 */
	public static void setSystemNotification(int id,String datetime,String text,Context context){
		AlarmManager am=(AlarmManager)context.getSystemService(ALARM_SERVICE);
		Intent intent=new Intent(context,AlarmReceiver.class);
		intent.setAction("cn.bravatia.qipao.apksls.action.Alarm");
		intent.addCategory("cn.bravatia.qipao.apksls.category.Alarm");
		intent.putExtra(AlarmReceiver.EXTRA_TEXT, text);
		intent.putExtra(AlarmReceiver.EXTRA_ID,id);
		PendingIntent sender=PendingIntent.getBroadcast(context,
				id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP,TimePickerForBev.str2Date(datetime).getTime(),sender);
	}

	/**
	 * PendingIntent matching ignores extras, so the same action, category, component and id match
	 * the alarm set above; that alarm is then removed.
	 */
	public static void cancelSystemNotification(int id,Context context){
		AlarmManager am=(AlarmManager)context.getSystemService(ALARM_SERVICE);
		Intent intent=new Intent(context,AlarmReceiver.class);
		intent.setAction("cn.bravatia.qipao.apksls.action.Alarm");
		intent.addCategory("cn.bravatia.qipao.apksls.category.Alarm");
		PendingIntent sender=PendingIntent.getBroadcast(context,
				id,intent,PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
	}

	/**
	 * Timer icon of the editor that most recently opened the picker, read in onActivityResult.
	 */
	ImageView timepickerPoper=null;
	
	void setTimepickerPoper(ImageView iv){
		timepickerPoper=iv;
	}
	
}
