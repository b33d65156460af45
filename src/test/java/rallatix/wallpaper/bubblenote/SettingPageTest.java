/*
 * A Robolectric test that walks the settings path. The editor's "..." button starts SettingPage,
 * whose preference fragment sits in android.R.id.content. Setting each preference through its
 * widget object must persist it to the default SharedPreferences, the store the other tests write
 * auto_alarm, auto_new and auto_seperate into. Two click listeners are then called directly, one
 * starting the live wallpaper preview for WallpaperDisplay and one showing the about dialog. The
 * page must survive recreation and broadcast ACTION_UPDATE_BUBBLE when paused.
 */
package rallatix.wallpaper.bubblenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, opened from the editor's "..." button. */
@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

	@Test
	public void storesSettingsStartsTheChooserAndAnnouncesTheUpdate() {
		BubbleEditActivity editor = Robolectric.buildActivity(BubbleEditActivity.class).setup().get();
		// The "..." button is the second child of layoutCoral, and the text check guards that
		// index.
		Button more = (Button) editor.layoutCoral.getChildAt(1);
		assertEquals("...", more.getText().toString());
		more.performClick();
		Intent open = shadowOf(editor).getNextStartedActivity();
		ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class, open).setup();
		// The page is a PreferenceFragment placed in android.R.id.content, and findPreference
		// reaches each entry by its key.
		PreferenceFragment page = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);

		((ListPreference) page.findPreference("font_size_set")).setValue("20");
		((EditTextPreference) page.findPreference("font_typeface")).setText("/system/fonts/Roboto-Regular.ttf");
		((ListPreference) page.findPreference("wallpaper_theme")).setValue("pic_sets_2");
		((ListPreference) page.findPreference("auto_alarm")).setValue("10");
		((CheckBoxPreference) page.findPreference("auto_new")).setChecked(true);
		((CheckBoxPreference) page.findPreference("auto_seperate")).setChecked(true);
		// Values are stored as they were set: the list entries as strings such as "20" and "10",
		// and the checkboxes as booleans.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("20", pref.getString("font_size_set", null));
		assertEquals("/system/fonts/Roboto-Regular.ttf", pref.getString("font_typeface", null));
		assertEquals("pic_sets_2", pref.getString("wallpaper_theme", null));
		assertEquals("10", pref.getString("auto_alarm", null));
		assertTrue(pref.getBoolean("auto_new", false));
		assertTrue(pref.getBoolean("auto_seperate", false));

		Preference apply = page.findPreference("apply_to_desktop");
		// The listener is called directly rather than through a click on the list row.
		apply.getOnPreferenceClickListener().onPreferenceClick(apply);
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		// ACTION_CHANGE_LIVE_WALLPAPER with WallpaperDisplay as its component asks the system to
		// preview this app's wallpaper specifically.
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
		ComponentName wallpaper = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), WallpaperDisplay.class), wallpaper);

		Preference about = page.findPreference("app_about");
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("关于应用", shadowOf(dialog).getTitle().toString());

		// After recreate the fragment is a new object, so it must read the stored value back.
		controller.recreate();
		page = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("20", ((ListPreference) page.findPreference("font_size_set")).getValue());

		// Pausing the page broadcasts ACTION_UPDATE_BUBBLE, which must be the latest broadcast
		// sent.
		controller.pause();
		assertEquals(NoteWallpaperBase.ACTION_UPDATE_BUBBLE,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
						shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
	}
}
