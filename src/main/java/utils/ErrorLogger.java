/*
 * Logs caught exceptions and errors under one tag and, depending on the entry point, also shows
 * the user a toast or an error dialog; it also builds and starts e-mail, SMS and share intents.
 * The many public names funnel into a few private helpers: message picks the text to show, toast,
 * toastRes and dialog drop a null context or null message, and runOnUi runs the UI work at once on
 * the main thread or posts it there. Intent paths fill their extras in send and launch through
 * start, which turns a missing target app into a log line and a toast. The class holds no state
 * besides the tag constant.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.service.common.CommonUtils;
import com.service.meetingschedule.R;

import export.ExportFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Logging of caught errors and the user messages that go with them (toasts and dialogs), plus the
 * small e-mail / SMS / share intents the screens send. Every method may be called from a worker
 * thread: the UI part is posted to the main thread. Nothing here throws.
 */
public final class ErrorLogger {
    /**
     * Tag of every log line written here, so one log filter catches them all.
     */
    public static final String TAG = "MeetingSchedule";

    private ErrorLogger() {
    }

    // ---- log only ----

    public static void log(Exception e) {
        // String.valueOf turns a null exception into "null" rather than throwing, and passing the
        // exception logs its stack trace.
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * The context is ignored; this and the next three overloads only log.
     */
    public static void log(Exception e, Context context) {
        log(e);
    }

    public static void logError(Exception e, Context context) {
        log(e);
    }

    public static void logQuietly(Exception e, Context context) {
        log(e);
    }

    public static void logSilently(Exception e, Context context) {
        log(e);
    }

    public static void logCriticalError(Error e, Context context) {
        // Logged at the wtf level; nothing is shown to the user.
        Log.wtf(TAG, String.valueOf(e), e);
    }

    // ---- log and tell the user ----

    public static void logException(Exception e, Activity activity) {
        // Logs first; a null activity means only the log happens, otherwise a short toast with the
        // exception's message or the generic unexpected-error text.
        log(e);
        if (activity != null) {
            toast(activity, message(activity, e), Toast.LENGTH_SHORT);
        }
    }

    public static void handle(Exception e, Activity activity) {
        logException(e, activity);
    }

    public static void handleException(Exception e, Activity activity) {
        logException(e, activity);
    }

    public static void report(Exception e, Activity activity) {
        // Unlike handle, which toasts, this path shows a dialog.
        showError(e, activity);
    }

    public static void reportError(Exception e, Context context) {
        // Takes any Context and uses a long toast; with a null context only the log happens.
        log(e);
        toast(context, message(context, e), Toast.LENGTH_LONG);
    }

    public static void logError(Error e, Activity activity) {
        Log.e(TAG, String.valueOf(e), e);
        // An Error's own message is never shown, only the generic text; the null check keeps
        // getString off a null activity, and toast then drops the null message.
        toast(activity, activity == null ? null : activity.getString(R.string.helper_error_unexpected), Toast.LENGTH_SHORT);
    }

    public static void handleError(Error e, Activity activity) {
        logError(e, activity);
    }

    public static void showFatalError(Error e, Activity activity) {
        Log.e(TAG, String.valueOf(e), e);
        dialog(activity, activity == null ? null : activity.getString(R.string.helper_error_fatal));
    }

    /** Same as {@link #showError(Exception, Activity)}. */
    public static void show(Exception e, Activity activity) {
        showError(e, activity);
    }

    public static void showError(Exception e, Activity activity) {
        log(e);
        dialog(activity, message(activity, e));
    }

    public static void showException(Exception e, Activity activity) {
        showError(e, activity);
    }

    public static void showError(Activity activity) {
        // Nothing is logged here; only the invalid-data toast is shown.
        toastRes(activity, R.string.helper_error_invalid_data, Toast.LENGTH_LONG);
    }

    public static void showError(Activity activity, int messageRes) {
        dialog(activity, activity == null ? null : activity.getString(messageRes));
    }

    public static void logError(Activity activity) {
        // Nothing is logged; it shows the same not-saved toast as the three methods after it.
        toastRes(activity, R.string.helper_error_not_saved, Toast.LENGTH_LONG);
    }

    public static void showSaveError(Activity activity) {
        toastRes(activity, R.string.helper_error_not_saved, Toast.LENGTH_LONG);
    }

    public static void showNotSaved(Activity activity) {
        toastRes(activity, R.string.helper_error_not_saved, Toast.LENGTH_LONG);
    }

    /** A form that was not saved, whether its fields were refused or the write failed. */
    public static void showFailure(Activity activity) {
        toastRes(activity, R.string.helper_error_not_saved, Toast.LENGTH_LONG);
    }

    // ---- plain messages ----

    public static void showMessage(Context context, int messageRes) {
        // Plain messages use a short toast; showLongMessage, showLongToast and showWarning use a
        // long one.
        toastRes(context, messageRes, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, String message) {
        toast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int messageRes) {
        toastRes(context, messageRes, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String message) {
        toast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLongMessage(Activity activity, int messageRes) {
        toastRes(activity, messageRes, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Activity activity, String message) {
        toast(activity, message, Toast.LENGTH_LONG);
    }

    public static void showWarning(Context context, int messageRes) {
        toastRes(context, messageRes, Toast.LENGTH_LONG);
    }

    // ---- intents ----

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        send(context, intent, to, subject, body);
    }

    /**
     * Opens an e-mail to {@code to} with {@code text} attached as the text file {@code title}.txt
     * (written to the app's cache).
     */
    public static void sendEmailWithAttachment(Activity activity, String title, String text, String subject, String to) {
        // Every character of title other than letters, digits, space, dot, underscore and hyphen
        // becomes an underscore, so "Week 3/4" is written as "Week 3_4.txt"; a later send with the
        // same title overwrites the file.
        File file = new File(activity.getCacheDir(), title.replaceAll("[^\\p{L}\\p{N} ._-]", "_") + ".txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // A null text still writes an empty file, so an attachment is always sent.
            out.write(text == null ? "" : text);
        } catch (IOException e) {
            // On a write failure the user sees the toast and no intent is started.
            logException(e, activity);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The file goes out as a content Uri, and the read-permission flag lets the receiving app
        // open it.
        intent.putExtra(Intent.EXTRA_STREAM, ExportFileHelper.contentUri(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Body is null, so no EXTRA_TEXT is added and only the attachment carries the text.
        send(activity, intent, to, subject, null);
    }

    private static void send(Context context, Intent intent, String to, String subject, String body) {
        // Extras are added only when given: "a; ,b" yields two recipients, while a null or blank
        // list leaves EXTRA_EMAIL out.
        String[] addresses = splitAddresses(to);
        if (addresses.length > 0) {
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        // The subject doubles as the chooser title and may be null.
        start(context, Intent.createChooser(intent, subject));
    }

    public static void sendSms(Context context, String numbers, String body) {
        // Numbers are split and rejoined with ";", so "1, 2;;3" becomes "1;2;3" before being
        // Uri-encoded into the smsto: address; null numbers give an empty recipient.
        String to = numbers == null ? "" : String.join(";", splitAddresses(numbers));
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to)));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    /** Sends {@code text} to the phone number {@code phone}: by the messenger app when there is one, else by SMS. */
    public static void logAndSendMessage(Activity activity, String phone, String text) {
        // CommonUtils decides whether the messenger path is used; otherwise this falls back to the
        // SMS intent.
        if (CommonUtils.isMessengerAvailable(activity)) {
            CommonUtils.sendMessengerText(activity, phone, text);
        } else {
            sendSms(activity, phone, text);
        }
    }

    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // The text is put even when null, unlike the subject.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, Intent.createChooser(intent, subject));
    }

    // ---- helpers ----

    static String[] splitAddresses(String list) {
        // Null gives an empty array, which send treats as no recipients.
        if (list == null) {
            return new String[0];
        }
        java.util.List<String> out = new java.util.ArrayList<>();
        // Both ';' and ',' separate entries; each part is trimmed and blank parts are dropped.
        for (String s : list.split("[;,]")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out.toArray(new String[0]);
    }

    private static void start(Context context, Intent intent) {
        // With no context nothing is started and nothing is logged.
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        runOnUi(() -> {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                log(e);
                Toast.makeText(context, R.string.helper_error_no_app, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String message(Context context, Throwable e) {
        // A null or empty localized message falls back to the generic text; with a null context
        // the result is null, which toast and dialog then drop.
        String text = e == null ? null : e.getLocalizedMessage();
        if (text == null || text.isEmpty()) {
            return context == null ? null : context.getString(R.string.helper_error_unexpected);
        }
        return text;
    }

    private static void toastRes(Context context, int messageRes, int length) {
        if (context != null) {
            toast(context, context.getString(messageRes), length);
        }
    }

    private static void toast(Context context, String message, int length) {
        if (context == null || message == null) {
            return;
        }
        runOnUi(() -> Toast.makeText(context, message, length).show());
    }

    private static void dialog(Activity activity, String message) {
        if (activity == null || message == null) {
            return;
        }
        runOnUi(() -> {
            // Checked when the posted work runs, since the activity may start finishing between
            // the post and the run.
            if (activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.helper_error_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    private static void runOnUi(Runnable r) {
        // On the main thread the work runs at once, in order with the caller's own UI work; from
        // any other thread it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
