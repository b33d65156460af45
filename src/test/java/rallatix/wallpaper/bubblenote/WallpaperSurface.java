/*
 * A test surface holder over one bitmap, needed because engines draw through their holder. give()
 * installs it, every lock draws onto frame and every post does nothing, so frame always holds the
 * latest drawing.
 */
package rallatix.wallpaper.bubblenote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the surface that the wallpaper host gives a live wallpaper's engine, which
 * Robolectric lacks: every canvas the engine locks draws on one display-sized bitmap, frame.
 */
public class WallpaperSurface extends BaseSurfaceHolder {
	final Bitmap frame;
	/** False while the host has no surface for the engine: a real holder then locks no canvas. */
	boolean valid = true;

	WallpaperSurface(int width, int height) {
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** The host's part: hands the engine a surface the size of the display and tells it so. */
	static WallpaperSurface give(Context context, WallpaperService.Engine engine) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		WallpaperSurface surface = new WallpaperSurface(dm.widthPixels, dm.heightPixels);
		// The engine reads its holder from the private field mSurfaceHolder, so the field is
		// replaced by reflection before onSurfaceCreated tells the engine it may draw.
		ReflectionHelpers.setField(engine, "mSurfaceHolder", surface);
		engine.onSurfaceCreated(surface);
		return surface;
	}

	@Override
	public Canvas lockCanvas() {
		// Each lock wraps the same bitmap in a new Canvas, so frames overwrite one another, and
		// null is returned once valid is false.
		return valid ? new Canvas(frame) : null;
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public void onUpdateSurface() {
	}

	@Override
	public void onRelayoutContainer() {
	}

	@Override
	public boolean onAllowLockCanvas() {
		return true;
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
