package com.service.common.widgets;
import android.content.Context; import android.os.Bundle; import android.util.AttributeSet;
import com.service.common.MeetingDates.CalendarDate; import com.service.common.CommonUtils;
public class EditTextDate extends android.widget.EditText {
  public EditTextDate(Context c, AttributeSet a){super(c,a);}
  public CalendarDate getDate(){ // SKELETON
    return null; }
  public CalendarDate getCalendarDate(){ // SKELETON
    return null; }
  public CalendarDate getDateValue(){ // SKELETON
    return null; }
  public void setDate(CalendarDate d){ // SKELETON
     }
  public void setDate(Bundle b){ // SKELETON
     }
  public void setToday(){ // SKELETON
     }
  public void reset(){ // SKELETON
     }
  public boolean isEmpty(){ // SKELETON
    return false; }
  public boolean isUnset(){ // SKELETON
    return false; }
  public boolean isLocked(){ // SKELETON
    return false; }
  public boolean validate(boolean focus, boolean required){ // SKELETON
    return false; }
  public boolean validateDate(boolean focus, boolean required){ // SKELETON
    return false; }
  public boolean checkValue(boolean focus, boolean required){ // SKELETON
    return false; }
  public boolean isValid(boolean focus, boolean required){ // SKELETON
    return false; }
  public void setFocus(){ // SKELETON
     }
  public void setOnChangedListener(CommonUtils.OnChangedListener l){ // SKELETON
     }
  public void saveState(Bundle b){ // SKELETON
     } public void saveState(Bundle b, String key){ // SKELETON
     }
  public void restoreState(Bundle b, String key){ // SKELETON
     }
  public void saveDate(Bundle b){ // SKELETON
     }
  public void saveToBundle(Bundle b){ // SKELETON
     } public void saveToBundle(Bundle b, String key){ // SKELETON
     }
  public void loadFromBundle(Bundle b, String key){ // SKELETON
     }
  @Override public String toString(){ // SKELETON
    return ""; }
}
