package com.service.common;
import android.content.Context;
public class MessageBuilder {
  public MessageBuilder(Context c){ // SKELETON
     }
  public MessageBuilder append(String s){ // SKELETON
    return this; }
  public MessageBuilder newLine(){ // SKELETON
    return this; }
  public MessageBuilder space(){ // SKELETON
    return this; }
  public MessageBuilder appendLine(String s){ // SKELETON
    return this; }
  public MessageBuilder appendLabel(int labelRes, String value){ // SKELETON
    return this; }
  public MessageBuilder appendLabelText(String label, String value){ // SKELETON
    return this; }
  public MessageBuilder appendField(int labelRes, String value){ // SKELETON
    return this; }
  public MessageBuilder appendHeader(int titleRes){ // SKELETON
    return this; }
  public MessageBuilder appendTitle(String s){ // SKELETON
    return this; }
  public MessageBuilder appendTitle(int res){ // SKELETON
    return this; }
  public MessageBuilder appendNotes(String s){ // SKELETON
    return this; }
  public MessageBuilder addHeader(int res){ // SKELETON
    return this; }
  public MessageBuilder addLine(int labelRes, String value){ // SKELETON
    return this; }
  public MessageBuilder addNotes(String s){ // SKELETON
    return this; }
  public boolean anyNotEmpty(String... values){ // SKELETON
    return false; }
  public String build(){ // SKELETON
    return null; }
  public String getMessageText(){ // SKELETON
    return null; }
  public String getSmsText(){ // SKELETON
    return null; }
  public void send(Object mode, String subject, String... recipients){ // SKELETON
     }
  public void export(Object mode, String subject, String... recipients){ // SKELETON
     }
}
