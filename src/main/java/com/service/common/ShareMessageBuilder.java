package com.service.common;
public class ShareMessageBuilder { public ShareMessageBuilder(android.content.Context c){ // SKELETON
     }
  public void addTitle(String title, boolean bold){ // SKELETON
     } public void addLine(String s){ // SKELETON
     } public void addTitledValue(int labelRes, String value){ // SKELETON
     }
  public void addHeader(int res){ // SKELETON
     } public void addField(int labelRes, String value){ // SKELETON
     } public void addSection(int res, boolean bold){ // SKELETON
     } public void addNotes(String s){ // SKELETON
     }
  public void export(Object mode, String subject){ // SKELETON
     } }
