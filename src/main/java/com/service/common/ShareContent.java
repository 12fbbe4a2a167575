package com.service.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import com.service.meetingschedule.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The HTML body that the message and share builders write, with its plain-text rendering, and
 * its delivery by the export mode: "Send" e-mails it, "Share" offers it to any app, "Export"
 * saves it as a text file.
 */
class ShareContent {
    final Context context;
    private final StringBuilder html = new StringBuilder();

    ShareContent(Context context) {
        this.context = context;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Text escaped for HTML, its line breaks kept. */
    static String escape(String s) {
        return TextUtils.htmlEncode(s).replace("\n", "<br>");
    }

    /** HTML as it is. */
    ShareContent raw(String s) {
        if (s != null)
            html.append(s);
        return this;
    }

    ShareContent text(String s) {
        return isEmpty(s) ? this : raw(escape(s));
    }

    ShareContent line() {
        return raw("<br>");
    }

    ShareContent line(String s) {
        return isEmpty(s) ? this : text(s).line();
    }

    ShareContent bold(String s) {
        return isEmpty(s) ? this : raw("<b>").text(s).raw("</b>").line();
    }

    /** A blank line before a bold, underlined heading. */
    ShareContent header(String s) {
        return line().raw("<b><u>").text(s).raw("</u></b>").line();
    }

    /** "Label: value", the label bold; nothing when there is no value. */
    ShareContent label(String label, String value) {
        if (isEmpty(value))
            return this;
        String l = label == null ? "" : label.trim();
        return raw("<b>").text(l.endsWith(":") ? l : l + ":").raw("</b> ").text(value).line();
    }

    ShareContent label(int labelRes, String value) {
        return label(context.getString(labelRes), value);
    }

    ShareContent notes(String notes) {
        return isEmpty(notes) ? this : line().label(R.string.common_notes, notes);
    }

    Spanned spanned() {
        return Html.fromHtml(html.toString());
    }

    String html() {
        return html.toString();
    }

    String plain() {
        return spanned().toString().trim();
    }

    /** The action of a mode: 0 send, 1 share, 2 export. */
    static int action(Object mode) {
        String m = String.valueOf(mode);
        return m.equals("Export") ? 2 : m.equals("Share") ? 1 : 0;
    }

    static int actionLabel(Object mode) {
        int a = action(mode);
        return a == 2 ? R.string.common_export : a == 1 ? R.string.common_share : R.string.common_send;
    }

    void deliver(Object mode, String subject, String... to) {
        switch (action(mode)) {
            case 2:
                export(subject);
                break;
            case 1: {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, plain());
                CommonUtils.startExternal(context, Intent.createChooser(i, context.getString(R.string.common_share)));
                break;
            }
            default: {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                if (to != null && to.length > 0)
                    i.putExtra(Intent.EXTRA_EMAIL, to);
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, spanned());
                i.putExtra(Intent.EXTRA_HTML_TEXT, html());
                CommonUtils.startExternal(context, Intent.createChooser(i, context.getString(R.string.common_send)));
            }
        }
    }

    /** Saves the text as "subject.txt" in the app's documents folder. */
    File export(String subject) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null)
            dir = context.getFilesDir();
        String name = (isEmpty(subject) ? "export" : subject.trim()).replaceAll("[\\\\/:*?\"<>|]", "_");
        File file = new File(dir, name + ".txt");
        try {
            dir.mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                w.write(plain());
            }
            Toast.makeText(context, context.getString(R.string.common_saved_in, file.getPath()), Toast.LENGTH_LONG).show();
            return file;
        } catch (IOException e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /** A preview of the text; its button delivers it by mode. */
    void showDialog(android.app.Activity a, final Object mode, final String title) {
        new AlertDialog.Builder(a).setTitle(title).setMessage(spanned())
                .setPositiveButton(actionLabel(mode), (d, w) -> deliver(mode, title))
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
