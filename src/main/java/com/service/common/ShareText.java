package com.service.common;

import android.content.Context;

/** Text of an assignment list: a titled value, sections of lines, notes. */
public class ShareText {
    private final ShareContent content;

    public ShareText(Context c) {
        content = new ShareContent(c);
    }

    public void addTitle(int labelRes, String value) { content.label(labelRes, value); }
    public void addLine(String s) { content.line(s); }
    public void addSection(String title) { content.header(title); }
    public void addNotes(String s) { content.notes(s); }
    public void send(Object mode, String subject) { content.deliver(mode, subject); }
}
