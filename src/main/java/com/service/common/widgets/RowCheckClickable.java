package com.service.common.widgets;
import android.content.Context; import android.util.AttributeSet;
public class RowCheckClickable extends android.widget.LinearLayout implements android.widget.Checkable {
  protected boolean checked;
  public RowCheckClickable(Context c, AttributeSet a){super(c,a);}
  public void setChecked(boolean b){ // SKELETON
     } public boolean isChecked(){ // SKELETON
    return checked; } public void toggle(){ // SKELETON
     }
}
