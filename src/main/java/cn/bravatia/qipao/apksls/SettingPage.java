/*
 * Shows the preference screen from R.xml.setting_preferences inside a fragment. Every time the
 * activity pauses, it broadcasts ACTION_UPDATE_BUBBLE, and the wallpaper's receiver then sets
 * `showing` back to true. The fragment adds two click handlers: one opens the system live
 * wallpaper picker and the other shows an about dialog.
 */
package cn.bravatia.qipao.apksls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingPage extends Activity {
	SharedPreferences pref;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefsFragement fragment = new PrefsFragement();

		// Putting the fragment in android.R.id.content lets it fill the window without a layout
		// file.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment).commit();

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// The typeface preference is read here only to be printed to standard output.
		String fontTypeFace = pref.getString("font_typeface", "NOT_SET");
		System.out.println(fontTypeFace);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause runs whenever the activity leaves the foreground, so leaving settings always
		// sends the broadcast.
		Intent updateIntent = new Intent();
		updateIntent.setAction(NoteWallpaperBase.ACTION_UPDATE_BUBBLE);
		sendBroadcast(updateIntent);
	}

	/**
	 * Static, so the system can build it again when the activity is recreated; its listeners reach
	 * the activity through getActivity().
	 */
	@SuppressLint("ValidFragment")
	public static class PrefsFragement extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.setting_preferences);

			findPreference("apply_to_desktop")
					.setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {

									ComponentName componentName = new ComponentName(
											"cn.bravatia.qipao.apksls",
											"cn.bravatia.qipao.apksls.WallpaperDisplay");
									Intent intent = new Intent();
									// Below API 16 the generic chooser is opened with no component
									// chosen. From API 16, EXTRA_LIVE_WALLPAPER_COMPONENT makes
									// the system open this package's WallpaperDisplay directly.
									if (Build.VERSION.SDK_INT < 16) {
										intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
									} else {
										intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
										intent.putExtra(
												WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
												componentName);
									}
									getActivity().startActivity(intent);
									// Returning false reports the click as not handled, so the
									// preference's default click handling still runs.
									return false;
								}
							});

			findPreference("app_about")
					.setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {

									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setTitle("关于应用");
									builder.setMessage("记事起泡\r\n"
											+ "当前版本v1.2 \r\n"
											+ " 联系我们 contact@mail.example");
									// The listener is empty, so the button only closes the dialog.
									builder.setPositiveButton("确认",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
									builder.show();
									
									return false;
								}
							});
		}

	}
}
