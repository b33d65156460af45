/*
 * Runs rather than checks: it prints what the app and each live wallpaper show and saves them as
 * PNG images under target. NATIVE graphics mode makes the bitmaps real rendered pixels, and the
 * wallpapers rely on WallpaperSurface to stand in for the host's surface.
 */
package rallatix.wallpaper.bubblenote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: opens the app as the launcher does, prints each note bubble it shows and draws the
 * screen into target/screen.png. Run it with mvn -q test -Dtest=StartApp#start.
 * The second start, wallpapers, sets each live wallpaper going as the wallpaper host does, prints
 * the notes floating on it and writes its last frame into target/wallpaper-ClassName.png. Run it
 * with mvn -q test -Dtest=StartApp#wallpapers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		BubbleEditActivity activity = Robolectric.buildActivity(BubbleEditActivity.class, launch).setup().get();
		for (int i = 0; i < activity.layoutTableBubble.getChildCount(); i++) {
			BubbleEditActivity.SingleBubbleLayout bubble =
					(BubbleEditActivity.SingleBubbleLayout) activity.layoutTableBubble.getChildAt(i);
			// text is the note as this bubble holds it, and getID is its stored id.
			System.out.println("bubble " + bubble.getID() + ": " + bubble.text);
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup() has laid the view out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		write(bitmap, "target/screen.png");
	}

	@Test
	public void wallpapers() throws Exception {
		for (Class<? extends WallpaperService> wallpaper : List.of(WallpaperDisplay.class,
				WallpaperDeepSea.class, WallpaperSunset.class, WallpaperGeneral.class)) {
			WallpaperService service = Robolectric.setupService(wallpaper);
			WallpaperService.Engine engine = service.onCreateEngine();
			WallpaperSurface surface = WallpaperSurface.give(service, engine);
			// 250 steps of 20 ms give the engine 5 s of timed drawing, so the notes have started
			// floating before the frame is saved.
			for (int i = 0; i < 250; i++)
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			// The flows are read from a manager field whose owning class is chosen by the
			// service's type.
			TextFlowManager manager = service instanceof WallpaperDisplay
					? ((WallpaperDisplay) service).manager : ((NoteWallpaperBase) service).manager;
			System.out.println(wallpaper.getSimpleName() + ":");
			for (TextFlow flow : manager.fragments)
				System.out.println("  floating: " + flow.text);
			write(surface.frame, "target/wallpaper-" + wallpaper.getSimpleName() + ".png");
			// Destroying the surface ends the engine's drawing before the next wallpaper service
			// takes the looper.
			engine.onSurfaceDestroyed(surface);
		}
	}

	static void write(Bitmap bitmap, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Quality 100 has no effect for PNG, which is lossless, and try-with-resources closes
			// the stream even if compress fails.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("drawn into " + path);
	}
}
