package com.service.common.preferences;
import android.app.Activity; import android.content.Context; import android.content.Intent; import android.preference.Preference; import android.preference.PreferenceActivity; import android.preference.PreferenceFragment;
public abstract class PreferenceBase {
  protected Activity mActivity; protected Context mContext;
  public PreferenceBase(PreferenceFragment f){ // SKELETON
     } public PreferenceBase(PreferenceActivity a){ // SKELETON
     }
  public Preference findPreference(String key){ // SKELETON
    return null; }
  public void saveSettings(String key, String value){ // SKELETON
     } public void saveSettings(String key, int value){ // SKELETON
     }
  public void dispose(){ // SKELETON
     } public void close(){ // SKELETON
     }
  public void onActivityResult(int requestCode, int resultCode, Intent data){ // SKELETON
     }
}
