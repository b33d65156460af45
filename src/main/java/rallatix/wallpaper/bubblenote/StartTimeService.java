package rallatix.wallpaper.bubblenote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/* started at boot to reset the timer bubbles */
public class StartTimeService extends Service{
	BubbleDao bubble;
	List<Bubble> bubbles = new ArrayList<Bubble>();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		bubble=new BubbleDao(this);
		bubbles=bubble.getScrollData();
		Date dateCurrents=new Date();
		for(Bubble myBubble:bubbles){
			// An empty start time marks a bubble without a timer.
			if("".equals(myBubble.getTimeStart().trim())){
				//means this is not timered bubble,so continue loop.
			}else{
				//the bubble is set the timered start time
				Date alarmDate=TimePickerForBev.str2Date(myBubble.getTimeStart().trim());
				// Past times are cleared and saved, future ones are scheduled again; a time equal
				// to now matches neither branch.
				if(alarmDate.before(dateCurrents)){
					//out of date, so set the bubble time start to ""
					myBubble.setTimeStart("");
					bubble.update(myBubble);
				}else if(alarmDate.after(dateCurrents)){
					//reset system and notification
					BubbleEditActivity.setSystemNotification(myBubble.getId(),myBubble.getTimeStart(),myBubble.getContent(),this);
				}
			}
		}
		// All work runs in onCreate, so the service stops itself at once.
		stopSelf();
	}
	
	

}
