/*
 * Hosts the app's preference screen as a fragment that fills the whole activity. Each time the
 * screen is paused, it broadcasts a request for the wallpaper to redraw its bubbles. The nested
 * fragment loads the preference layout and wires two entries: one opens the system live-wallpaper
 * picker, and the other shows an about dialog. On creation the activity also reads the saved
 * font-typeface preference, but it only prints the value.
 */
package cn.talrerex.qipao.apks;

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

/**
 * @category 文字弹幕设置界面
 */
public class SettingPage extends Activity {

    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The fragment replaces whatever sits in android.R.id.content, so this activity needs no
        // layout file of its own.
        PrefsFragement fragement = new PrefsFragement();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragement).commit();

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // "NOT_SET" is returned when the key has never been saved. The value is only printed here
        // and is not used further.
        String fontTypeFace = pref.getString("font_typeface", "NOT_SET");

        System.out.println(fontTypeFace);


    }

    /**
     * Static, so the system can build it again when the activity is recreated; the click listeners
     * below start activities and build dialogs through getActivity().
     */
    @SuppressLint("ValidFragment")
    public static class PrefsFragement extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            // The preferences must be inflated before findPreference runs. Otherwise the keys
            // below would not resolve and the listener calls would fail.
            addPreferencesFromResource(R.xml.setting_preferences);

            final Preference btnApplyToDesktop = findPreference("apply_to_desktop");

            btnApplyToDesktop.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent in = null;
                    ComponentName cn = new ComponentName("cn.talrerex.qipao.apks",
                            "cn.talrerex.qipao.apks.WallpaperDisplay");
                    // ACTION_CHANGE_LIVE_WALLPAPER and EXTRA_LIVE_WALLPAPER_COMPONENT exist only
                    // from API 16 onward. Older devices get the generic chooser with no component
                    // preselected. Newer ones open straight to this app's WallpaperDisplay
                    // service.
                    if (Build.VERSION.SDK_INT < 16) {
                        in = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                    } else {
                        in = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        in.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
                    }
                    getActivity().startActivity(in);
                    return false;
                }


            });

            final Preference btnAbout = findPreference("app_about");
            btnAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                /**
                 * 不作任何尝试的开启对话框
                 */
                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("关于应用");
                    dialog.setMessage("记事起泡\r\n当前版本v1.2 \r\n 联系我们 support@mail.example");
                    // The listener is empty because the dialog closes itself when a button is
                    // pressed; no other action is taken.
                    dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();

                    return false;
                }
            });

        }


    }


    /**
     * 当前activity暂停时候发送信息更新桌面
     */

    @Override
    protected void onPause() {
        super.onPause();
        Intent updateIntent = new Intent();
        // This is sent on every pause, including when the user leaves the screen. Any receiver
        // registered for ACTION_UPDATE_BUBBLE can then pick up settings changed here.
        updateIntent.setAction(NoteWallpaperBase.ACTION_UPDATE_BUBBLE);
        sendBroadcast(updateIntent);
    }

}
