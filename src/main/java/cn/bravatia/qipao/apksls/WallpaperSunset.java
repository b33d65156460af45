/*
 * Gives NoteWallpaperBase the same bkgsunset background, lightscar bubble and moveAlpha true as
 * WallpaperGeneral.
 */
package cn.bravatia.qipao.apksls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WallpaperSunset extends NoteWallpaperBase {

	@Override
	Bitmap loadBackgroundImage(Resources r) {
		return BitmapFactory.decodeResource(r, R.drawable.bkgsunset);
	}

	@Override
	Bitmap loadBubbleImage(Resources r) {
		return BitmapFactory.decodeResource(r, R.drawable.lightscar);
	}

	@Override
	boolean moveAlpha() {
		return true;
	}

}
