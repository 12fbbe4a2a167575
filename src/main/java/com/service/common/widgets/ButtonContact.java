package com.service.common.widgets;
import android.app.Activity; import android.content.Context; import android.content.Intent; import android.net.Uri; import android.os.Bundle; import android.util.AttributeSet; import android.widget.EditText; import android.widget.QuickContactBadge;
public class ButtonContact extends android.widget.ImageButton {
  public ButtonContact(Context c, AttributeSet a){super(c,a);}
  public static class ContactInfo { public String phone; public String email; }
  public interface OnContactListener { void onContactSelected(ContactInfo savedState, ContactInfo tempState); }
  public void setup(Activity host, OnContactListener l){ // SKELETON
     }
  public void setContact(String contactUri, String thumbnailUri){ // SKELETON
     }
  public void setEmpty(){ // SKELETON
     } public void clear(){ // SKELETON
     } public void reset(){ // SKELETON
     }
  public void saveState(Bundle b){ // SKELETON
     } public void restoreState(Bundle b){ // SKELETON
     }
  public void handleActivityResult(int requestCode, Intent data){ // SKELETON
     }
  public String getContactUri(){ // SKELETON
    return null; } public String getThumbnailUri(){ // SKELETON
    return null; }
  public static void applyContact(ContactInfo saved, ContactInfo temp, EditText first, EditText last, boolean overwrite){ // SKELETON
     }
  public static void loadBadge(Context c, QuickContactBadge badge, String contactUri, String thumbnailUri){ // SKELETON
     }
  public static android.graphics.Bitmap loadPhoto(Activity a, Uri uri){ // SKELETON
    return null; }
}
