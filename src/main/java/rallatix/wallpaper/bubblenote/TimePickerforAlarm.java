/*
 * Activity that sets a reminder time for an existing note directly. The chosen date and time are
 * written into the note's record through BubbleDao, and a system notification is scheduled before
 * the activity finishes with RESULT_CODE_OK; the back button returns RESULT_CODE_CANCEL. It reuses
 * the date_time_picker layout and TimePickerForBev's static helpers. The checkbox is hidden and
 * the pickers stay enabled, so submit depends only on the chosen time being later than now.
 */
package rallatix.wallpaper.bubblenote;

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

public class TimePickerforAlarm extends Activity {
	private CheckBox isChecked = null;
	private Button btn_sumbit = null;
	private Button btn_back = null;
	private DatePicker datePicker = null;
	private TimePicker timePicker = null;
	private StringBuilder setting_date = null;
	private StringBuilder setting_time = null;
	
	private int idFromBE; 
	public final static String ID = "ID_FROM";
	public final static String DATE = "DATE_STRING";	
	public final static String TIME = "TIME_STRING";	
	public final static String NOTICE_SET = "BOOL_NOTICE_SET";
	public final static String RESOURCE_ACTIVITY = "ACTIVITY_FROM";
	/**
	 * These codes go to setResult in place of the Activity result constants.
	 */
	public final static int RESULT_CODE_OK = 2;
	public final static int RESULT_CODE_CANCEL = 3;//默认点击back键的时候
	public static final int REQUEST_CODE = 1;
	
	/**
	 * Note text from the "CONTENT" extra; on submit it is trimmed and used as the notification
	 * text.
	 */
	private String contentStr;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_time_picker);
		isChecked = (CheckBox)findViewById(R.id.checkBox);
		btn_sumbit = (Button)findViewById(R.id.btn_sumbit2);
		btn_back = (Button)findViewById(R.id.btn_back2);
		datePicker = (DatePicker)findViewById(R.id.date_picker2);
		timePicker = (TimePicker)findViewById(R.id.time_picker2);
		timePicker.setIs24HourView(true);
		Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR); 	        
        mMonth = c.get(Calendar.MONTH);	        
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);	        
        mMinute = c.get(Calendar.MINUTE);

        // The checkbox is hidden, and initializeViews resets it to unchecked before its listener
        // exists, so neither call changes the pickers.
        isChecked.setChecked(true);
        isChecked.setVisibility(View.GONE);
		initializeViews();	
        initializePickers();
        // Both strings are built once up front so submit has the initial time even if no picker is
        // touched.
        setDateTime();  
        setTimeOfDay(); 
	}
	
    /**
     * Same yyyy-MM-dd padding as in TimePickerForBev; mMonth 11 and mDay 1 end in "-12-01".
     */
    private void setDateTime() { 
        setting_date = new StringBuilder().append(mYear).append("-") 
                .append((mMonth+1)<10?"0"+(mMonth+1):(mMonth+1)).append("-") 
                .append((mDay < 10) ? "0" + mDay : mDay); 
    } 
      
    /**
     * HH:mm with zero padding; hour 0 and minute 30 give "00:30".
     */
    private void setTimeOfDay() { 
        setting_time =new StringBuilder().append((mHour < 10) ? "0" + mHour : mHour).append(":") 
                .append((mMinute < 10) ? "0" + mMinute : mMinute); 
    }
	
    private void initializePickers() 
    {	        
        datePicker.init(mYear, 
                mMonth , 
                mDay,	                
                new DatePicker.OnDateChangedListener() 
                {	                	
	                    @Override	                
	                    public void onDateChanged(DatePicker view, int year,	                            
	                            int monthOfYear, int dayOfMonth) 
	                    {	                        
	                        mYear = year;	                        
	                        mMonth = monthOfYear;	                        
	                        mDay = dayOfMonth;	                        
	                        setDateTime();	                    
	                    }	                
                });	                
            // Set before the listener is attached, so the strings come from the setTimeOfDay call
            // in onCreate.
            timePicker.setCurrentHour(mHour);	                
            timePicker.setCurrentMinute(mMinute);	
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() 
            { 
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
                { 
                    mHour = hourOfDay; 
                    mMinute = minute; 
                    setTimeOfDay(); 
                } 

            }); 
	  	
	}
    
	
	private void initializeViews()
	{
		isChecked.setChecked(false);//复选框默认初始状态
		// The pickers are enabled here directly, since the hidden checkbox is never toggled by the
		// user.
		datePicker.setEnabled(true);
		timePicker.setEnabled(true);
		Intent intentGet = getIntent();
		idFromBE = intentGet.getIntExtra("ID", -2);//Intent数据,ID
		contentStr = intentGet.getStringExtra("CONTENT");//Intent数据，事件
		//datetimepicker 尺寸适应
		TimePickerForBev.resizePikcer(datePicker,getResources());
		TimePickerForBev.resizePikcer(timePicker,getResources());
		isChecked.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
	       @Override
	       public void onCheckedChanged(CompoundButton buttonView,	    			   boolean isChecked) {
	    	  //控制时间选择器是否可编辑
		      if (!isChecked) {
		    	  datePicker.setEnabled(false);
		    	  timePicker.setEnabled(false);
		      } else {
		    	  datePicker.setEnabled(true);
		    	  timePicker.setEnabled(true);
		      }
	    }
	    });
		//返回按钮的监听
		btn_back.setOnClickListener(new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {	    	  
	    	   //跳回
	    	   TimePickerforAlarm.this.setResult(RESULT_CODE_CANCEL); 
		       finish();
	       }
	    });
		//提交按钮监听
		btn_sumbit.setOnClickListener(new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {
	    	   //设定值的时间，和当前时间都要
	    	   String time = setting_date.toString() +" "+ setting_time.toString();
	    	   Date currentTime = new Date();//当前时间
	    	   //设定的时间在当前之前，就不能提交成功
	    	   if(TimePickerForBev.str2Date(time).after(currentTime))
	    	   {				   
				   //需要在此更新数据库
				   BubbleDao bubble = new BubbleDao(getApplicationContext());
				   Bubble newBubble = bubble.find(idFromBE);
				   // The stored start time is the same yyyy-MM-dd HH:mm text that str2Date just
				   // parsed.
				   newBubble.setTimeStart(time);
				   bubble.update(newBubble);	 	
				   //设置通知
				   BubbleEditActivity.setSystemNotification(idFromBE,time,contentStr.trim(),TimePickerforAlarm.this);
				   // setResult comes before finish so the caller receives RESULT_CODE_OK.
				   TimePickerforAlarm.this.setResult(RESULT_CODE_OK); 
				   //并跳回
				   finish();
	    	   }
	    	   else if(TimePickerForBev.str2Date(time).before(currentTime))
	    	   {
	    		   //比当前的时间还要早，那么就不保存到数据库
	    		   Toast toast = Toast.makeText(getApplicationContext(), "提醒时间必须晚于当前时间", Toast.LENGTH_SHORT); 
	    		   toast.show(); 
	    		   
	    	   }
	       }
	    });

	}	
}
