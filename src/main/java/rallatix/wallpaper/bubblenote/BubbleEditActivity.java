/*
 * Shows the stored note bubbles as a grid of round views inside a scroll view, above a bar with an
 * add button and a settings button. Each SingleBubbleLayout swaps between a drawn MyBubbleView and
 * a MyBubbleEditView. The editor's buttons call back through AlterableParent into the layout,
 * which writes through BubbleDao and sets or cancels alarms. SingletonEditingManager turns back
 * any open editor before another opens, and the time picker's answer arrives in onActivityResult
 * as activity fields that update reads. While resumed, the activity broadcasts that the wallpaper
 * should hide its bubbles, and on pause or destroy it broadcasts that they should show again.
 */
package rallatix.wallpaper.bubblenote;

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

public class BubbleEditActivity extends Activity {
	public static final int MAX_TEXT_LENGTH = 40; 
	
	LinearLayout layoutTable;
	LinearLayout layoutCoral;
	public Button btn_add;
	/**
	 * Grid holding every SingleBubbleLayout; toRows fills it and removeSelf takes views out of it.
	 */
	FixGridLayout layoutTableBubble;
	MyScrollView scrollView;
	
	SharedPreferences	pref;
	
	/**
	 * Source images decoded once in onCreate and scaled for each bubble in
	 * MyBubbleView.updateByText, so they must be loaded before any bubble view is built.
	 */
	Bitmap imageBubble; 
	Bitmap imageTimerBubble;
	
	/**
	 * Id held by a bubble that has not been stored yet; update replaces it with the id returned by
	 * insert.
	 */
	final int NEW_ID = -1;
	
	public final static int REQUEST_NOTICE_SET = 1;
	/**
	 * Filled by onActivityResult as the picker's date and time joined by a space, the form
	 * str2Date parses when the alarm is set.
	 */
	public String setting_time = ""; // DATE TIME
	
	/**
	 * -10 means the picker has not answered for the open editor, so it matches no bubble id.
	 */
	public int setting_id = -10; 	 // id
	
	public boolean notice_set = false; // set notice
	
