/*
 * Lets the user pick a future date and time for a bubble's reminder, then saves it and schedules a
 * notification. onCreate seeds both pickers with the current time. Their change listeners keep the
 * mYear to mMinute fields and the two formatted builders in step, so the submit handler only has
 * to join the strings. The bubble ID and text arrive as intent extras. A time later than now
 * updates the bubble's start time through BubbleDao and finishes with RESULT_CODE_OK, while the
 * back button finishes with RESULT_CODE_CANCEL.
 */
package cn.talrerex.qipao.apks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import rallatix.wallpaper.bubblenote.Bubble;

public class TimePickerforAlarm extends Activity {
    
	public final static int  REQUEST_CODE =1;
	public final static int RESULT_CODE_OK =2;
	public final static int RESULT_CODE_CANCEL =3;
	public final static String ID ="ID_FROM";
	public final static String RESOURCE_ACTIVITY ="ACTIVITY_FROM";
	public final static String NOTICE_SET ="BOOL_NOTICE_SET";
	public final static String DATE ="DATE_STRING";
	public final static String TIME ="TIME_STRING";
	
	private CheckBox isChecked =null;
	private Button btn_sumbit=null;
	private Button btn_back =null;
	private DatePicker datePicker = null;
	private TimePicker timePicker = null;
	/**
	 * Hold the picked date as year-MM-dd and the time as HH:mm; they are rebuilt on every picker
	 * change and read by the submit handler.
	 */
	private StringBuilder setting_date = null;
	private StringBuilder setting_time = null;
	private int mYear;
	/**
	 * mMonth is zero-based, as Calendar and DatePicker give it, and is only shifted by one when
	 * formatted.
	 */
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Bubble ID from the "ID" extra, -2 when the extra is absent.
	 */
	private int idFromBE; 
	private String contentStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_time_picker);
		isChecked =(CheckBox)findViewById(R.id.checkBox);
		btn_sumbit = (Button)findViewById(R.id.btn_sumbit2);
		btn_back = (Button)findViewById(R.id.btn_back2);
		datePicker = (DatePicker)findViewById(R.id.date_picker2);
		timePicker =(TimePicker)findViewById(R.id.time_picker2);
		timePicker.setIs24HourView(true);
		//初始化时间数据
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR); 
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		// The checkbox is hidden, and initializeViews unchecks it before its listener exists, so
		// both pickers stay enabled.
		isChecked.setChecked(true);
		isChecked.setVisibility(View.GONE);
		initializeViews();
		initializePickers();
		// Builds the initial strings from the current time, so submitting without touching the
		// pickers still has values to save.
		setDateTime();
		setTimeOfDay();
	}
	
	private void setDateTime()
	{
		// Zero-pads month and day: mMonth 8 and mDay 5 give "-09-05" after the year.
		setting_date =new StringBuilder().append(mYear).append("-")
					.append( (mMonth + 1)<10? ("0"+ (mMonth + 1)) : (mMonth + 1) ).append("-")
					.append(mDay<10?("0"+mDay):mDay);
	}
	
	private void setTimeOfDay()
	{
		// Zero-pads both parts, so hour 7 and minute 3 give "07:03".
		setting_time = new StringBuilder()
		.append((mHour<10)?("0"+mHour):mHour).append(":")
		.append((mMinute<10)?("0"+mMinute):mMinute);
	}
	
	private void initializePickers(){
		// Each date change copies the new values into the fields and rebuilds setting_date; the
		// time listener below does the same for setting_time.
		datePicker.init(mYear,mMonth,mDay,new DatePicker.OnDateChangedListener(){
			@Override
			public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
				mYear =year;
				mMonth =monthOfYear;
				mDay =dayOfMonth;
				setDateTime();
			}
				
		});	
		
		timePicker.setCurrentHour(mHour);
		timePicker.setCurrentMinute(mMinute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				mHour =hourOfDay;
				mMinute =minute;			
				setTimeOfDay();
			}
			
		});	
	}
	
	private void initializeViews() {
		//初始化时间控件显示状态
		isChecked.setChecked(false);
		datePicker.setEnabled(true);
		timePicker.setEnabled(true);
		//读取传入的气泡ID和内容
		Intent intentGet = getIntent();
		idFromBE = intentGet.getIntExtra("ID",-2);
		contentStr =intentGet.getStringExtra("CONTENT");
		TimePickerForBev.resizePikcer(datePicker, getResources());
		TimePickerForBev.resizePikcer(timePicker, getResources());
		//为各个组件的点击事件设定点击响应
		isChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking disables both pickers; checking enables them again.
				if(!isChecked)
				{	
					datePicker.setEnabled(false);
					timePicker.setEnabled(false);
				}
				else
				{
					datePicker.setEnabled(true);
					timePicker.setEnabled(true);
				}
				
			}
			
		});
		
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TimePickerforAlarm.this.setResult(RESULT_CODE_CANCEL);
				TimePickerforAlarm.this.finish();
			}
				
		});
		
		btn_sumbit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 String time =new StringBuilder(setting_date.toString()).append(" ").append(setting_time.toString()).toString();
				Date currentTime =new Date();
				// Only a time strictly after now is saved; a time before now shows a toast and
				// keeps the activity open, and a time equal to now matches neither branch.
				if(TimePickerForBev.str2Date(time).after(currentTime))
				{
					// Loads the bubble by ID, sets its start time to the chosen string and writes
					// it back, then schedules the notification with the trimmed content.
					BubbleDao bubble =new BubbleDao(getApplicationContext());
					Bubble newBubble =bubble.find(idFromBE);
					newBubble.setTimeStart(time);
					bubble.update(newBubble);
					BubbleEditActivity.setSystemNotification(idFromBE,time,contentStr.trim(), TimePickerforAlarm.this);
					TimePickerforAlarm.this.setResult(RESULT_CODE_OK);
					TimePickerforAlarm.this.finish();
				}
				else if(TimePickerForBev.str2Date(time).before(currentTime))
				{
					Toast.makeText(getApplicationContext(), "提醒时间必须晚于当前时间", Toast.LENGTH_SHORT).show();
				}
				
			}
				
		});	
	}

}
