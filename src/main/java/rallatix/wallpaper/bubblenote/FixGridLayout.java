/*
 * Lays out child views in rows, left to right, each sized exactly to its layout params width and
 * height, and starts a new row when the next child would not fit. Children are spaced by MARGIN (6
 * dp), and rows by LINE_MARGIN, three times that. onMeasure wraps at the width given to
 * acceptWidth and onLayout at the width it is laid out with, so the rows match only when the two
 * agree.
 */
package rallatix.wallpaper.bubblenote;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FixGridLayout extends ViewGroup {
	int width = 0;
    final int MARGIN_SET = 6;
    int MARGIN = MARGIN_SET;
    int LINE_MARGIN = MARGIN_SET;
    public FixGridLayout(Context context) {
        super(context);
        MARGIN =  TextFlow.dip2px(getResources(), MARGIN_SET);
        LINE_MARGIN = MARGIN*3;
    }

    public void acceptWidth(int width) {
    	this.width = width;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { 
    	int lineY = 0; 
    	int lineX = 0; 
    	int lineHeight = 0; 
    	
    	for (int j = 0; j < getChildCount(); j++) { 
    		View childView = getChildAt(j); 
    		int w = childView.getLayoutParams().width; 
    		int h = childView.getLayoutParams().height; 
    		// Example: at width 300 with 100 px children and MARGIN 12, children go at x 0 and
    		// 112; the third would end at 324, so it starts the next row.
    		if (lineX + w > r - l) { 
    			lineX = 0; 
    			lineY += lineHeight + LINE_MARGIN; 
    			lineHeight = 0; 
    		} 
    		childView.layout(lineX, lineY, lineX + w, lineY + h); 
    		lineX += w + MARGIN; 
    		if (h > lineHeight) {
    			lineHeight = h;
    		}
    	} 
    } 

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lineY = 0; 
    	int lineX = 0; 
    	int lineHeight = 0; 
    	
    	for (int j = 0; j < getChildCount(); j++) { 
    		View childView = getChildAt(j); 
    		int w = childView.getLayoutParams().width; 
    		int h = childView.getLayoutParams().height; 
    		childView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)); 
    		if (lineX + w > width) { 
    			lineX = 0; 
    			lineY += lineHeight + LINE_MARGIN; 
    			lineHeight = 0; 
    		} 
    		lineX += w + MARGIN; 
    		if (h > lineHeight) {
    			lineHeight = h;
    		}
    	} 
    	// The width is 0 until acceptWidth is called. 200 px are added below the last row.
    	setMeasuredDimension(width, lineY + lineHeight + 200);
    }
}