	/**
	 * Every SingleBubbleLayout that has entered edit mode registers here, so opening one editor
	 * closes the other.
	 */
	SingletonEditingManager sManager = new SingletonEditingManager();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		List<Bubble> bubbles = getBubbles();
		// Decoded before toRows runs below, because each MyBubbleView scales these bitmaps in its
		// constructor.
		imageBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_little);
		imageTimerBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubbletimered);
		
		layoutTable = new LinearLayout(getBaseContext());
		layoutTable.setOrientation(LinearLayout.VERTICAL);
		
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		
		layoutTableBubble = new FixGridLayout(layoutTable.getContext());
		layoutTableBubble.acceptWidth(screenSize.x);
		
		layoutTableBubble.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layoutTableBubble = toRows(bubbles, layoutTableBubble);
		
		LinearLayout layoutTableBubbleWrapper = new LinearLayout(getBaseContext());
		layoutTableBubbleWrapper.setOrientation(LinearLayout.VERTICAL);
		layoutTableBubbleWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		scrollView = new MyScrollView(getBaseContext());
		//fades the scroll bar out when not scrolling
		scrollView.setScrollbarFadingEnabled(true);
		// Zero height with weight 90, while the bar below has a fixed 50dp height and weight 0, so
		// the scroll view takes all remaining height.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 90));
		
		layoutCoral = new LinearLayout(layoutTable.getContext());
		layoutCoral.setOrientation(LinearLayout.HORIZONTAL);
		layoutCoral.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TextFlow.dip2px(getResources(), 50), 0));
		btn_add = new Button(layoutCoral.getContext());
		btn_add.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 90));
		btn_add.setText("+添加记事气泡");
		// Same steps as startNewBubbleEdit: the bubble starts with id NEW_ID and stays in the grid
		// only if it is submitted.
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SingleBubbleLayout singleBubble = new SingleBubbleLayout(getBaseContext(), "", "", NEW_ID);
				singleBubble.alterToEditView();
				layoutTableBubble.addView(singleBubble);
			}
		});
		
		Button btn_more = new Button(layoutCoral.getContext());
		btn_more.setLayoutParams(new LinearLayout.LayoutParams(TextFlow.dip2px(getResources(), 50), LinearLayout.LayoutParams.MATCH_PARENT, 0));
		btn_more.setText("...");
		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent startSetting = new Intent(getBaseContext(), SettingPage.class);
				startActivity(startSetting);
			}
		});
		
		layoutCoral.addView(btn_add);
		layoutCoral.addView(btn_more);
		
		layoutTable.addView(scrollView);
		scrollView.addView(layoutTableBubbleWrapper);
		layoutTableBubbleWrapper.addView(layoutTableBubble);
		layoutTable.addView(layoutCoral);
		// Alpha 80 of 255 leaves the background behind partly visible.
		layoutTable.setBackgroundColor(Color.argb(80, 12, 24, 100));
		setContentView(layoutTable); 
		
		//open a new bubble editor right away if enabled in the settings
		if (pref.getBoolean("auto_new", false))
		{
			startNewBubbleEdit();
		}
	}

	/**
	 * starts a bubble as a new edit view
	 */
	void startNewBubbleEdit()
	{
		SingleBubbleLayout singleBubble = new SingleBubbleLayout(getBaseContext(), "", "", NEW_ID);
		singleBubble.alterToEditView();
		layoutTableBubble.addView(singleBubble);
	}
	
	/**
	 * Only on screens above 240 dpi does the decode use options, setting the target density to the
	 * resource's own density and asking for ALPHA_8; at or below 240 dpi the plain decode is used.
	 */
	public static Bitmap decodeResource(Resources resources, int id) {  
        TypedValue value = new TypedValue();  
        int densityDpi = resources.getDisplayMetrics().densityDpi;
        resources.getValue(id, value, true);  
        BitmapFactory.Options opts = new BitmapFactory.Options();  
        opts.inPreferredConfig = Bitmap.Config.ALPHA_8; 
        Bitmap bitmap;  
        if (densityDpi > 240) {
            opts.inTargetDensity = value.density;  
            bitmap = BitmapFactory.decodeResource(resources, id, opts);  
        } else {  
            bitmap = BitmapFactory.decodeResource(resources, id);  
        }  
        return bitmap;  
    }  
	
	
	/*
	 * when return from the Time picker activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_NOTICE_SET &&
			resultCode == RESULT_OK) {
			// A missing DATE or TIME extra would appear as the text null here, making setting_time
			// non-empty.
			setting_time = data.getStringExtra(TimePickerForBev.DATE) 
					+ " " + data.getStringExtra(TimePickerForBev.TIME);
			setting_id = data.getIntExtra(TimePickerForBev.ID, -2);
			notice_set = data.getBooleanExtra(TimePickerForBev.NOTICE_SET, false);
			// The time button stores its icon here before launching the picker, so the result
			// updates the icon of the editor that asked.
			if (timepickerPoper != null) {
				System.out.println("not null");
				System.out.println(notice_set);
				if (notice_set) {
					System.out.println("noticeset");
					timepickerPoper.setImageResource(R.drawable.bubbletimered);
				} else {
					timepickerPoper.setImageResource(R.drawable.bubbleuntimered);
				}
			}
		}
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();
		// The editor no longer covers the wallpaper, so the wallpaper is told to draw its bubbles
		// again.
		Intent showIntent = new Intent();
        showIntent.setAction(NoteWallpaperBase.ACTION_SHOW_BUBBLE);  
        sendBroadcast(showIntent);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Sent as an ordered broadcast; any exception is printed and the activity carries on.
		Intent hiddenIntent = new Intent(NoteWallpaperBase.ACTION_HIDDEN_BUBBLE); 
		try {
            sendOrderedBroadcast(hiddenIntent, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent showIntent = new Intent();
        showIntent.setAction(NoteWallpaperBase.ACTION_SHOW_BUBBLE);  
        sendBroadcast(showIntent);
	}



	public List<Bubble> getBubbles(){
		BubbleDao bubble = new BubbleDao(getApplicationContext());
		return bubble.getScrollData();
	}
	
	/**
	 * Clears the grid and adds one bubble view per stored bubble, in list order, each with the
	 * flow animation; the same grid object is returned.
	 */
	FixGridLayout toRows(List<Bubble> bubbles, FixGridLayout layoutTable) {
		layoutTable.removeAllViews();
		AnimationSet animationSet = new AnimationSet(true);
		for (int i = 0; i < bubbles.size(); i++) {
			SingleBubbleLayout singleBubble = new SingleBubbleLayout(layoutTable.getContext(), 
					bubbles.get(i).getContent(), bubbles.get(i).getTimeStart(), 
					bubbles.get(i).getId());
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.flow);
			//singleBubble flow
			singleBubble.setAnimation(anim);
			animationSet.addAnimation(anim);
			layoutTable.addView(singleBubble);
		}
		animationSet.start();
		return layoutTable;
	}
	
	/**
	 * Draws one bubble: a translucent circle, the text rows centred inside it, the bubble image
	 * over them and an optional timer badge.
	 */
	public  class MyBubbleView extends View {
		
		private int TEXT_FONT_SIZE = 16;
		private double textHeigth = 0, bubbleWidth = 0;
		Vector<String> strRow = null;
		Paint p1 = new Paint();
		/**
		 * Pixels added to the text circle's diameter so the frame image has a margin around the
		 * text.
		 */
		double REDUNCDANCY = 8;
		int bubbleWidthRedun = 0; 
		AlterableParent parent;
		Bitmap newBubble = null, timerBubble = null;
		
		public MyBubbleView(Context context, String text, String period, 
				AlterableParent parent, Resources r) {
			super(context);
			this.parent = parent;
			// The constructor replaces the default 16 with this dimension, in pixels.
			TEXT_FONT_SIZE = r.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
			p1.setTextSize(TEXT_FONT_SIZE);
			p1.setColor(Color.BLACK);
			p1.setStrokeWidth(4);
			p1.setAntiAlias(true);
			p1.setTypeface(Typeface.create(Typeface.MONOSPACE,Typeface.BOLD));

			updateByText(text, period);
			
			setClickable(true);
			//oncliked listen
			setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					parent.alterTo(SingleBubbleLayout.VIEW_EDIT);
				}
			});
		}
		
		/**
		 * PerfectScheme splits the text into rows and gives the circle they fit in. Example:
		 * radius 45.6 gives bubbleWidth 91 and a side of 99, and the timer badge is 0.17 × 99 =
		 * 16.83, truncated to 16 px. A blank period means no alarm time, so no badge.
		 */
		public void updateByText(String text, String period)
		{
			PerfectScheme ps = new PerfectScheme(text, TEXT_FONT_SIZE, p1);
			textHeigth = (int)ps.getHeight(); 
			bubbleWidth = (int)(ps.getRadius() * 2);
			bubbleWidthRedun = (int)(bubbleWidth + REDUNCDANCY);
			newBubble = Bitmap.createScaledBitmap(imageBubble, bubbleWidthRedun, 
					bubbleWidthRedun, true); 
			if (!"".equals(period.trim())) {
				timerBubble = Bitmap.createScaledBitmap(imageTimerBubble, 
						(int)(bubbleWidthRedun * 0.17), 
						(int)(bubbleWidthRedun * 0.17), 
						true);
			} else {
				timerBubble = null;
			}
			strRow = ps.getRows();
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bubbleWidthRedun, bubbleWidthRedun);
			// The size is fixed here, and SingleBubbleLayout copies it through
			// getBubbleWidthRedun, so this must run before the owner sizes itself.
			setLayoutParams(params);
		}

		@Override
		@SuppressLint("DrawAllocation")
		protected void onDraw(Canvas canvas) {
			// Order matters: background, then text, then the frame image on top, so the image
			// covers the edge of the text area.
			draw(canvas, p1, getResources());
		}
		
		public void draw(Canvas c, Paint p1, Resources r) {
			drawbackground(c, p1, r);
			drawMultilineText(c, p1);
			drawTextFrame(c, p1, r);
		} 
		  
		public void drawbackground(Canvas c, Paint p1, Resources r) {
			p1.setColor(Color.argb(84, 255, 255, 255));
			// Centre and radius are half the side in integer division, so an odd side of 99 gives
			// 49.
			c.drawCircle(bubbleWidthRedun / 2, bubbleWidthRedun / 2, bubbleWidthRedun / 2, p1);
		}
		
		/**
		 * drawBitmap uses the paint's alpha, so the frame takes the alpha of the last colour set,
		 * which is opaque after at least one text row.
		 */
		public void drawTextFrame(Canvas c, Paint p1, Resources r) {
			c.drawBitmap(newBubble, 0, 0, p1);
			if (timerBubble != null) {
				c.drawBitmap(timerBubble, 0, 0, p1);
			}
		}
		
		/**
		 * Each trimmed row is centred horizontally. The baseline of row i is (side − textHeight)/2
		 * + (i+1) × font size, which centres the block vertically. Example: side 99, height 48 and
		 * font 24 put row 0 at 49.5 and row 1 at 73.5.
		 */
		public void drawMultilineText(Canvas c, Paint p1) {
			for (int i = 0; i < strRow.size(); i++) {
				p1.setColor(Color.rgb(12, 24, 80));
				float lineWidth = p1.measureText(strRow.get(i).trim());
				c.drawText(strRow.get(i).trim(), (bubbleWidthRedun - lineWidth) / 2, 
						(float)((bubbleWidthRedun - textHeigth) / 2) + (i + 1) * TEXT_FONT_SIZE, p1);
			}
		}
		
		
		public int getBubbleWidthRedun() {
			return bubbleWidthRedun;
		}
	}
	
	interface ManagerClient {
		String getDisplayState();
		void onAnotherEdit();
	}
	
	/**
	 * charging first turns back every registered client still in edit state, then registers the
	 * caller once. backAll reports whether any client was turned back.
	 */
	class SingletonEditingManager {
		Vector<ManagerClient> clients = new Vector<ManagerClient>();
		
		public void charging(ManagerClient client) {
			backAll();
			if (!clients.contains(client))
				clients.add(client);
		}
		
		public boolean backAll() {
			boolean ret = false;
			for (int it = 0; it < clients.size(); it++) {
				if (SingleBubbleLayout.VIEW_EDIT.equals(clients.get(it).getDisplayState())) {
					clients.get(it).onAnotherEdit();
					ret = true;
				}
			}
			return ret;
		}
		
	}

	@Override
	public  void onBackPressed() {
		// Back closes the open editor if there is one, and only finishes the activity when none
		// was in edit state.
		boolean ret = sManager.backAll();
		if (!ret)
			finish();
	}

	interface AlterableParent {
		void alterTo(String viewName);
		void delete();
		void update(String text);
		int getID();
	}

	/**
	 * Holds both views for one bubble and shows one at a time. currentState tells the manager
	 * which is showing.
	 */
	public class SingleBubbleLayout extends LinearLayout implements AlterableParent, ManagerClient {
		
		public static final String VIEW_BUBBLE = "rallatix.wallpaper.bubbleedit.singlebubblelayout.viewtype.bubble";	
		public static final String VIEW_EDIT = "rallatix.wallpaper.bubbleedit.singlebubblelayout.viewtype.edit";
		
		MyBubbleView mbv;
		MyBubbleEditView mbev;
		String text = "";
		InputMethodManager imm;
		String currentState = VIEW_BUBBLE;
		int bubble_id;
		String period;
		/*
		 * 自动添加自身的东西
		 * 需要知道谁是自己的父亲
		 * 需要是一个changeable view
		 */
		public SingleBubbleLayout(Context context, String content, 
						String period, int bubble_id) {
			super(context);
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			text = content;
			this.bubble_id = bubble_id;
			this.period = period;
			// Both the editor and the bubble view are built here and swapped later by alterTo. A
			// bubble_id of NEW_ID marks a bubble not yet stored.
			mbev = new MyBubbleEditView(getContext(), content, period, this);
			mbv = new MyBubbleView(getContext(), content, period,  this, getResources());
			
			LayoutParams params = new LayoutParams(mbv.getBubbleWidthRedun(), mbv.getBubbleWidthRedun());
			setLayoutParams(params);
			
			addView(mbv);
		}


		@Override
		public void alterTo(String viewName) {
			// Compares references, so it works only when callers pass the VIEW_BUBBLE or VIEW_EDIT
			// constants themselves; an equal string built elsewhere matches neither branch.
			if (VIEW_BUBBLE == viewName) {
				alterToBubbleView();
			} else if (VIEW_EDIT == viewName) {
				alterToEditView();
			}
		}
		
		/**
		 * Does nothing when this layout is no longer in the grid, so the repeated calls made by
		 * delete and update are harmless.
		 */
		public void removeSelf() {
			if (findView(layoutTableBubble, this) != null)
				layoutTableBubble.removeView(findView(layoutTableBubble, this));
		}
		
		/**
		 * Depth-first search returning target itself if it lies anywhere below from, otherwise
		 * null.
		 */
		View findView(ViewGroup from, View target) {
			for (int item = 0; item < from.getChildCount(); item++) {
				if (from.getChildAt(item) == target) 
					return from.getChildAt(item);
				else if (from.getChildAt(item) instanceof ViewGroup) {
					if (findView((ViewGroup)from.getChildAt(item), target) != null) 
						return findView((ViewGroup)from.getChildAt(item), target);
				}
			}
			return null;
		}

		@Override
		public String getDisplayState() {
			return currentState;
		}
		
		void alterToBubbleView() {
			// An id of NEW_ID marks a bubble that was never saved, so leaving its editor drops it
			// from the grid. update assigns a real id before back() runs, which keeps a just-saved
			// bubble.
			if (NEW_ID == bubble_id) removeSelf();
			// Swapping back to the bubble view resizes the layout to the bubble's diameter. It
			// also shows the bottom bar again and stops the scroll view tracking this layout.
			removeAllViews();
			addView(mbv);
			LayoutParams params = new LayoutParams(mbv.getBubbleWidthRedun(), mbv.getBubbleWidthRedun());
			setLayoutParams(params);
			layoutCoral.setVisibility(View.VISIBLE);
			currentState = VIEW_BUBBLE;
			
			scrollView.caringView(null);
			// The picker's answer belongs to this editor alone, so it is dropped as the editor
			// closes; a later bubble starts with no time.
			setting_time = "";
			setting_id = -10;
			notice_set = false;
			
			// The editor's window token is used, so the keyboard opened for the text field is
			// closed.
			imm.hideSoftInputFromWindow(mbev.textEditor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		void alterToEditView() {
			// Must come before currentState changes, because backAll would otherwise turn this
			// layout straight back when it calls it.
			sManager.charging(this);
			removeAllViews();
			// update may have changed period, so the editor gets the latest value and its timer
			// icon is refreshed before showing.
			mbev.period = period;
			mbev.updateTimerImage();
			addView(mbev);
			// The layout takes the editor's fixed square size from bubbleEditSize.
			LayoutParams params = new LayoutParams(mbev.getLayoutParams().width, mbev.getLayoutParams().height);
			setLayoutParams(params);
			// The add bar is hidden while editing and comes back in alterToBubbleView.
			layoutCoral.setVisibility(View.GONE);
			currentState = VIEW_EDIT;
			
			// The scroll view keeps this editor in sight when the keyboard shrinks it.
			scrollView.caringView(this);
			
			mbev.textEditor.setFocusable(true);
			mbev.textEditor.requestFocus();
			if (NEW_ID == bubble_id) 
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			// Puts the cursor after the existing text so typing appends.
			mbev.textEditor.setSelection(mbev.textEditor.getText().length());
			imm.showSoftInput(mbev.textEditor, 0);
		}
		
		@Override
		public void onAnotherEdit() {
			alterToBubbleView();
		}

		@Override
		public void delete() {
			// This also removes the view itself, since alterToBubbleView only removes bubbles
			// whose id is NEW_ID. The alarm is cancelled under the same id it was set with.
			BubbleDao bubble = new BubbleDao(getApplicationContext());
			bubble.delete(bubble_id);
			alterToBubbleView();
			removeSelf();
			Toast.makeText(getBaseContext(), "成功删除", Toast.LENGTH_SHORT).show();
			
			cancelSystemNotification(bubble_id, BubbleEditActivity.this);
		}

		@Override
		public void update(String text) {
			// Blank or whitespace-only text is refused with a toast, and nothing is stored.
			if (!text.trim().equals("")) {
				// When the auto_seperate setting is on and no alarm was chosen, text with an inner
				// space becomes several bubbles. Example: "milk eggs  bread" splits on single
				// spaces into milk, eggs, an empty piece and bread; the empty piece is skipped,
				// giving three new bubbles with no time.
				if (text.trim().contains(" ") && pref.getBoolean("auto_seperate", false)
						&& !notice_set) {
					BubbleDao bubble = new BubbleDao(getApplicationContext());
					String[] texts = text.trim().split(" "); 
					for (String txt : texts) {
						if (!txt.trim().equals("")) {
							int id = (int)bubble.insert(new Bubble(txt));
							SingleBubbleLayout singleBubble = new SingleBubbleLayout(
									getBaseContext(), txt, "", id);
							layoutTableBubble.addView(singleBubble);
						}
					}
					// The original bubble is replaced by the pieces, so it is removed from storage,
					// from the alarms and from the grid.
					bubble.delete(bubble_id);
					cancelSystemNotification(bubble_id, BubbleEditActivity.this);
					removeSelf();
					return ;
				}
				if (NEW_ID == bubble_id) {
					BubbleDao bubble = new BubbleDao(getApplicationContext());
					// The picker result applies only when its returned id matches this bubble; for
					// a new bubble both ids are NEW_ID. setting_id is -10 until the picker answers
					// and again once the editor closes, and a missing ID_FROM reads as -2, so
					// neither matches a bubble.
					if (bubble_id == setting_id && !setting_time.equals(""))
					{
						if (notice_set) {
							period = setting_time;
							// The id returned by insert becomes this bubble's id, so
							// alterToBubbleView keeps the view and the alarm uses the same id as
							// its request code.
							bubble_id = (int) bubble.insert(new Bubble(text.trim(), setting_time));
							setSystemNotification(bubble_id, setting_time, text.trim(), BubbleEditActivity.this);
						} else {
							setting_time = "";
							period = setting_time;
							bubble_id = (int) bubble.insert(new Bubble(text.trim(), setting_time));
						}
					} else {
						setting_time = "";
						period = setting_time;
						bubble_id = (int) bubble.insert(new Bubble(text.trim(), setting_time));
					}
					// Redrawn with setting_time, which is empty unless an alarm was set.
					mbv.updateByText(text.trim(), setting_time);
					Toast.makeText(getBaseContext(), "成功添加", Toast.LENGTH_SHORT).show();
				} else {
					// A stored bubble always gets its new content. Its time changes only when the
					// picker answered for this id: a set notice stores the time and sets the
					// alarm, and a cleared one blanks the time and cancels the alarm.
					BubbleDao bubble = new BubbleDao(getApplicationContext());
					Bubble newBubble = bubble.find(bubble_id);
					newBubble.setContent(text.trim());
					if (bubble_id == setting_id && !setting_time.equals("")) {
						if (notice_set) {
							period = setting_time;
							newBubble.setTimeStart(setting_time);
							setSystemNotification(bubble_id, setting_time, text.trim(), BubbleEditActivity.this);
						} else {
							setting_time = "";
							period = setting_time;
							newBubble.setTimeStart(setting_time);
							cancelSystemNotification(bubble_id, BubbleEditActivity.this);
						}
					}
					bubble.update(newBubble);
					// period keeps its old value when the picker did not answer, so the timer
					// badge stays as it was.
					mbv.updateByText(text.trim(), period);
					Toast.makeText(getBaseContext(), "成功更新", Toast.LENGTH_SHORT).show();
				}  
			} else {
				Toast.makeText(BubbleEditActivity.this, "气泡文字不能为空", Toast.LENGTH_SHORT).show();
			}
			
		}

		void refleshLayout() {
			List<Bubble> bubbles = getBubbles();
			// Reloads every stored bubble and rebuilds the whole grid.
			layoutTableBubble = toRows(bubbles, layoutTableBubble);
		}

		@Override
		public int getID() {
			// Stays NEW_ID until the first save, which the delete button and the time picker rely
			// on.
			return bubble_id;
		}


	}
	
	/**
	 * Inflates R.layout.bubble_edit into itself and finds its parts by tag. It sizes the text area
	 * to the whole bubbleEditSize square and each button to 17% of it, so a 300 px side gives 51
	 * px buttons.
	 */
	public class MyBubbleEditView extends RelativeLayout {
		
		EditText textEditor;
		/**
		 * Arms the two-tap delete for stored bubbles; a delayed reset clears it.
		 */
		boolean canDelete = false;
		final AlterableParent _parent;
		String period;
		ImageView iv_btntimesetting;
		
		public MyBubbleEditView(Context context, String text, String period, AlterableParent parent) {
			super(context);
			_parent = parent;
			this.period = period;
			
			int width = getResources().getDimensionPixelSize(R.dimen.bubbleEditSize);
			int height = width;
			LayoutParams params = new LayoutParams(width, height);
			setLayoutParams(params);
			
			RelativeLayout pageSwitch = (RelativeLayout)getLayoutInflater().inflate(R.layout.bubble_edit, this);
			textEditor = (EditText)pageSwitch.findViewWithTag("editor");
			textEditor.setText(text);
			
			View wrapper = pageSwitch.findViewWithTag("textwrapper");
			View btnsubmit = pageSwitch.findViewWithTag("btnsubmit");
			View btnback = pageSwitch.findViewWithTag("btnback");
			final View btntimesetting = pageSwitch.findViewWithTag("btntimesetting");
			View btndelete = pageSwitch.findViewWithTag("btndelete");
			
			iv_btntimesetting = (ImageView) btntimesetting;
			if (period.trim().length() == 0) {
				iv_btntimesetting.setImageResource(R.drawable.bubbleuntimered);
			} else {
				iv_btntimesetting.setImageResource(R.drawable.bubbletimered);
			}
			
			resetSize(wrapper, width, height);
			resetSize(btnsubmit, (int)(width * 0.17), (int)(height * 0.17));
			resetSize(btnback, (int)(width * 0.17), (int)(height * 0.17));
			resetSize(btntimesetting, (int)(width * 0.17), (int)(height * 0.17));
			resetSize(btndelete, (int)(width * 0.17), (int)(height * 0.17));
			
			btnback.setClickable(true);
			btnback.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					MyBubbleEditView.this.back();
				}
			});
			
			btntimesetting.setClickable(true);
			btntimesetting.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Intent datePicking = new Intent(getBaseContext(), 
							TimePickerForBev.class);
					Bundle bundle = new Bundle();
					// The picker gets this bubble's id and current period; the id it sends back is
					// matched against this bubble in update.
					bundle.putInt("ID", _parent.getID());
					bundle.putString("Period", MyBubbleEditView.this.period);
					datePicking.putExtras(bundle);
					setTimepickerPoper((ImageView)btntimesetting);
					BubbleEditActivity.this.startActivityForResult(datePicking, REQUEST_NOTICE_SET);
				}
			});
			
			btnsubmit.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Only an empty string is caught here; whitespace-only text reaches update and
					// is refused there.
					if (textEditor.getText().toString().length() <= 0) {
						Toast.makeText(getBaseContext(), "不能为空", Toast.LENGTH_SHORT).show();
					} else {
						MyBubbleEditView.this.update(textEditor.getText().toString());
					}
				}
			});
			
			final ImageView ivSubmit = (ImageView) btnsubmit;
			textEditor.addTextChangedListener(new TextWatcher(){
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void afterTextChanged(Editable s) {
					// Runs only when the text changes, so the submit icon and clickability follow
					// the trimmed text from the first edit on.
					if (s.toString().trim().equals("")) {
						ivSubmit.setImageResource(R.drawable.btn_sumbit);
						ivSubmit.setClickable(false);
					} else {
						ivSubmit.setClickable(true);
						ivSubmit.setImageResource(R.drawable.btn_sumbit_ok);
					}
				}
			});
			
			final ImageView ivDelete = (ImageView) btndelete;
			final Handler handler = new Handler();
			final Runnable setStateBack = new Runnable() {
				@Override
				public void run() {
					setCanDelete(false);
					ivDelete.setImageResource(R.drawable.btn_delete);
				}
			};
			btndelete.setClickable(true);
			btndelete.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// An unsaved bubble is dropped on one tap. A stored one needs a second tap
					// within 2000 ms of the first, after which setStateBack disarms it.
					if (NEW_ID == _parent.getID()) {
						MyBubbleEditView.this.delete();
					} else {
						if (getCanDelete()) {
							MyBubbleEditView.this.delete();
						} else {
							setCanDelete(true);
							ivDelete.setImageResource(R.drawable.btn_delete_ok);
							handler.postDelayed(setStateBack, 2000);
						}
					}
				}
			});
		}

		/**
		 * An empty or blank period shows the unset icon, and any other value shows the set icon.
		 */
		void updateTimerImage() {
			if (period.trim().length() == 0) {
				iv_btntimesetting.setImageResource(R.drawable.bubbleuntimered);
			} else {
				iv_btntimesetting.setImageResource(R.drawable.bubbletimered);
			}
		}
		
		void setCanDelete(boolean canDelete) {
			this.canDelete = canDelete;
		}
		boolean getCanDelete() {
			return canDelete;
		}
		
		void back() {
			_parent.alterTo(SingleBubbleLayout.VIEW_BUBBLE);
		}
		/**
		 * update runs before back so the bubble view already has its new size when
		 * alterToBubbleView copies it.
		 */
		void update(String text) {
			_parent.update(text);
			back();
		}
		void delete() {
			_parent.delete();
		}
		/**
		 * Changes the view's existing layout params in place, so the view must already have them,
		 * as views from the inflated layout do.
		 */
		void resetSize(View v, int width, int height) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = width;
			lp.height = height;
			v.setLayoutParams(lp);
		}
		
		public int getBubbleWidthRedun() {
			return 200;
		}

		
		
	}
	
	
	/**
	 * The broadcast goes to AlarmReceiver, and the bubble id serves as the request code.
	 * FLAG_UPDATE_CURRENT refreshes the extras, so setting again for the same id replaces the
	 * earlier alarm. RTC_WAKEUP fires at the wall-clock time parsed from datetime.
	 */
	public static void setSystemNotification(int id, String datetime, String text, Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("rallatix.wallpaper.bubblenote.action.Alarm");
		intent.addCategory("rallatix.wallpaper.bubblenote.category.Alarm");
		intent.putExtra(AlarmReceiver.EXTRA_TEXT, text);
		intent.putExtra(AlarmReceiver.EXTRA_ID, id);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 
				id,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, TimePickerForBev.str2Date(datetime).getTime(), pendingIntent);
	}
	
	
	/**
	 * Rebuilds the same component, action, category and request code used by
	 * setSystemNotification; extras are not part of intent matching, so this pending intent
	 * matches the one that was set and cancel removes its alarm.
	 */
	public static void cancelSystemNotification(int id, Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("rallatix.wallpaper.bubblenote.action.Alarm");
		intent.addCategory("rallatix.wallpaper.bubblenote.category.Alarm");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 
				id,
				intent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent);
	}
	
	
	/*
	 * scroll view that keeps the bubble being edited in sight when its size changes
	 */
	class MyScrollView extends ScrollView {
		
		View caredView = null;
		
		public MyScrollView(Context context) {
			super(context);
		}
		
		public void caringView(View v) {
			caredView = v;
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
			if (caredView != null) {
				// getTop is measured from the view's parent, the grid at the top of the scrolled
				// content.
				int bubbleBottom = caredView.getTop() + caredView.getHeight();
				int bubbleScreenBottom = bubbleBottom - getScrollY();
				if (bubbleScreenBottom > h) {
					final int scrollY = bubbleBottom - h;
					(new Handler()).post(new Runnable() {
						@Override
						public void run() {
							setScrollY(scrollY);
						}
					});
				}
			}
		}
		
	};
	
	/**
	 * Stores the icon of the editor that opened the picker, so onActivityResult can change it.
	 */
	void setTimepickerPoper(ImageView iv) {
		timepickerPoper = iv;
	}
	ImageView timepickerPoper = null;
}
