/*
 * Collects labels, fields, section headings and notes into one HTML body, then shows it in a
 * preview dialog whose positive button sends, shares or saves it according to the mode.
 */
package com.service.common;

import android.app.Activity;

/** Text shown in a preview dialog first; its button sends, shares or saves it. */
public class ShareDialogBuilder {
    private final Activity activity;
    private final ShareContent content;

    public ShareDialogBuilder(Activity a) {
        activity = a;
        content = new ShareContent(a);
    }

    /**
     * Bold gives a bold line; otherwise a plain line, and an empty string adds nothing.
     */
    public void setLabel(int res, boolean bold) {
        if (bold)
            content.bold(activity.getString(res));
        else
            content.line(activity.getString(res));
    }

    public void addText(String s) { content.line(s); }
    public void addField(int labelRes, String value) { content.label(labelRes, value); }
    public void addSection(int res) { content.header(activity.getString(res)); }
    public void setNotes(String s) { content.notes(s); }
    public void show(Object mode, String title) { content.showDialog(activity, mode, title); }
}
