package com.service.common;
public class ShareDialogBuilder { public ShareDialogBuilder(android.app.Activity a){ // SKELETON
     }
  public void setLabel(int res, boolean bold){ // SKELETON
     } public void addText(String s){ // SKELETON
     } public void addField(int labelRes, String value){ // SKELETON
     }
  public void addSection(int res){ // SKELETON
     } public void setNotes(String s){ // SKELETON
     } public void show(Object mode, String title){ // SKELETON
     } }
