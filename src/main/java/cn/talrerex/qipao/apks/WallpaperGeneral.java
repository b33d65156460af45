/*
 * Supplies the sunset theme to NoteWallpaperBase, decoding its background and bubble bitmaps from
 * the given Resources, with moveAlpha returning true.
 */
package cn.talrerex.qipao.apks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WallpaperGeneral extends NoteWallpaperBase {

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
