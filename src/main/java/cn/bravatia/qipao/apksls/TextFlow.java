/*
 * Represents one floating note. updatefrag wraps the text with PerfectScheme and sizes a square
 * bubble bitmap around the text block. Each draw paints the bubble and its centred lines, then
 * moves the note up 3 px. The bubble can also flicker in alpha. testDeleted checks the text
 * against the current note list and sets the flag that shouldEnd reports.
 */
package cn.bravatia.qipao.apksls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.List;
import java.util.Vector;
import rallatix.wallpaper.bubblenote.Bubble;

public class TextFlow {

	private int TEXT_FONT_SIZE = 16;

	/**
	 * dip2px caches the density in the static _scale on its first call, and every later call and
	 * every instance uses it.
	 */
	static float SCALE_NOTSET  = -1;
	static float _scale = SCALE_NOTSET;
	
	Paint paint;
	
	String text;
	int x;
	int currentY;
	Bitmap newBubble;
	boolean moveAlpha = false;

	Vector<String> strRow = null;

	private double textHeigth = 0;
	private double bubbleWidth = 0;

	double REDUNCDANCY = 1.3;
	int bubbleWidthRedun = 0;

	int alpha = 255;
	int alphaMove = -1;

	boolean shouldEnd = false;
    int screenHeight;
	
	public TextFlow(String text,int height ,int x,  Resources r, int fontDpSize,
        Typeface face, Bitmap bubble, boolean moveAlpha) {
		
        screenHeight = height;
		this.text = text;
		this.x = x;
        // y starts at the screen height, so the bubble begins just below the bottom edge and rises
        // into view.
        currentY = height;
        updatefrag(r, fontDpSize, face, bubble, moveAlpha);
	}

    public void updatefrag(Resources r, int fontDpSize, Typeface face, Bitmap bubble, boolean moveAlpha){

        paint = new Paint();
		this.moveAlpha = moveAlpha;
        TEXT_FONT_SIZE = dip2px(r, fontDpSize);
		
		paint.setTextSize(TEXT_FONT_SIZE);
		paint.setColor(Color.argb(128, 255, 255, 255));
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
        paint.setTypeface(face);

 		PerfectScheme ps = new PerfectScheme(text, TEXT_FONT_SIZE, paint);
		textHeigth = (int) (ps.getHeight());
		// The radius is width × 0.707, so the diameter is about 1.414 × width. For a 100 px width:
		// 141, then × 1.3 gives a 183 px square bitmap.
		bubbleWidth = (int) (ps.getRadius() * 2);

		bubbleWidthRedun = (int) (bubbleWidth * REDUNCDANCY); 
		
		strRow = ps.getRows();

		newBubble = Bitmap.createScaledBitmap(bubble, bubbleWidthRedun,
				bubbleWidthRedun, true);
    }

    public static int dip2px(Resources r, float dipValue) {
		if(SCALE_NOTSET==_scale){
			_scale = r.getDisplayMetrics().density;
		}
		// Adding 0.5 before truncating rounds positive values; for example, 13 dp at density 1.5
		// gives 19.5 + 0.5, which is 20 px.
		return (int) (dipValue * _scale + 0.5f);
	}

	public void draw(Canvas c) {
		drawTextFrame(c);
		drawMultilineText(c);

		// Keep the bubble moving up
		currentY -= 3;
	}

	public void drawTextFrame(Canvas c) {
		if (moveAlpha) {
			// When moveAlpha is false the bitmap uses the paint's current alpha: 128 on the first
			// frame, then the alpha / 2 set by the text colour.
			paint.setAlpha(alpha);

			if (alpha >= 180) {
				alphaMove = -1;
			} else if (alpha <= 40) {
				alphaMove = 1;
			}

			// The step is in [0, 7) and the compound assignment truncates it to an int. Because
			// the bounds are checked before the step, alpha can overshoot them by up to 6.
			alpha += alphaMove * (Math.random() * 10000 % 7);
		}

		c.drawBitmap(newBubble, x, currentY, paint);
	}

	public void drawMultilineText(Canvas c) {

		for (int i = 0; i < strRow.size(); i++) {

			float lineWidth = paint.measureText(strRow.get(i).trim());

			paint.setColor(Color.argb(alpha / 2, 255, 255, 255));

			// Each line is centred horizontally in the bubble square, and the text block is
			// centred vertically. Line i's baseline sits (i + 1) font sizes below the top of the
			// block; with a 183 px side, a 60 px block and a 20 px font, the first baseline is
			// 81.5 px below currentY.
			c.drawText(
					strRow.get(i).trim(),
					x + (bubbleWidthRedun - lineWidth) / 2,
					currentY + (float) ((bubbleWidthRedun - textHeigth) / 2.0)
							+ (i + 1) * TEXT_FONT_SIZE, paint);
		}
	}

	public int getCurrentPositionY() {
		return currentY;
	}

	public boolean shouldEnd() {		
		return shouldEnd;
	}

	/**
	 * Matches on exact content equality, so the flow survives while any note still has identical
	 * text.
	 */
	public boolean testDeleted(List<Bubble> bubbles) {
		for (Bubble b : bubbles) {
			if (b.getContent().equals(text)) {
				shouldEnd = false;
				return false;
			}
		}
		shouldEnd = true;
		return true;
	}
}
