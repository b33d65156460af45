/*
 * Variant of NoteWallpaperBase that decodes the background and small bubble drawables as its
 * bitmaps and turns moveAlpha off.
 */
package rallatix.wallpaper.bubblenote;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WallpaperDeepSea extends NoteWallpaperBase {

	@Override
	Bitmap loadBackgroundImage(Resources r) {
		return BitmapFactory.decodeResource(getResources(),R.drawable.background);
	}

	@Override
	Bitmap loadBubbleImage(Resources r) {
		return BitmapFactory.decodeResource(getResources(),R.drawable.bubble_little);
	}

	@Override
	boolean moveAlpha() {
		return false;
	}

}
