package com.service.common;
public class ExportDialog { public ExportDialog(android.app.Activity a){ // SKELETON
     }
  public void addField(int labelRes, String value1, String value2){ // SKELETON
     } public void addNotes(String s){ // SKELETON
     } public void show(Object mode, String title){ // SKELETON
     } }
