/*
 * Robolectric tests that run each wallpaper service's engine on a fixed surface, advance the main
 * looper in 20 ms steps and read pixels back to check the background and the bubbles. setUp fills
 * app, dao and canvas. start fills engine and surface, which frame, corner, bare and
 * checkSurfaceGoneAndBack all read, so start must run before them. Broadcasts go through send,
 * which idles the looper so the receivers have run before the next assertion. launch keeps drawing
 * frames until a manager's fragments list is non-empty.
 */
package rallatix.wallpaper.bubblenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The live wallpapers and the notes that float on them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * Full-alpha ARGB ints, compared directly with Bitmap.getPixel results from the surface's
	 * corner.
	 */
	static final int DEEP_SEA = 0xff0c1864, SUNSET = 0xffd9622b;
	Context app;
	BubbleDao dao;
	Canvas canvas;
	WallpaperSurface surface;
	WallpaperService.Engine engine;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dao = new BubbleDao(app);
		// 480 by 800 matches the width and height that frame(manager, bubble) passes and that
		// managerNeverLaunchesTheSameTextTwice gives its TextFlowManager.
		canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling runs the receivers queued on the main looper, so their state changes are visible
		// right after send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void frame(TextFlowManager manager, Bitmap bubble) {
		manager.onInFrame(canvas, new Paint(), app.getResources(), bubble, 13, Typeface.MONOSPACE, 480, 800, false);
	}

	/** Sets the engine going on a display-sized surface, as the wallpaper host does. */
	void start(WallpaperService service) {
		engine = service.onCreateEngine();
		surface = WallpaperSurface.give(app, engine);
	}

	/** An offset change while the host has no surface draws nothing; a new surface is drawn on. */
	void checkSurfaceGoneAndBack(int color) {
		engine.onSurfaceDestroyed(surface);
		// With valid false and the frame cleared to 0, any pixel drawn by the offset change would
		// show up, so a corner still at 0 proves nothing was drawn.
		surface.valid = false;
		surface.frame.eraseColor(0);
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		frame();
		assertEquals(0, corner());
		// valid is restored before onSurfaceCreated, so the engine finds a surface it can draw on.
		surface.valid = true;
		engine.onSurfaceCreated(surface);
		frame();
		assertEquals(color, corner());
	}

	/** Lets the running engines draw their next 20 ms frame. */
	void frame() {
		// Moves the looper clock on by 20 ms and runs every task that has come due.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/** The colour of the surface's bottom right corner, where no bubble reaches. */
	int corner() {
		return surface.frame.getPixel(surface.frame.getWidth() - 1, surface.frame.getHeight() - 1);
	}

	/** Whether the last frame is the background of that colour alone. */
	boolean bare(int color) {
		Bitmap frame = surface.frame;
		// One int per pixel, for example 480 × 800 = 384000 on the test canvas size.
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		for (int pixel : pixels)
			if (pixel != color)
				return false;
		return true;
	}

	/** Draws frames until the manager has launched a bubble, and returns it. */
	TextFlow launch(TextFlowManager manager, Runnable frame) {
		// The 5000-frame cap stops a manager that never launches from looping forever, so the
		// assertFalse below reports the failure instead.
		for (int i = 0; i < 5000 && manager.fragments.isEmpty(); i++)
			frame.run();
		assertFalse("no bubble was launched", manager.fragments.isEmpty());
		return manager.fragments.get(0);
	}

	/** Launches a bubble through the engine's frames and lets it rise well into view. */
	TextFlow launchIntoView(TextFlowManager manager) {
		TextFlow flow = launch(manager, this::frame);
		// checkHiddenAndShown expects a rise of 3 px per frame, so these 50 frames lift the bubble
		// about 150 px.
		for (int i = 0; i < 50; i++)
			frame();
		return flow;
	}

	/** HIDDEN leaves the bubbles standing and draws the background alone; SHOW draws them again. */
	void checkHiddenAndShown(TextFlow flow, int hiddenColor) {
		send(NoteWallpaperBase.ACTION_HIDDEN_BUBBLE);
		// y is read after HIDDEN is handled, so an unchanged y after the next frame shows the
		// bubble stood still.
		int y = flow.getCurrentPositionY();
		frame();
		assertEquals(y, flow.getCurrentPositionY());
		assertTrue("a hidden frame draws no bubble", bare(hiddenColor));
		send(NoteWallpaperBase.ACTION_SHOW_BUBBLE);
		frame();
		assertEquals(y - 3, flow.getCurrentPositionY());
		// The current corner colour is the background after SHOW, so any pixel that differs from
		// it means a bubble was drawn.
		assertFalse("a shown frame draws the bubbles", bare(corner()));
	}

	@Test
	public void displayEngineFloatsTheNotesUpAndOut() {
		WallpaperDisplay service = Robolectric.setupService(WallpaperDisplay.class);
		start(service);
		assertEquals("the background is scaled to the surface", DEEP_SEA, corner());
		assertEquals(3, service.manager.getBubbles().size());
		checkSurfaceGoneAndBack(DEEP_SEA);

		TextFlow flow = launch(service.manager, this::frame);
		// Only three notes are loaded (see the size check above), and the launched text must begin
		// with one of their three prefixes.
		assertTrue(flow.text.startsWith("设置") || flow.text.startsWith("点我") || flow.text.startsWith("轻触"));
		int start = flow.getCurrentPositionY();
		// No cap here; the loop ends only when the manager drops the flow.
		while (service.manager.fragments.contains(flow))
			frame();
		assertTrue(flow.getCurrentPositionY() < start);
		// Together with the next check, the drop must fall in the 3 px step after the crossing:
		// for example, y + bubbleWidthRedun going from 2 to -1 passes, but reaching -4 fails.
		assertTrue("dropped once above the top", flow.getCurrentPositionY() + flow.bubbleWidthRedun < 0);
		assertTrue("and not later", flow.getCurrentPositionY() + flow.bubbleWidthRedun >= -3);
	}

	@Test
	public void displayAnswersShowUpdateAndHidden() {
		WallpaperDisplay service = Robolectric.setupService(WallpaperDisplay.class);
		start(service);
		TextFlow flow = launchIntoView(service.manager);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("font_size_set", "20")
				.putString("font_typeface", "/system/fonts/Roboto-Regular.ttf")
				.putString("wallpaper_theme", "pic_sets_2").commit();
		// The new preferences are written before SHOW, so the hidden frame still has the old
		// DEEP_SEA background and the shown frame takes SUNSET.
		checkHiddenAndShown(flow, DEEP_SEA);
		assertEquals("the new theme's background is scaled", SUNSET, corner());
		assertTrue(service.showing);
		assertEquals(20, service.fontDpSize);
		assertTrue(service.moveAlpha);
		assertEquals("pic_sets_2", service.themeset);
		assertNotNull(service.face);

		// Deleting the shown note and inserting one more keeps the count at 3, while UPDATE must
		// take the deleted note's flow off the screen.
		for (Bubble b : dao.getScrollData())
			if (b.getContent().equals(flow.text))
				dao.delete(b.getId());
		dao.insert(new Bubble("新的"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wallpaper_theme", "pic_sets_1").commit();
		send(NoteWallpaperBase.ACTION_UPDATE_BUBBLE);
		assertEquals(3, service.manager.getBubbles().size());
		assertFalse("a deleted note leaves the screen", service.manager.fragments.contains(flow));
		assertFalse(service.moveAlpha);
		assertEquals("pic_sets_1", service.themeset);
		frame();
		assertEquals(DEEP_SEA, corner());
	}

	@Test
	public void editorHidesTheBubblesWhileItIsShown() {
		WallpaperDisplay service = Robolectric.setupService(WallpaperDisplay.class);
		// No surface is given, so only the showing flag is checked; resuming the editor clears it
		// and pausing it sets it again.
		service.onCreateEngine();
		ActivityController<BubbleEditActivity> editor = Robolectric.buildActivity(BubbleEditActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.showing);
		editor.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.showing);
	}

	void checkThemed(NoteWallpaperBase service, int color, boolean moveAlpha) {
		// The count is taken before start, so it matches the notes the engine loads; the note
		// inserted later must appear by the time SHOW is handled, giving notes + 1.
		int notes = dao.getScrollData().size();
		start(service);
		assertEquals("the background is scaled to the surface", color, corner());
		assertEquals(moveAlpha, service.moveAlpha());
		assertEquals(notes, service.manager.getBubbles().size());
		checkSurfaceGoneAndBack(color);
		TextFlow flow = launchIntoView(service.manager);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("font_size_set", "16").commit();
		dao.insert(new Bubble("新的"));
		checkHiddenAndShown(flow, color);
		assertTrue(service.showing);
		assertEquals(16, service.fontDpSize);
		assertEquals(notes + 1, service.manager.getBubbles().size());
	}

	@Test
	public void deepSeaSunsetAndGeneralWallpapersFloatTheNotes() {
		// The three services share the same app and dao, so notes inserted by earlier calls are
		// counted by later ones; engine and surface are overwritten each time.
		checkThemed(Robolectric.setupService(WallpaperDeepSea.class), DEEP_SEA, false);
		checkThemed(Robolectric.setupService(WallpaperSunset.class), SUNSET, true);
		checkThemed(Robolectric.setupService(WallpaperGeneral.class), SUNSET, true);
	}

	@Test
	public void managerNeverLaunchesTheSameTextTwice() {
		// With these two notes removed, no more than one fragment may exist in any of the 3000
		// frames, so a text already on screen is never launched a second time.
		dao.delete(2);
		dao.delete(3);
		TextFlowManager manager = new TextFlowManager(480, 800, app);
		Bitmap bubble = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		launch(manager, () -> frame(manager, bubble));
		for (int i = 0; i < 3000; i++) {
			frame(manager, bubble);
			assertTrue(manager.fragments.size() <= 1);
		}
	}
}
