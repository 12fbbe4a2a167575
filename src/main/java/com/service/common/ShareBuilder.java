package com.service.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** Summary of a person: a title line with the name, then sections of the shown values. */
public class ShareBuilder {
    private final ShareContent content;
    private boolean titleOpen;

    public ShareBuilder(Context c) {
        content = new ShareContent(c);
    }

    private void closeTitle() {
        if (titleOpen)
            content.raw("</b>").line();
        titleOpen = false;
    }

    /** Opens the title line; the names that follow join it. */
    public void addTitle(int res) {
        closeTitle();
        content.raw("<b>").text(content.context.getString(res));
        titleOpen = true;
    }

    public void addName(String s) {
        if (!ShareContent.isEmpty(s))
            content.raw(" ").text(s.trim());
    }

    /** A section with the text of each visible view that has some; nothing when none has. */
    public void addViews(int sectionRes, TextView... views) {
        String[] values = new String[views.length];
        for (int i = 0; i < views.length; i++)
            if (views[i] != null && views[i].getVisibility() == View.VISIBLE)
                values[i] = views[i].getText().toString();
        addValues(sectionRes, values);
    }

    public void addView(int sectionRes, TextView v) {
        addViews(sectionRes, v);
    }

    public void addValues(int sectionRes, String... values) {
        closeTitle();
        boolean header = false;
        for (String v : values)
            if (!ShareContent.isEmpty(v)) {
                if (!header)
                    content.header(content.context.getString(sectionRes));
                header = true;
                content.line(v.trim());
            }
    }

    public void addNotes(String s) {
        closeTitle();
        content.notes(s);
    }

    public void send(Object mode, String subject) {
        closeTitle();
        content.deliver(mode, subject);
    }
}
