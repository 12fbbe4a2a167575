package com.service.common;

import android.app.Activity;

/** A special event's text in a preview dialog; its button sends, shares or saves it. */
public class ExportDialog {
    private final Activity activity;
    private final ShareContent content;

    public ExportDialog(Activity a) {
        activity = a;
        content = new ShareContent(a);
    }

    /** "Label: value1 value2". */
    public void addField(int labelRes, String value1, String value2) {
        String v1 = value1 == null ? "" : value1.trim(), v2 = value2 == null ? "" : value2.trim();
        content.label(labelRes, v1.isEmpty() ? v2 : v2.isEmpty() ? v1 : v1 + " " + v2);
    }

    public void addNotes(String s) { content.notes(s); }
    public void show(Object mode, String title) { content.showDialog(activity, mode, title); }
}
