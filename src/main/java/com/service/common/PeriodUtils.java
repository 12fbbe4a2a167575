package com.service.common;
import android.content.Context; import android.os.Bundle;
public class PeriodUtils {
  public static class Period { public java.util.Calendar start; public int count;
    public Period(Bundle b){ // SKELETON
     } public Period copy(){ // SKELETON
    return null; } public void move(int n){ // SKELETON
     } public boolean isEnabled(){ // SKELETON
    return false; } public void saveTo(Bundle b){ // SKELETON
     } }
  public static class PeriodRange { public PeriodRange(Period from, Period to){ // SKELETON
     } }
  public static void advance(Period p, int type){ // SKELETON
     } public static void reset(Period p, int type){ // SKELETON
     }
  public static CharSequence describe(Context c, PeriodRange r){ // SKELETON
    return null; }
  public static String formatDate(Context c, java.util.Calendar start){ // SKELETON
    return null; }
}
