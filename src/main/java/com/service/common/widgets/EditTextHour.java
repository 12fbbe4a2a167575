package com.service.common.widgets;
import android.content.Context; import android.util.AttributeSet;
public class EditTextHour extends android.widget.EditText {
  public EditTextHour(Context c, AttributeSet a){super(c,a);}
  public String getHour(){ // SKELETON
    return null; }
  public String getHourFormated(){ // SKELETON
    return null; }
  public boolean isEmpty(){ // SKELETON
    return false; }
  public boolean validate(boolean focus, boolean required){ // SKELETON
    return false; }
  public boolean checkValue(boolean focus, boolean required){ // SKELETON
    return false; }
  public void clearError(){ // SKELETON
     }
}
