/*
 * A one-shot service. On creation it loads every stored bubble and clears, and saves, any reminder
 * time already in the past. For each future reminder it posts a notification again through
 * BubbleEditActivity, and then it stops itself. Binding is not supported.
 */
package cn.talrerex.qipao.apks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import rallatix.wallpaper.bubblenote.Bubble;

/**
 * @category 开机时间的服务
 *         通过读取文字气泡，判断和当前比较判断之后发出提醒通知
 */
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

        for (Bubble myBubble : bubbles) {
            //逐个判断气泡数据
            if ("".equals(myBubble.getTimeStart().trim())) {
                continue;
            }
            Date alarmDate = TimePickerForBev.str2Date(myBubble.getTimeStart().trim());
            // A reminder time exactly equal to now is neither before nor after the current time.
            // It is left unchanged and no notification is posted.
            if (alarmDate.before(dateCurrents)) {
                myBubble.setTimeStart("");
                bubble.update(myBubble);
            } else if (alarmDate.after(dateCurrents)) {
                BubbleEditActivity.setSystemNotification(myBubble.getId(), myBubble.getTimeStart(), myBubble.getContent(), this);
            }
            //end else if
        }
        //end for

        stopSelf();
    }

}
