/*
 * Lays children out left to right in rows, starting a new row when the next child would overflow.
 * Each child's size is taken from its LayoutParams width and height as exact pixels. onMeasure
 * wraps at the width given through acceptWidth, and onLayout wraps at the real r - l, so
 * acceptWidth must be called before measuring.
 */
package cn.talrerex.qipao.apks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FixGridLayout extends ViewGroup{ 
	final int MARGIN_SET=6;
    int MARGIN=MARGIN_SET; // x margin 
    int LINE_MARGIN=MARGIN_SET; // y margin 
    int width=0; 
    public FixGridLayout(Context context) { 
        super(context); 
        // MARGIN comes from TextFlow.dip2px of MARGIN_SET, and the gap between rows is three times
        // that.
        MARGIN=TextFlow.dip2px(getResources(), MARGIN_SET);
        LINE_MARGIN = MARGIN*3; 
    } 
    
    public void acceptWidth(int width){
    	this.width = width;
    }
    
    @Override 
    protected void onLayout(boolean changed, int l, int t, int r, int b) { 
        int x = 0; 
        int y = 0; 
        int row=0; 
        for (int j = 0; j < getChildCount(); j++) { 
            View childView = this.getChildAt(j); 
            int width = childView.getLayoutParams().width; 
            int height = childView.getLayoutParams().height; 
            
            // With r - l = 300, MARGIN = 6 and children 100 wide, the first goes at x = 0 and the
            // second at x = 106. The third would end at 312, so it starts a new row at x = 0.
            if (x + width > r - l) { 
                x = 0; 
                y += row + LINE_MARGIN; 
                row = 0; 
            } 
            childView.layout(x, y, x + width, y + height); 
            x += width + MARGIN; 
            // row holds the tallest child so far in the current row, which sets how far the next
            // row moves down.
            row = row >= height ? row : height; 
        } 
    } 
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        int x = 0; 
        int y = 0; 
        int row = 0; 
        for (int j = 0; j < getChildCount(); j++) { 
            View childView = this.getChildAt(j); 
            int width = childView.getLayoutParams().width; 
            int height = childView.getLayoutParams().height; 
            childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)); 
            if (x + width > this.width) { 
                x = 0; 
                y += row + LINE_MARGIN; 
                row = 0; 
            } 
            x += width + MARGIN; 
            row = row >= height ? row : height; 
        } 
        // The height is the last row's bottom plus a fixed 200 pixels.
        this.setMeasuredDimension(this.width, y + row + 200); 
    } 
}
