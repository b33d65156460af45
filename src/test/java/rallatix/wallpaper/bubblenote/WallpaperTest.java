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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 13 and 14: the live wallpapers and the notes that float on them. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	Context app;
	BubbleDao dao;
	Canvas canvas;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dao = new BubbleDao(app);
		canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void frame(TextFlowManager manager, Bitmap bubble) {
		manager.onInFrame(canvas, new Paint(), app.getResources(), bubble, 13, Typeface.MONOSPACE, 480, 800, false);
	}

	/** Draws frames until the manager has launched a bubble, and returns it. */
	TextFlow launch(TextFlowManager manager, Bitmap bubble) {
		for (int i = 0; i < 5000 && manager.fragments.isEmpty(); i++)
			frame(manager, bubble);
		assertFalse("no bubble was launched", manager.fragments.isEmpty());
		return manager.fragments.get(0);
	}

	@Test
	public void displayEngineFloatsTheNotesUpAndOut() {
		WallpaperDisplay service = Robolectric.setupService(WallpaperDisplay.class);
		service.onCreateEngine();
		assertNotNull(service.imageBubble);
		assertEquals(3, service.manager.getBubbles().size());

		TextFlow flow = launch(service.manager, service.imageBubble);
		assertTrue(flow.text.startsWith("设置") || flow.text.startsWith("点我") || flow.text.startsWith("轻触"));
		int start = flow.getCurrentPositionY();
		while (service.manager.fragments.contains(flow))
			frame(service.manager, service.imageBubble);
		assertTrue(flow.getCurrentPositionY() < start);
		assertTrue("dropped once above the top", flow.getCurrentPositionY() + flow.bubbleWidthRedun < 0);
		assertTrue("and not later", flow.getCurrentPositionY() + flow.bubbleWidthRedun >= -3);
	}

	@Test
	public void displayAnswersShowUpdateAndHidden() {
		WallpaperDisplay service = Robolectric.setupService(WallpaperDisplay.class);
		service.onCreateEngine();
		TextFlow flow = launch(service.manager, service.imageBubble);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("font_size_set", "20")
				.putString("font_typeface", "/system/fonts/Roboto-Regular.ttf")
				.putString("wallpaper_theme", "pic_sets_2").commit();
		send(NoteWallpaperBase.ACTION_HIDDEN_BUBBLE);
		assertFalse(service.showing);
		send(NoteWallpaperBase.ACTION_SHOW_BUBBLE);
		assertTrue(service.showing);
		assertEquals(20, service.fontDpSize);
		assertTrue(service.moveAlpha);
		assertEquals("pic_sets_2", service.themeset);
		assertNotNull(service.face);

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
		assertTrue(service.refreshRequired);
	}

	@Test
	public void editorHidesTheBubblesWhileItIsShown() {
		WallpaperDisplay service = Robolectric.setupService(WallpaperDisplay.class);
		service.onCreateEngine();
		ActivityController<BubbleEditActivity> editor = Robolectric.buildActivity(BubbleEditActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.showing);
		editor.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.showing);
	}

	void checkThemed(NoteWallpaperBase service, boolean moveAlpha) {
		int notes = dao.getScrollData().size();
		service.onCreateEngine();
		assertNotNull(service.background);
		assertNotNull(service.imageBubble);
		assertEquals(moveAlpha, service.moveAlpha());
		assertEquals(notes, service.manager.getBubbles().size());
		launch(service.manager, service.imageBubble);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("font_size_set", "16").commit();
		dao.insert(new Bubble("新的"));
		send(NoteWallpaperBase.ACTION_HIDDEN_BUBBLE);
		assertFalse(service.showing);
		send(NoteWallpaperBase.ACTION_SHOW_BUBBLE);
		assertTrue(service.showing);
		assertEquals(16, service.fontDpSize);
		assertEquals(notes + 1, service.manager.getBubbles().size());
	}

	@Test
	public void deepSeaSunsetAndGeneralWallpapersFloatTheNotes() {
		checkThemed(Robolectric.setupService(WallpaperDeepSea.class), false);
		checkThemed(Robolectric.setupService(WallpaperSunset.class), true);
		checkThemed(Robolectric.setupService(WallpaperGeneral.class), true);
	}

	@Test
	public void managerNeverLaunchesTheSameTextTwice() {
		dao.delete(2);
		dao.delete(3);
		TextFlowManager manager = new TextFlowManager(480, 800, app);
		Bitmap bubble = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		launch(manager, bubble);
		for (int i = 0; i < 3000; i++) {
			frame(manager, bubble);
			assertTrue(manager.fragments.size() <= 1);
		}
	}
}
