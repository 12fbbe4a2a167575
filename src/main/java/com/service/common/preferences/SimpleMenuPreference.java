package com.service.common.preferences;
import android.content.Context; import android.util.AttributeSet; import android.view.Menu;
public class SimpleMenuPreference extends android.preference.Preference {
  public SimpleMenuPreference(Context c, AttributeSet a){super(c,a);}
  public Menu getSimpleMenu(){ // SKELETON
    return null; }
  public void setOnMenuItemClickListener(androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener l){ // SKELETON
     }
  public void showSimpleMenu(){ // SKELETON
     }
}
