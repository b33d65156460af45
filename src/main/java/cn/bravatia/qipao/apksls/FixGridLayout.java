/*
 * Lays children out left to right in rows and starts a new row when the next child would pass the
 * right edge. MARGIN separates children and LINE_MARGIN, three times MARGIN, separates rows. Child
 * sizes are read straight from each child's LayoutParams, so they must be fixed pixel sizes.
 */
package cn.bravatia.qipao.apksls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FixGridLayout extends ViewGroup {
	int width = 0;

	final int MARGIN_SET = 6;
	int MARGIN = MARGIN_SET;
	int LINE_MARGIN = MARGIN_SET;
	
	/**
	 * Must be called before measuring: onMeasure wraps rows against this width and reports it as
	 * its own width, which is 0 if it was never set.
	 */
	public void acceptWidth(int width) {
		this.width = width;
	}

	public FixGridLayout(Context context) {
		super(context);
		MARGIN = TextFlow.dip2px(getResources(), MARGIN_SET);
		LINE_MARGIN = MARGIN * 3;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		int lengthX = 0;// 绘制时x坐标
		int lengthY = 0;
		int width = 0;// 子控件宽度
		int height = 0;// 子控件高度
		int lineHeight = 0;// 行高
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			width = child.getLayoutParams().width;// 获取宽度
			height = child.getLayoutParams().height;// 获取高度

			// Wraps against the real width r − l, while onMeasure used the width from acceptWidth.
			// With width 300, MARGIN 12 and children 100 wide, the first two go at x 0 and 112,
			// and the third (224 + 100 > 300) starts the next row.
			if (lengthX + width > r - l) {
				lengthY += lineHeight + LINE_MARGIN;
				lineHeight = 0;// reset line height
				lengthX = 0;// 换行
			}
			int left = lengthX;
			int top = lengthY;
			int right = left + width;
			int bottom = top + height;
			child.layout(left, top, right, bottom);
			lengthX += width + MARGIN;// 更新x坐标
			lineHeight = height > lineHeight ? height : lineHeight;// 获取行高
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int lengthX = 0;// 绘制时x坐标
		int lengthY = 0;
		int width = 0;// 子控件宽度
		int height = 0;// 子控件高度
		int lineHeight = 0;// 行高

		int count = getChildCount();
		// 第一步，计算所有子控件的宽度和高度
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			width = child.getLayoutParams().width;// 获取宽度
			height = child.getLayoutParams().height;// 获取高度
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			if (lengthX + width > this.width) {
				lengthY += lineHeight + LINE_MARGIN;
				lineHeight = 0;// reset line height
				lengthX = 0;// 换行
			}
			lengthX += width + MARGIN;// 更新x坐标

			lineHeight = height > lineHeight ? height : lineHeight;// 获取行高
		}

		// The height is the top of the last row plus its tallest child plus 200 extra pixels.
		setMeasuredDimension(this.width, lengthY + lineHeight + 200);
	}
}
