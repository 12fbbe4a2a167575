/*
 * Appends a meeting's title, lines, labelled fields, headings and notes to one HTML body, then
 * delivers it directly by the export mode, with no preview.
 */
package com.service.common;

import android.content.Context;

/** Text of a field service meeting. */
public class ShareMessageBuilder {
    private final ShareContent content;

    public ShareMessageBuilder(Context c) {
        content = new ShareContent(c);
    }

    private String string(int res) { return content.context.getString(res); }

    public void addTitle(String title, boolean bold) {
        if (bold)
            content.bold(title);
        else
            content.line(title);
    }

    public void addLine(String s) { content.line(s); }
    /**
     * Same output as addField; nothing is added when the value is empty.
     */
    public void addTitledValue(int labelRes, String value) { content.label(labelRes, value); }
    public void addHeader(int res) { content.header(string(res)); }
    public void addField(int labelRes, String value) { content.label(labelRes, value); }

    /**
     * When not bold, this adds a blank line and then the name as plain text; when bold, the name
     * becomes an underlined heading.
     */
    public void addSection(int res, boolean bold) {
        if (bold)
            content.header(string(res));
        else
            content.line().line(string(res));
    }

    public void addNotes(String s) { content.notes(s); }
    public void export(Object mode, String subject) { content.deliver(mode, subject); }
}
