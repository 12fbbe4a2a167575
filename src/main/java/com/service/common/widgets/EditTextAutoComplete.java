package com.service.common.widgets;
import android.content.Context; import android.os.Bundle; import android.util.AttributeSet; import android.view.View;
public class EditTextAutoComplete extends android.widget.AutoCompleteTextView {
  public boolean modified;
  public EditTextAutoComplete(Context c, AttributeSet a){super(c,a);}
  public long getRowId(){ // SKELETON
    return 0; }
  public boolean hasRowId(){ // SKELETON
    return false; }
  public void setRowId(long id){ // SKELETON
     } public void selectRowId(long id){ // SKELETON
     } public void updateRowId(long id){ // SKELETON
     }
  public void clearRowId(){ // SKELETON
     } public void clearSelection(){ // SKELETON
     } public void clearText(){ // SKELETON
     }
  public void reset(){ // SKELETON
     } public void resetError(){ // SKELETON
     } public void refresh(){ // SKELETON
     } public void prepareValidation(){ // SKELETON
     }
  public boolean checkValid(boolean focus){ // SKELETON
    return false; }
  public boolean checkRequired(boolean focus){ // SKELETON
    return false; }
  public boolean checkRequired(boolean focus, long id){ // SKELETON
    return false; }
  public boolean checkOptional(boolean focus){ // SKELETON
    return false; }
  public boolean checkText(boolean focus){ // SKELETON
    return false; }
  public boolean checkSelected(boolean focus, long id){ // SKELETON
    return false; }
  public boolean checkSelection(boolean focus, long id){ // SKELETON
    return false; }
  public boolean validateId(boolean focus, long id){ // SKELETON
    return false; }
  public void setOnClickSearchListener(View.OnClickListener l){ // SKELETON
     }
  public void setOnLongClickSearchListener(View.OnLongClickListener l){ // SKELETON
     }
  public void saveState(Bundle b){ // SKELETON
     } public void restoreState(Bundle b){ // SKELETON
     }
}
