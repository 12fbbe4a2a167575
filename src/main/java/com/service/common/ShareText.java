package com.service.common;
public class ShareText { public ShareText(android.content.Context c){ // SKELETON
     }
  public void addTitle(int labelRes, String value){ // SKELETON
     } public void addLine(String s){ // SKELETON
     } public void addSection(String title){ // SKELETON
     } public void addNotes(String s){ // SKELETON
     }
  public void send(Object mode, String subject){ // SKELETON
     } }
