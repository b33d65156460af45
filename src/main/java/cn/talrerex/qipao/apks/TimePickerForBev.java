/*
 * An activity where the user picks a reminder date and time and returns them to the caller through
 * setResult. It reads the "ID" and "Period" extras. If Period holds a "yyyy-MM-dd HH:mm" value,
 * the checkbox is ticked and the pickers are preset to it; otherwise they show the current time.
 * Picker changes rewrite the mYear…mMinute fields and the two formatted strings. Submit checks the
 * chosen time against now and returns the strings, the id and the checkbox state. The static
 * helpers for resizing pickers and for str2Date, which StartTimeService also uses, live here too.
 */
package cn.talrerex.qipao.apks;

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

    public static final String TIME = "TIME_STRING";
    public static final String DATE = "DATE_STRING";
    public static final String ID = "ID_FROM";
    public static final String NOTICE_SET = "BOOL_NOTICE_SET";
    public static final String RESOURCE_ACTIVITY = "ACTIVITY_FROM";

    private CheckBox isChecked = null;
    private Button btn_sumbit = null;
    private Button btn_back = null;
    private DatePicker datePicker = null;
    private TimePicker timePicker = null;
    private StringBuilder setting_date = null;
    private StringBuilder setting_time = null;

    /**
     * This is -2 when the caller passes no "ID" extra. It is returned unchanged under the ID key.
     */
    private int idFromBE;
    String Period;
    private int mYear;  //当前年份
    /**
     * The month is zero-based, as in Calendar and DatePicker.
     */
    private int mMonth;  //当前月份
    private int mDay;   //当前日
    private int mHour;  //当前小时
    private int mMinute; //当前分钟

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_picker);

        isChecked = (CheckBox) findViewById(R.id.checkBox);
        btn_sumbit = (Button) findViewById(R.id.btn_sumbit2);
        btn_back = (Button) findViewById(R.id.btn_back2);
        datePicker = (DatePicker) findViewById(R.id.date_picker2);
        timePicker = (TimePicker) findViewById(R.id.time_picker2);
        timePicker.setIs24HourView(true);
        //初始化当前日期时间
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);   //获取当前年份
        mMonth = c.get(Calendar.MONTH);  //获取当前月份
        mDay = c.get(Calendar.DAY_OF_MONTH);  //获取当前日
        mHour = c.get(Calendar.HOUR_OF_DAY);  //获取当前时
        mMinute = c.get(Calendar.MINUTE);  //获取当前分钟
        // This call must come before the Period check, because it is what reads Period from the
        // intent. It also registers the checkbox listener, so the setChecked(true) below enables
        // the pickers.
        initializeViews();
        if (Period != null && !Period.equals("")) {
            isChecked.setChecked(true);

            // Splitting on a single space expects exactly one space between the date and time
            // parts, as in "yyyy-MM-dd HH:mm".
            String timeGets[] = Period.trim().split(" ");
            String theDatePart = timeGets[0];
            String theTimePart = timeGets[1];

            String dateParts[] = theDatePart.split("-");
            String timeParts[] = theTimePart.split(":");
            mYear = Integer.parseInt(dateParts[0]);
            //end mYear
            mMonth = Integer.parseInt(dateParts[1]) - 1;
            //end mMonth
            mDay = Integer.parseInt(dateParts[2]);
            //end mDay
            mHour = Integer.parseInt(timeParts[0]);
            //end mHour
            mMinute = Integer.parseInt(timeParts[1]);
            //end mMinute
        }//end if

        // The pickers are initialised only after the fields hold their final values. The two
        // string builders are also filled here so that a submit with no picker change still has
        // strings to read.
        initializePickers();
        setDateTime();
        setTimeOfDay();
    }

    private void setDateTime() {
        // The month and day are zero-padded to match the str2Date pattern. Example: mMonth 2 and
        // mDay 5 give "-03-05".
        setting_date = new StringBuilder().append(mYear).append("-")
                .append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
                .append("-").append((mDay < 10) ? "0" + mDay : mDay);
        //end append
    }

    private void setTimeOfDay() {
        // Example: hour 9 and minute 7 give "09:07".
        setting_time = new StringBuilder()
                .append((mHour < 10) ? "0" + mHour : mHour)
                .append(":")
                .append(((mMinute < 10) ? "0" + mMinute : mMinute));
        //end append
    }

    private void initializePickers() {
        datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {

            public void onDateChanged(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                //更新日期
                setDateTime();
            }
        });
        // The picker is in 24-hour view, so mHour (0–23) is used directly.
        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);
        timePicker
                .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                    public void onTimeChanged(TimePicker view, int hourOfDay,
                                              int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;
                        //更新时间
                        setTimeOfDay();
                    }
                });
    }

    private void initializeViews() {
        // The pickers start disabled. They follow the checkbox through the listener registered
        // below.
        isChecked.setChecked(false);
        datePicker.setEnabled(false);
        timePicker.setEnabled(false);
        Intent intentGet = getIntent();
        idFromBE = intentGet.getIntExtra("ID", -2);
        Period = intentGet.getStringExtra("Period");
        resizePikcer(datePicker, getResources());
        resizePikcer(timePicker, getResources());
        isChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {
                    datePicker.setEnabled(false);
                    timePicker.setEnabled(false);
                } else {
                    datePicker.setEnabled(true);
                    timePicker.setEnabled(true);
                }
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = setting_date.toString() + " " + setting_time.toString();
                //begin if
                Date currentTime = new Date();
                // The time is checked only while the checkbox is ticked. A time before now shows a
                // toast, and a time equal to now does nothing. With the checkbox off, the result
                // is returned whatever the time, and NOTICE_SET is false.
                if (!str2Date(time).after(currentTime) && isChecked.isChecked()) {
                    if (str2Date(time).before(currentTime)) {
                        Toast.makeText(getApplicationContext(), "提醒时间必须晚于当前时间", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    //设置Intent返回数据
                    Intent intent = new Intent();
                    intent.putExtra(DATE, setting_date.toString());
                    intent.putExtra(TIME, setting_time.toString());
                    intent.putExtra(ID, idFromBE);
                    intent.putExtra(NOTICE_SET, isChecked.isChecked());
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }

        });
    }

    /**
     * Three pickers found gives the first one 58 dp and the other two 48 dp. Two pickers, as in
     * the 24-hour time view, get 38 dp each. Any other count leaves the view unchanged.
     */
    public static void resizePikcer(FrameLayout tp, Resources r) {
        List<NumberPicker> npList = findNumberPicker(tp);
        if (npList.size() == 3) {

            resizeNumberPicker(npList.get(0), r, 58);

            resizeNumberPicker(npList.get(1), r, 48);
            resizeNumberPicker(npList.get(2), r, 48);
        }
        if (npList.size() == 2) {

            resizeNumberPicker(npList.get(0), r, 38);

            resizeNumberPicker(npList.get(1), r, 38);

        }

    }

    /**
     * This is a depth-first search that descends only into LinearLayout children. It returns the
     * first non-empty nested result at once, dropping any NumberPickers already collected at this
     * level.
     */
    private static List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
        List<NumberPicker> npList = new ArrayList<NumberPicker>();
        View child = null;
        if (null != viewGroup) {

            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                child = viewGroup.getChildAt(i);

                if (child instanceof NumberPicker) {

                    npList.add((NumberPicker) child);

                } else if (child instanceof LinearLayout) {
                    List<NumberPicker> result = findNumberPicker((ViewGroup) child);
                    if (result.size() > 0) {
                        return result;
                    }

                }

            }

        }
        return npList;

    }

    private static void resizeNumberPicker(NumberPicker np, Resources r) {
        // dip2px of 0 rounds to 0 px, so the side margins are zero.
        int sideSize = TextFlow.dip2px(r, 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(sideSize, 0, sideSize, 0);
        np.setLayoutParams(params);
    }

    private static void resizeNumberPicker(NumberPicker np, Resources r, int width) {
        // Example: 58 dp at density 2.0 gives 116 px wide.
        int widthSize = TextFlow.dip2px(r, width);
        int sideSize = TextFlow.dip2px(r, 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                widthSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(sideSize, 0, sideSize, 0);
        np.setLayoutParams(params);
    }

    @SuppressLint("SimpleDateFormat")
    public static Date str2Date(String str) { // 将输入的String类型的时间转化为Date类型的时间
        // Minutes are the finest unit, so seconds are dropped when comparing with the current
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure it falls back to java.sql.Date.valueOf. That method accepts only
            // a date-only "yyyy-[m]m-[d]d" string and throws IllegalArgumentException for any
            // other form.
            date = java.sql.Date.valueOf(str);
        }

        return date;
    }

}
