/*
 * Gives NoteWallpaperBase the bkgsunset background, the lightscar bubble image and moveAlpha true,
 * the same three choices WallpaperGeneral makes.
 */
package rallatix.wallpaper.bubblenote;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WallpaperSunset extends NoteWallpaperBase {
	
	@Override
	Bitmap loadBackgroundImage(Resources r) {
		return BitmapFactory.decodeResource(r,
				R.drawable.bkgsunset);
	}

	@Override
	Bitmap loadBubbleImage(Resources r) {
		return BitmapFactory.decodeResource(r,
				R.drawable.lightscar);
	}

	@Override
	boolean moveAlpha() {
		return true;
	}

}
