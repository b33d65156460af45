/*
 * Activity that lets the user pick a reminder date and time and returns it to the caller as extras
 * under DATE, TIME, ID and NOTICE_SET. onCreate seeds the fields from the current time, lets an
 * incoming "Period" extra override them, then fills the pickers. The pickers' listeners keep mYear
 * to mMinute and the two formatted builders in step, and submit reads only those builders. The
 * checkbox switches the reminder on or off; when it is unchecked, any time is accepted. Its static
 * helpers, which shrink picker columns and parse yyyy-MM-dd HH:mm text, are also used by
 * TimePickerforAlarm.
 */
package rallatix.wallpaper.bubblenote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimePickerForBev extends Activity {
	private CheckBox isChecked = null;
	private Button btn_sumbit = null;
	private Button btn_back = null;
	private DatePicker datePicker = null;
	private TimePicker timePicker = null;
	private StringBuilder setting_date = null;
	private StringBuilder setting_time = null;
	
	/**
	 * Note id from the "ID" extra, -2 when absent; it is returned unchanged under ID.
	 */
	private int idFromBE; 
	public final static String ID = "ID_FROM";
	public final static String DATE = "DATE_STRING";	
	public final static String TIME = "TIME_STRING";	
	public final static String NOTICE_SET = "BOOL_NOTICE_SET";
	public final static String RESOURCE_ACTIVITY = "ACTIVITY_FROM";
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	/**
	 * Existing reminder as yyyy-MM-dd HH:mm text from the "Period" extra; null or empty means
	 * there is none.
	 */
	String Period ;//如果有，需要设定日期默认值，和复选框默认为选中
	
	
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
		// Must run before the Period check, since it reads Period from the Intent and installs the
		// checkbox listener that the setChecked(true) below relies on to enable the pickers.
		initializeViews();	
		//初始化时间
		if(Period != null && !Period.equals(""))
		{
			isChecked.setChecked(true);
			// The text is split on a single space into a date part and a time part; a Period with
			// no space throws on the index 1 access.
			String[] timeGets = Period.trim().split(" ");
			String theDatePart = timeGets[0];
			String theTimePart = timeGets[1];

			String[] dateParts = theDatePart.split("-");
			String[] timeParts = theTimePart.split(":");			

			mYear = Integer.parseInt(dateParts[0]); 	        
			mMonth = Integer.parseInt(dateParts[1]) - 1 ;	//Calendar 中是0-11        
			mDay = Integer.parseInt(dateParts[2]);
			mHour = Integer.parseInt(timeParts[0]);	        
			mMinute= Integer.parseInt(timeParts[1]);
		}
		
        // The pickers are filled after Period parsing so they show the stored value, and both
        // builders are then built once so submit works even if no picker is touched.
        initializePickers();
        setDateTime();  
        setTimeOfDay(); 
	}
	
    /**
     * Builds yyyy-MM-dd from the fields, padding month and day; mMonth 2 and mDay 5 give "-03-05"
     * after the year, since mMonth is 0-based.
     */
    private void setDateTime() { 
        setting_date = new StringBuilder().append(mYear).append("-") 
                .append((mMonth+1)<10?"0"+(mMonth+1):(mMonth+1)).append("-") 
                .append((mDay < 10) ? "0" + mDay : mDay); 
    } 
      
    /**
     * Builds HH:mm; mHour 9 and mMinute 5 give "09:05", the form str2Date parses.
     */
    private void setTimeOfDay() { 
        setting_time =new StringBuilder().append((mHour < 10) ? "0" + mHour : mHour).append(":") 
                .append((mMinute < 10) ? "0" + mMinute : mMinute); 
    }
	
    private void initializePickers() 
    {	        
        // init both sets the shown date and registers the listener, so later edits rewrite the
        // fields and setting_date.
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
            // These setters run before the time listener is attached, so the initial setting_time
            // comes from the setTimeOfDay call in onCreate.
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
		// Starts unchecked with both pickers disabled; the listener is added afterwards, so this
		// reset fires no callback.
		isChecked.setChecked(false);//复选框默认初始状态
		datePicker.setEnabled(false);
		timePicker.setEnabled(false);
		Intent intentGet = getIntent();
		idFromBE = intentGet.getIntExtra("ID", -2);//Intent数据,ID
		Period = intentGet.getStringExtra("Period");//Intent数据，事件
		//datetimepicker 尺寸适应
		resizePikcer(datePicker,getResources());
		resizePikcer(timePicker,getResources());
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
	    	   if(str2Date(time).after(currentTime) || !isChecked.isChecked())
	    	   {
				   Intent intent = new Intent();				   
				   intent.putExtra(DATE, setting_date.toString());
				   intent.putExtra(TIME, setting_time.toString());
				   intent.putExtra(ID, idFromBE);
				   // NOTICE_SET carries the checkbox state, so the caller can tell an unset
				   // reminder from a chosen one.
				   intent.putExtra(NOTICE_SET, isChecked.isChecked());
				   TimePickerForBev.this.setResult(Activity.RESULT_OK,intent);//返回结果
				   //并跳回
				   finish();
	    	   }
	    	   else if(str2Date(time).before(currentTime))
	    	   {
	    		   //比当前的时间还要早，不能提交
	    		   Toast toast = Toast.makeText(getApplicationContext(), "提醒时间必须晚于当前时间", Toast.LENGTH_SHORT); 
	    		   toast.show(); 
	    	   }
	       }
	    });

	}
	/**
	 * 设定 date picker time picker 大小
	 * */
	public static void resizePikcer (FrameLayout tp,Resources r)
    {       
        List<NumberPicker> npList = findNumberPicker(tp);        
        // With three NumberPicker columns found, the first gets 58dp and the others 48dp; with
        // two, both get 38dp; any other count leaves them unchanged.
        if (npList.size() == 3)
        {            
            resizeNumberPicker(npList.get(0),r,58);  
            resizeNumberPicker(npList.get(1),r,48);  
            resizeNumberPicker(npList.get(2),r,48);
        }      
        if (npList.size() == 2)
        {            
            resizeNumberPicker(npList.get(0),r,38);            
            resizeNumberPicker(npList.get(1),r,38);           
        }         
    }
	/**
	 * Depth-first search through direct children and nested LinearLayouts. The first nested
	 * LinearLayout holding any NumberPicker returns its list at once, so pickers found directly
	 * before it are dropped and later siblings are not searched. A null group gives an empty list.
	 */
	private static List<NumberPicker> findNumberPicker(ViewGroup viewGroup)
    {       
        List<NumberPicker> npList = new ArrayList<NumberPicker>();        
        View child = null;        
        if (null != viewGroup)
        {            
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {               
                child = viewGroup.getChildAt(i);                
                if (child instanceof NumberPicker)
                {                   
                    npList.add((NumberPicker) child);                    
                }
                else if (child instanceof LinearLayout)
                {                   
                    List<NumberPicker> result = findNumberPicker((ViewGroup) child);                 
                    if (result.size() > 0)
                    {                        
                        return result;                       
                    }                   
                }                
            }            
        }        
        return npList;        
    }

	/**
	 * Resets the width to wrap content, with zero side margins.
	 */
	private static void resizeNumberPicker(NumberPicker np, Resources r) 
    {
        int sideSize = TextFlow.dip2px(r,0);   //设置长度间距    
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(sideSize, 0, sideSize, 0); 
        np.setLayoutParams(params);       
    }
	private static void resizeNumberPicker(NumberPicker np, Resources r,int width) 
    {
        // width is in dp and converted by TextFlow.dip2px; the side margins are 0dp.
        int widthSize = TextFlow.dip2px(r,width);   //设置长度间距    
        int sideSize = TextFlow.dip2px(r,0);   //设置长度间距    
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthSize,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(sideSize, 0, sideSize, 0); 
        np.setLayoutParams(params);       
    }
	@SuppressLint("SimpleDateFormat")
	public static Date str2Date(String dateStr)
	{
		// Parses minute-precision text in the default time zone. On ParseException it falls back
		// to java.sql.Date.valueOf, which accepts only yyyy-[m]m-[d]d text and throws
		// IllegalArgumentException otherwise.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm"); 
		Date convertedDate = null; 
		try 
		{ 
			convertedDate = formatter.parse(dateStr); 
		} 
		catch (ParseException e) 
		{ 
			e.printStackTrace(); 
			convertedDate = java.sql.Date.valueOf(dateStr);
		} 
		return convertedDate;
	}	 
}
