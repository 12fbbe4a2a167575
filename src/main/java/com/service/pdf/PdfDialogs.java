package com.service.pdf;
public class PdfDialogs { public interface RecommendedFormCallback { void onConfirm(); }
  public static void CheckDialogRecommendedForm(android.app.Activity a, int messageRes, String formKey, RecommendedFormCallback cb){ // SKELETON
     } }
