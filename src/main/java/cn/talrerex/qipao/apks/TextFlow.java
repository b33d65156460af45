/*
 * Represents one text bubble that rises up the screen. The constructor places it at the bottom
 * edge, and updatefrag builds the paint, wraps the text into rows through PerfectScheme, and
 * scales the bubble bitmap. Each draw call paints the bitmap, then the centred rows, and then
 * moves the bubble up 3 px. When moveAlpha is set, the opacity wanders up and down between frames.
 * testDeleted flags the bubble for removal when its text no longer matches any stored record.
 */
package cn.talrerex.qipao.apks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.Vector;
import rallatix.wallpaper.bubblenote.Bubble;

public class TextFlow {
    /**
     * @category 文本气泡类
     * 包含有text文本，文本气泡位置，经过缩放的气泡图片
     * 包含有用于显示动画的屏幕高度，分行的文本，气泡图片的宽度
     * 包含有是否删除的 ShouldEnd 变量等
     * <p>
     * 还有方法用于父类TextFlowManager调用，用于更新气泡
     */

    static float SCALE_NOTSET = -1f;
    /**
     * Screen density is cached in a static field, shared by all instances, and filled on the first
     * dip2px call.
     */
    static float _scale = SCALE_NOTSET; // 密度
    private int TEXT_FONT_SIZE = 16;
    boolean moveAlpha = false;

    int alpha = 0xff;

    /**
     * The direction of the alpha drift: -1 fades the bubble, +1 brightens it.
     */
    int alphaMove = -1;
    //判断用
    boolean shouldEnd = false;
    //气泡用
    Bitmap newBubble;
    //画笔
    Paint p1;

    /**
     * @param text         气泡文本
     * @param screenHeight 当前屏幕的高度
     * @param x            x位置
     * @param r            用于尺寸换算
     */
    public TextFlow(String text, int screenHeight, int x, Resources r, int fontDpSize, Typeface face, Bitmap bubble,
                    boolean moveAlpha) {
        super();
        this.screenHeight = screenHeight;
        this.text = text;
        this.x = x;
        currentY = screenHeight;
        updatefrag(r, fontDpSize, face, bubble, moveAlpha);
    }

    /**
     * 用于更新该对象，随着父类场景更新
     */
    public void updatefrag(Resources r, int fontDpSize, Typeface
            face, Bitmap bubble, boolean moveAlpha) {
        p1 = new Paint();
        this.moveAlpha = moveAlpha;
        // The font size is now in pixels. It serves as the text size and as the line spacing in
        // drawMultilineText.
        TEXT_FONT_SIZE = dip2px(r, fontDpSize);
        p1.setTextSize(TEXT_FONT_SIZE);
        p1.setColor(Color.argb(0x80, 0xff, 0xff, 0xff));
        p1.setStrokeWidth(4f);
        p1.setAntiAlias(true);
        p1.setTypeface(face);
        PerfectScheme ps = new PerfectScheme(text, TEXT_FONT_SIZE, p1);
        textHeigth = (int) ps.getHeight();
        bubbleWidth = (int) (ps.getRadius() * 2);
        // Example: a text circle of radius 50 gives bubbleWidth 100, and 100 × 1.3 gives
        // bubbleWidthRedun 130.
        bubbleWidthRedun = (int) (bubbleWidth * REDUNCDANCY);

        strRow = ps.getRows();
        // The bitmap is scaled to a square of side bubbleWidthRedun. The text is centred inside
        // this square.
        newBubble = Bitmap.createScaledBitmap(bubble,
                bubbleWidthRedun, bubbleWidthRedun, true);
    }

    public static int dip2px(Resources r, float dipValue) {
        if (SCALE_NOTSET == _scale) {
            DisplayMetrics metrics = r.getDisplayMetrics();
            _scale = metrics.density;
        }

        // Adding 0.5 rounds the value. Example: 16 dp at density 1.5 gives 24.5, which becomes 24
        // px.
        return (int) (dipValue * _scale + 0.5f);
    }

    /**
     * 实际气泡直径相对于文本圆直径的比例
     */
    double REDUNCDANCY = 1.3;

    public void draw(Canvas c) {
        //在这里，放入绘制逻辑
        drawTextFrame(c);
        drawMultilineText(c);
        // Y decreases each frame. TextFlowManager removes the bubble once it has risen fully past
        // the top edge.
        currentY -= 3;
    }

    /**
     * 气泡绘制
     */
    public void drawTextFrame(Canvas c) {
        if (moveAlpha) {
            p1.setAlpha(alpha);
            // Alpha starts at 0xff, which is at least 0xb4, so the first moves fade it. After that
            // it bounces between roughly 0x28 and 0xb4.
            if (alpha >= 0xb4) {
                alphaMove = -1;
            } else if (alpha <= 0x28) {
                alphaMove = 1;
            }
            // The step is a random double in [0, 7). The compound assignment truncates it to an
            // int, so each frame changes alpha by 0 to 6. Alpha can overshoot a bound by up to 6
            // before it turns around.
            alpha += alphaMove * (Math.random() * 10000 % 7);
        }

        c.drawBitmap(newBubble, x, currentY, p1);
    }

    public void drawMultilineText(Canvas c) {
        for (int i = 0; i < strRow.size(); i++) {
            float lineWidth = p1.measureText(strRow.get(i).trim());
            // The text uses half the bubble's alpha. When moveAlpha is off, alpha stays at 0xff,
            // so the text alpha is 127.
            p1.setColor(Color.argb(alpha / 2, 0xff, 0xff, 0xff));
            // Each row is centred horizontally inside the scaled bitmap. Row i sits
            // (bubbleWidthRedun - textHeigth)/2 plus fontSize × (i+1) below the top. Example: with
            // width 130, height 48 and size 24, the first baseline is at currentY + 65.
            c.drawText(strRow.get(i).trim(),
                    x + (bubbleWidthRedun - lineWidth) / 2, (float) (currentY + (bubbleWidthRedun - textHeigth) / 2)
                            + TEXT_FONT_SIZE * (i + 1), p1);
        }
    }

    public int getCurrentPositionY() {
        return currentY;
    }

    private double textHeigth = 0;

    public boolean shouldEnd() {
        return shouldEnd;
    }

    public boolean testDeleted(List<Bubble> list) {
        boolean isDeleted = true;
        for (Bubble b : list) {
            // The match is on exact content text, so a bubble whose text was edited counts as
            // deleted.
            if (b.getContent().equals(text)) {
                isDeleted = false;
                break;
            }
        }
        if (isDeleted) {
            shouldEnd = true;
        } else {
            shouldEnd = false;
        }

        return isDeleted;
    }

    private double bubbleWidth = 0;

    int bubbleWidthRedun = 0;
    String text;
    int x;
    //气泡内分行的文本
    Vector<String> strRow = null;
    int currentY;
    int screenHeight;


}
