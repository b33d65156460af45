/*
 * Hosts the settings screen: a PreferenceFragment built from the setting_preferences XML, with two
 * clickable entries. "apply_to_desktop" opens the system live-wallpaper picker. Before API 16 this
 * is the general chooser; from 16 the intent names the WallpaperDisplay component directly.
 * "app_about" shows a dialog. When the activity pauses, it broadcasts the UPDATE action so a
 * running wallpaper shows its bubbles again.
 */
package rallatix.wallpaper.bubblenote;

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

/* SettingPage是设置界面 */
public class SettingPage  extends Activity  {
	SharedPreferences pref;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The fragment replaces the activity's root content view, so the activity needs no layout
        // of its own.
        PrefsFragement fragment = new PrefsFragement();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
        pref=PreferenceManager.getDefaultSharedPreferences(this);
		// Prints "NOT_SET" when no typeface has been chosen, which is the same default
		// updateParams tests for.
		String fontTypeFace=pref.getString("font_typeface", "NOT_SET");
		System.out.println(fontTypeFace);
    }
	@SuppressLint("ValidFragment")
	
	public static class PrefsFragement extends PreferenceFragment{
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.setting_preferences);
	        findPreference("apply_to_desktop").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ComponentName componentName = new ComponentName("rallatix.wallpaper.bubblenote","rallatix.wallpaper.bubblenote.WallpaperDisplay");
					Intent intent;
					// API 16 added ACTION_CHANGE_LIVE_WALLPAPER and its component extra; older
					// systems only have the general chooser.
					if (Build.VERSION.SDK_INT < 16) {
						intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			        } else {
			        	intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName); 
			        }
			        getActivity().startActivity(intent);
					// Returning false leaves the click unconsumed, so the preference's default
					// handling still runs.
					return false;
				}      	
	        });
	        findPreference("app_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());  
					alert.setTitle("关于应用");
					alert.setMessage(
							"记事起泡\r\n" +
							"当前版本v1.2 \r\n " +
							"联系我们 contact@mail.example");  
					// The button listener does nothing; tapping it just dismisses the dialog.
					alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
					  public void onClick(DialogInterface dialog, int whichButton) {   
					  }  
					});  

					alert.show();  
					return false;
				}      	
	        });
	    }
	}
	@Override
	protected void onPause() {
		super.onPause();
		Intent updateIntent=new Intent();
		// The wallpaper's receiver answers UPDATE by showing the bubbles again.
		updateIntent.setAction(NoteWallpaperBase.ACTION_UPDATE_BUBBLE);
		sendBroadcast(updateIntent);
	}
	
}
