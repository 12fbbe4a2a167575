package com.service.common.preferences;
public class LocalBDPreference { public static boolean RestoringFile(android.app.Activity a, android.content.Intent i){ // SKELETON
    return false; } }
