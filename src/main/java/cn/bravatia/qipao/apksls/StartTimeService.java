/*
 * When created, loads every note through BubbleDao. Notes whose start time has already passed have
 * it cleared and written back, and notes due later get their system notification scheduled again
 * through BubbleEditActivity. The service then stops itself, and it offers no binding.
 */
package cn.bravatia.qipao.apksls;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import rallatix.wallpaper.bubblenote.Bubble;
import rallatix.wallpaper.bubblenote.TimePickerForBev;

public class StartTimeService extends Service {

	BubbleDao bubble;
	List<Bubble> bubbles = new ArrayList<Bubble>();
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		bubble = new BubbleDao(this);
		bubbles = bubble.getScrollData(); 
		
		Date dateCurrents = new Date();  
		
		// Clear expired alarms and reschedule the pending ones
		for(Bubble myBubble : bubbles){
			
			// An empty or blank start time means the note has no alarm, so it is skipped.
			if(!"".equals(myBubble.getTimeStart().trim())){
				
				
				Date alarmDate = TimePickerForBev.str2Date(myBubble.getTimeStart().trim()); 
			
				// A time exactly equal to now is neither before nor after it, so that note is left
				// untouched.
				if(alarmDate.before(dateCurrents)){
					myBubble.setTimeStart("");
					bubble.update(myBubble);
				}else if(alarmDate.after(dateCurrents)){
				
					BubbleEditActivity.setSystemNotification(myBubble.getId(),myBubble.getTimeStart(),myBubble.getContent(),this);
				}
			}
		}
		
		// All the work happens in onCreate, so the service stops as soon as the loop ends; a later
		// start creates it again.
		stopSelf();
	}

}
