package com.apache.fab;
import android.content.Context; import android.util.AttributeSet;
public class FloatingActionButton extends android.widget.ImageButton {
  public FloatingActionButton(Context c){super(c);} public FloatingActionButton(Context c, AttributeSet a){super(c,a);}
  public void setIcon(int drawableRes){ // SKELETON
     }
}
