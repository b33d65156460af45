/*
 * Supplies the deep-sea theme to NoteWallpaperBase: background and small bubble bitmaps decoded
 * from the app resources, with moveAlpha returning false.
 */
package cn.talrerex.qipao.apks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WallpaperDeepSea extends NoteWallpaperBase {

	@Override
	Bitmap loadBackgroundImage(Resources r) {
		return BitmapFactory.decodeResource(getResources(), R.drawable.background);
	}

	@Override
	Bitmap loadBubbleImage(Resources r) {
		return BitmapFactory.decodeResource(getResources(), R.drawable.bubble_little);
	}

	@Override
	boolean moveAlpha() {
		return false;
	}
	

}
