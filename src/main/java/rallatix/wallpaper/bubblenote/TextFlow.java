/*
 * Draws one note as a bubble that rises from the bottom of the screen. PerfectScheme wraps the
 * text into rows and gives the text block's size; updatefrag scales the bubble bitmap to fit. Each
 * draw call paints the bubble, centres the rows inside it and moves it 3 px up. testDeleted marks
 * it for ending once its text is gone from the note list.
 */
package rallatix.wallpaper.bubblenote;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.List;
import java.util.Vector;

public class TextFlow {
	Bitmap newBubble;
	Paint paint;
	private int TEXT_FONT_SIZE = 16;
	boolean moveAlpha=false;
	// 分行后的文字
	Vector<String> strRow = null;
	private double textHeigth = 0;
	private double bubbleWidth = 0;

	/**
	 * Margin factor on the bubble size: a 141 px circle becomes a 183 px bitmap.
	 */
	double REDUNCDANCY = 1.3;
	int bubbleWidthRedun = 0;

	// 当前的位置，由y参数表示，x恒定
	int x;
	int currentY;
	/**
	 * Starts above the 40–180 band, so the first frames fade down into it.
	 */
	int alpha = 255;
	int alphaMove = -1;
	boolean shouldEnd = false;
	String text = "";
	int screenHeight;

	// 构造方法，图像数据
	public TextFlow(String text_, int _screenHeight, int x, Resources r,
			int dpSize, Typeface face, Bitmap bubble,boolean _moveAlpha) {
		screenHeight = _screenHeight;
		text = text_;
		this.x = x;
		// Starts with its top edge at the screen's bottom edge, just out of view, and rises from
		// there.
		this.currentY = screenHeight;
		updatefrag(r, dpSize, face, bubble,_moveAlpha);

	}

	/** 更新 */
	public void updatefrag(Resources resources, int fontDpSize, Typeface face,
			Bitmap bubble,boolean _moveAlpha) {
		paint = new Paint();
		this.moveAlpha=_moveAlpha;
		TEXT_FONT_SIZE = dip2px(resources, fontDpSize);
		paint.setTextSize(TEXT_FONT_SIZE);
		paint.setColor(Color.argb(128, 255, 255, 255));
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
		paint.setTypeface(face);

		PerfectScheme ps = new PerfectScheme(text, TEXT_FONT_SIZE, paint);

		textHeigth = (int) (ps.getHeight());
		// Radius is width × 0.707, so this is about the square's diagonal. A 100 px block gives
		// radius 70.7 and bubble 141, and the scaled bitmap (×1.3) is 183.
		bubbleWidth = (int) (ps.getRadius() * 2);
		bubbleWidthRedun = (int) (bubbleWidth * REDUNCDANCY);
		strRow = ps.getRows();
		newBubble = Bitmap.createScaledBitmap(bubble, bubbleWidthRedun,
				bubbleWidthRedun, true);
	}

	static float _scale=-1.0f;
	static float SCALE_NOTSET=-1.0f;
	/** 根据手机的分辨率从 dip 的单位 转成为 px(像素) */
	public static int dip2px(Resources resources, float dipValue) {
		// Density is read once and kept in a static, so every later call reuses the first
		// Resources' value.
		if(SCALE_NOTSET==_scale){
			_scale=resources.getDisplayMetrics().density;
		}
		// Adding 0.5 rounds to the nearest pixel: 13 dp at density 2.0 gives 26.5, which truncates
		// to 26.
		return (int) (_scale * dipValue + 0.5f);
	}

	public void draw(Canvas canvas) {
		drawTextFrame(canvas);
		drawMultilineText(canvas);
		currentY -= 3;
	}

	public void drawTextFrame(Canvas canvas) {
		//如果泡泡底纹取消呼吸模式，那么简化为常量
		if(this.moveAlpha){
			paint.setAlpha(alpha);
			if (alpha >= 180)
				alphaMove = -1;
			else if (alpha <= 40)
				alphaMove = 1;
			// The compound assignment truncates to int, so each frame moves alpha by 0 to 6 in the
			// current direction.
			alpha += alphaMove *(Math.random()*10000.0%7);
		}

		canvas.drawBitmap(newBubble, x, currentY, paint);
	}

	public void drawMultilineText(Canvas canvas) {
		// 逐行居中绘制文字

		for (int i = 0; i < strRow.size(); i++) {

			float lineWidth = this.paint.measureText(strRow.get(i).trim());

			paint.setColor(Color.argb(alpha/2, 255, 255, 255));

			// Rows are centred horizontally. The text block is centred vertically, with row i's
			// baseline one font size lower per row: bitmap 183, text 60 and font 30 put row 0 at
			// currentY + 61 + 30.
			canvas.drawText(strRow.get(i).trim(), x
					+ (bubbleWidthRedun - lineWidth) / 2, currentY
					+ (float) ((bubbleWidthRedun - textHeigth) / 2)
					+ (i + 1) * TEXT_FONT_SIZE, paint);
		}
	}

	public int getCurrentPositionY() {
		return currentY;
	}

	public boolean shouldEnd() {
		return shouldEnd;
	}

	// 检测当前文字是否仍在泡泡列表中，不在则标记为需要结束
	public boolean testDeleted(List<Bubble> bubbles) {
		boolean deleted = false;
		for (Bubble item : bubbles) {
			// Matches on exact text, so editing a note's content ends its bubble, and the first
			// match keeps it alive.
			if (item.getContent().equals(text)) {
				// 列表中仍有该文字，无需删除
				shouldEnd = false;
				return deleted;
			}
		}
		// 列表中已无该文字，需要结束自己
		shouldEnd = true;
		// An empty list always lands here.
		deleted = true;

		return deleted;
	}
}
