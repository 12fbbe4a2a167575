package com.service.common;
import android.content.Context; import android.graphics.drawable.Drawable; import android.view.View;
public class UiUtils {
  public interface Refresher { void refresh(); /* MA.java implements it without refresh(): make it default, or define refresh() in MainActivity */ }
  public static class SettingsStore { public long index; }
  public static View inflate(Context c, int layoutRes){ // SKELETON
    return null; }
  public static int getColor(Context c, int colorRes){ // SKELETON
    return 0; }
  public static Drawable getAlertIcon(Context c){ // SKELETON
    return null; }
  public static Drawable getIcon(Context c, int drawableRes){ // SKELETON
    return null; }
}
