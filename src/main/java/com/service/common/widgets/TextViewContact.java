package com.service.common.widgets;
import android.content.Context; import android.util.AttributeSet;
public class TextViewContact extends android.widget.TextView { public TextViewContact(Context c, AttributeSet a){super(c,a);}
  public boolean setPhone(String phone, int emptyTextRes){ // SKELETON
    return false; }
  public boolean setEmail(String email, int emptyTextRes){ // SKELETON
    return false; }
}
