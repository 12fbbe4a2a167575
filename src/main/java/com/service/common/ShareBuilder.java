package com.service.common;
import android.content.Context; import android.widget.TextView;
public class ShareBuilder { public ShareBuilder(Context c){ // SKELETON
     }
  public void addTitle(int res){ // SKELETON
     } public void addName(String s){ // SKELETON
     }
  public void addViews(int sectionRes, TextView... views){ // SKELETON
     } public void addView(int sectionRes, TextView v){ // SKELETON
     }
  public void addValues(int sectionRes, String... values){ // SKELETON
     } public void addNotes(String s){ // SKELETON
     }
  public void send(Object mode, String subject){ // SKELETON
     } }
