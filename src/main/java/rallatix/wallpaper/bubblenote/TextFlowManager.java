/*
 * Spawns, draws and retires floating text bubbles on each frame. Note texts loaded through
 * BubbleDao are picked at random, wrapped in TextFlow objects and kept in fragments until they
 * have risen above the top of the screen. The bubbles list and the fragments vector are shared by
 * the frame callback and the refresh methods. A frame-count cooldown spaces out new bubbles.
 */
package rallatix.wallpaper.bubblenote;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TextFlowManager {
	double rate = 0.03f;//有一定时间会出现泡泡
	List<Bubble> bubbles = new ArrayList<Bubble>();//数据源
	final int COOL_DOWN = 0;//冷却时间
	int coolDownCount = 0;//记时
	Vector<TextFlow> fragments = new Vector<TextFlow>();
	int width ;//屏幕宽度
	int height;//屏幕高度
	public TextFlowManager(int w, int h , Context context)
	{
		width = w;//屏幕宽度		
		height = h ;//屏幕高度
		BubbleDao bubble = new BubbleDao(context);
		bubbles = bubble.getScrollData();
	}
	//片段被放出了屏幕会被删除
	public void onInFrame(Canvas c,Paint p1,Resources r,Bitmap imageBubble, int fontDpSize ,Typeface face ,int currentW,int currentH,boolean moveAlpha)//屏幕刷新时回调，功能是决定是否激发出新的泡泡，如果激发则放入泡泡
	{	
		if(Math.random() < rate && bubbles.size() > 0)//随机性
		{
			if( coolDownCount == 0)//冷却已完成
			{
				// The modulo keeps the index in 0..size-1; for example 57321 % 4 = 1.
				int randomIndex = (int)(Math.random() * 100000) % bubbles.size();//取随机			
				String text = bubbles.get(randomIndex).getContent();//从bubbles list文本化			
				// A text already on screen is skipped, so one note is never shown twice at once;
				// that frame then spawns nothing and the cooldown stays at zero.
				boolean hasitAlready = findByText(text);//判断之前是否已经有这条泡泡的记录
				if(!hasitAlready)
				{
					// x is random in 0..width-201, which needs width over 200; currentH is passed
					// as the start height.
					TextFlow flow = new TextFlow(text,currentH,(int)(Math.random() * 100000) % (width - 200),r,fontDpSize,face,imageBubble,moveAlpha);
					// A bubble with bubbleWidthRedun 150 blocks spawning for 50 frames, one of
					// which is counted down below in this same call.
					coolDownCount = flow.bubbleWidthRedun / 3;//冷却时间，和泡泡的宽度有关
					fragments.add(flow);
				}
			}	
		}
		if(coolDownCount > 0)//如果没完成冷却，就倒计时
		{
			coolDownCount--;
		}

		for(int i = 0 ; i< fragments.size() ; i++)//画图
		{
			TextFlow f = fragments.get(i);
			f.draw(c);
		}
		// This loop runs backwards so that removing index i does not shift an unvisited element
		// into i.
		for(int i = fragments.size() - 1 ; i >= 0 ; i--)//把已移出屏幕上方的泡泡删除
		{
			TextFlow f = fragments.get(i);
			// A bubble is dropped only once y plus bubbleWidthRedun is below zero, so part of it
			// can still show while y alone is negative.
			if(f.getCurrentPositionY() + f.bubbleWidthRedun < 0)//坐标在屏幕的上方
			{
				fragments.remove(i);
			}
		}
	}
	
	private boolean findByText(String text) 
	{
		boolean result = false;
		for(int item = 0 ; item < fragments.size() ; item++)//寻找
		{
			if(text.equals(fragments.get(item).text))
			{
				result = true;
				break;
			}
			
		}
		return result;
	}
	//从数据库刷新数据
	public void updateFromDB(Context context) {
		BubbleDao bubble = new BubbleDao(context);
		bubbles = bubble.getScrollData();
	}
	//获取全部泡泡
	public List<Bubble> getBubbles() {
		return bubbles;
	}
	/**
	 * 泡泡正在屏幕中央的编辑后需要更新
	 * */
	public void updateAllDisplayingBubble(Resources r,int fontDpSize , Typeface face , Bitmap bubble,boolean moveAlpha) {
		for(int i = fragments.size() - 1 ; i >= 0 ; i--)//把已从数据中删除的泡泡移除
		{
			// testDeleted is given the list last loaded by the constructor or updateFromDB, so a
			// bubble deleted from the data is only removed here after such a reload.
			if(fragments.get(i).testDeleted(bubbles)) //被删除了
			{
				fragments.remove(i);
			}
		}
		
		for(TextFlow tf : fragments) //更新的有内容的数据
		{
			tf.updatefrag(r,fontDpSize,face,bubble,moveAlpha);
		}	
	}
}
