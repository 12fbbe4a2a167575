package com.service.common.preferences;
public class LanguagePreference { public static boolean UseFormat12H(android.content.Context c){ // SKELETON
    return false; } }
