/*
 * Manages the set of rising bubbles drawn on one wallpaper surface. The constructor and
 * updateFromDB load bubble records from BubbleDao. onInFrame is called once per frame: it may
 * spawn a TextFlow for a random record whose text is not already showing, draws every bubble, and
 * drops those that have left the top. updateAllDisplayingBubble compares the on-screen bubbles
 * against the loaded records. It should follow updateFromDB so that deletions are seen.
 */
package cn.talrerex.qipao.apks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import rallatix.wallpaper.bubblenote.Bubble;

public class TextFlowManager {
    /**
     * 设置冷却时间，防止同屏幕跑的太快
     */
    final int COOL_DOWN = 0;
    int coolDownCount = 0;
    /**
     * 储存绘制的对象，用于绘制和更新Container内容
     */
    Vector<TextFlow> fragments = new Vector<TextFlow>();
    int width;
    int height;
    /**
     * Gives about a 3% chance per frame of trying to spawn a new bubble.
     */
    double rate = 0.03f;
    List<Bubble> bubbles = new ArrayList<Bubble>();

    public TextFlowManager(int w, int h, Context context) {
        super();
        width = w;
        height = h;
        BubbleDao bubble = new BubbleDao(context);

        bubbles = bubble.getScrollData();
    }

    /**
     * 判断是否执行气泡动画；不执行的话，就循环遍历数组，对象自身包含有Draw动画。
     */
    public void onInFrame(Canvas c, Paint p1, Resources r, Bitmap imageBubble, int fontDpSize, Typeface face,
                          int currentW, int currentH,
                          boolean moveAlpha) {


        // A spawn needs three things: the random roll passes, at least one record exists, and the
        // cooldown has run out.
        if (Math.random() < rate && bubbles.size() > 0 && coolDownCount == 0) {
            // Picks a record index in [0, size).
            int randomIndex = (int) (Math.random() * 100000)
                    % bubbles.size();
            String text = bubbles.get(randomIndex).getContent();

            // Skips the spawn if the same text is already on screen, so no text appears twice at
            // once.
            boolean hasitAlready = findByText(text);
            if (!hasitAlready) {
                // The bubble starts at the current surface height, which is the bottom edge. Its x
                // position lies in [0, width - 200) and uses the width stored at construction, not
                // currentW.
                TextFlow flow = new TextFlow(text, currentH, (int) (Math.random() * 100000) % (width - 200), r,
                        fontDpSize, face, imageBubble,
                        moveAlpha);
                // Each bubble rises 3 px per frame, so waiting bubbleWidthRedun/3 frames lets it
                // climb about its own height before another appears. Example: 130/3 = 43 frames,
                // or 129 px.
                coolDownCount = flow.bubbleWidthRedun / 3;

                fragments.add(flow);
            }

        }
        if (coolDownCount > 0) {
            --coolDownCount;
        }
        for (int i = 0; i < fragments.size(); i++) {
            TextFlow f = fragments.get(i);
            f.draw(c);
        }
        // Iterating backward lets remove(i) run without skipping the element that shifts into the
        // removed slot.
        for (int i = fragments.size() - 1; i >= 0; --i) {
            TextFlow f = fragments.get(i);
            // The bubble is removed only once its bottom edge, Y plus bitmap size, is above the
            // top of the screen.
            if (f.getCurrentPositionY() + f.bubbleWidthRedun < 0) {
                fragments.remove(i);
            }
        }

    }

    private boolean findByText(String text) {
        for (int item = 0; item < fragments.size(); ++item) {
            if (text.equals(fragments.get(item).text)) {
                return true;
            }
        }
        return false;

    }

    public void updateFromDB(Context context) {
        BubbleDao bubble = new BubbleDao(context);

        bubbles = bubble.getScrollData();


    }

    public List<Bubble> getBubbles() {
        return bubbles;
    }

    public void updateAllDisplayingBubble(Resources r, int fontDpSize, Typeface face,
                                          Bitmap bubble, boolean moveAlpha) {
        // Iterates backward so that removals do not skip elements.
        for (int i = fragments.size() - 1; i >= 0; --i) {

            if (fragments.get(i).testDeleted(bubbles)) {
                //检测气泡是否存在
                fragments.remove(i);
            }
        }
        // Surviving bubbles keep their position and text but get a new paint, row layout and
        // scaled bitmap built from the current settings.
        for (TextFlow tf : fragments) {
            tf.updatefrag(r, fontDpSize, face, bubble, moveAlpha);
        }

    }
}
