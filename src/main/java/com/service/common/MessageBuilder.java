/*
 * Builds a message by chaining calls on one ShareContent made from the given context. Each append,
 * add and line method passes its text or label to that content and returns this, so calls can be
 * chained in order. build and its aliases read the result back as plain text, and send and export
 * pass the content on to ShareContent.deliver.
 */
package com.service.common;

import android.content.Context;

/** Message to a person: HTML for e-mail, plain text for SMS and messengers. Every add returns this. */
public class MessageBuilder {
    private final ShareContent content;

    public MessageBuilder(Context c) {
        content = new ShareContent(c);
    }

    /** Text as it is: it may hold HTML. */
    public MessageBuilder append(String s) { content.raw(s); return this; }
    public MessageBuilder newLine() { content.line(); return this; }
    /**
     * A lone space goes through raw, so nothing else is added with it.
     */
    public MessageBuilder space() { content.raw(" "); return this; }
    public MessageBuilder appendLine(String s) { content.line(s); return this; }
    public MessageBuilder appendLabel(int labelRes, String value) { content.label(labelRes, value); return this; }
    public MessageBuilder appendLabelText(String label, String value) { content.label(label, value); return this; }
    public MessageBuilder appendField(int labelRes, String value) { content.label(labelRes, value); return this; }
    /**
     * The two resource-id forms here read their text through the content's own context before
     * passing it on.
     */
    public MessageBuilder appendHeader(int titleRes) { content.header(content.context.getString(titleRes)); return this; }
    public MessageBuilder appendTitle(String s) { content.bold(s); return this; }
    public MessageBuilder appendTitle(int res) { content.bold(content.context.getString(res)); return this; }
    public MessageBuilder appendNotes(String s) { content.notes(s); return this; }
    /**
     * addHeader, addLine and addNotes are aliases; addLine writes a labelled field, not a bare
     * line.
     */
    public MessageBuilder addHeader(int res) { return appendHeader(res); }
    public MessageBuilder addLine(int labelRes, String value) { return appendLabel(labelRes, value); }
    public MessageBuilder addNotes(String s) { return appendNotes(s); }

    /**
     * Returns true at the first value ShareContent.isEmpty rejects; with no arguments it returns
     * false.
     */
    public boolean anyNotEmpty(String... values) {
        for (String v : values)
            if (!ShareContent.isEmpty(v))
                return true;
        return false;
    }

    /** The message as plain text. */
    public String build() { return content.plain(); }
    /**
     * Both aliases give the same plain text as build.
     */
    public String getMessageText() { return build(); }
    public String getSmsText() { return build(); }

    public void send(Object mode, String subject, String... recipients) {
        content.deliver(mode, subject, recipients);
    }

    /**
     * Another name for send; the mode and recipients reach deliver unchanged.
     */
    public void export(Object mode, String subject, String... recipients) {
        send(mode, subject, recipients);
    }
}
