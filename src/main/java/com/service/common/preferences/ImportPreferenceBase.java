package com.service.common.preferences;
import android.app.Activity; import android.os.Bundle; import java.util.List;
public class ImportPreferenceBase {
  public static void SaveInstanceState(Bundle out, List items){ // SKELETON
     }
  public static void RestoreInstanceState(Bundle in, int size, List items){ // SKELETON
     }
  public static void CheckReadyToImport(Activity a, List items, Object session, Object itemsToImport, Object listener, boolean b){ // SKELETON
     }
  public static void ConfirmDialogImport(Activity a, List items, Object session, Object listener){ // SKELETON
     }
}
