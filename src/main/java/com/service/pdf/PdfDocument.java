package com.service.pdf;
import android.content.Context; import java.util.List;
public class PdfDocument { public PdfDocument(Context c){ // SKELETON
     }
  public static boolean canOpen(Context c, Object templateSession){ // SKELETON
    return false; }
  public static boolean mergeFiles(Context c, Object outSession, String title, List<PdfDocument> docs){ // SKELETON
    return false; }
  public boolean openSession(Object templateSession, boolean b){ // SKELETON
    return false; }
  public boolean openSingle(Object templateSession, boolean b, Object outSession, String title){ // SKELETON
    return false; }
  public void writeText(String field, String value, float size){ // SKELETON
     }
  public void writeTextPlain(String field, String value){ // SKELETON
     }
  public void writeStudyPoint(String field, int studyPoint, float size){ // SKELETON
     }
  public void markCheck(String field, boolean checked){ // SKELETON
     }
  public void saveAs(Object outSession, String title){ // SKELETON
     }
  public void close(){ // SKELETON
     } }
