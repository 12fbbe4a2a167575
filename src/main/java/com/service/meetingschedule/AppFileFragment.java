package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.MessageBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import export.ExportFileHelper.ExportCallback;
import utils.ErrorLogger;

/**
 * Headless fragment (tag "appfile_fragment") that sends each listed person their assignments of
 * the period given by the arguments (the date and "Option", the period type), one person after the
 * other on a background thread. Each message goes to the device's mail app by intent, addressed to
 * the person's e-mail. The host hears of the start, the progress and the end through
 * {@link Listener}; {@link #cancelled} stops the send before the next person.
 */
public class AppFileFragment extends Fragment {
    public static volatile boolean cancelled;

    private final ConcurrentLinkedQueue<Long> pending = new ConcurrentLinkedQueue<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bundle args;
    private int done;

    public AppFileFragment() {
    }

    public AppFileFragment(Bundle args, String listIds) {
        update(args, listIds);
    }

    /** Adds the people of {@code listIds} (comma separated) to the send, with these arguments. */
    public void update(Bundle args, String listIds) {
        this.args = args != null ? args : new Bundle();
        for (String id : listIds.split(",")) {
            if (!id.trim().isEmpty()) {
                pending.add(Long.valueOf(id.trim()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        cancelled = false;
        final Context context = requireActivity().getApplicationContext();
        post(-1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Long id;
                while (!cancelled && (id = pending.poll()) != null) {
                    try {
                        sendTo(context, id);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    done++;
                    post(done);
                }
                post(-2);
            }
        }).start();
    }

    private void sendTo(Context context, long personId) {
        final Bundle person = GroupActivityHelper.loadPerson(personId, context);
        final Message msg = person == null ? null
                : createMessage(context, new CalendarDate(args), args.getInt("Option"), person);
        if (msg != null && !TextUtils.isEmpty(person.getString("Email"))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    msg.send(ExportCallback.Send, msg.name, msg.subject, person.getString("Email"));
                }
            });
        }
    }

    /** Tells the host: -1 started, -2 finished, else the number of people sent so far. */
    private void post(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Listener host = getActivity() instanceof Listener ? (Listener) getActivity() : null;
                if (host == null) {
                    return;
                }
                if (state == -1) {
                    host.onSendStarted();
                } else if (state == -2) {
                    host.onSendFinished();
                } else {
                    host.onProgress(state, state + pending.size());
                }
            }
        });
    }

    /**
     * The person's assignments in the period of {@code option} (a period type of
     * {@link MeetingDates.DateRange}) that holds {@code date}, one line each; null when they have
     * none.
     */
    public static Message createMessage(Context c, CalendarDate date, int option, Bundle person) {
        MeetingDates.DateRange range = new MeetingDates.DateRange(date, option);
        CalendarDate from = MeetingDates.startOf(range);
        CalendarDate to = MeetingDates.endOf(range);
        List<String> lines = new ArrayList<>();
        ScheduleDatabase db = new ScheduleDatabase(c, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = GroupActivityHelper.query(db, "SELECT Year, Month, Day, Kind, Assistant FROM person_dates"
                            + " WHERE idPerson=? AND k BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER) ORDER BY k",
                    String.valueOf(person.getLong("_id")), String.valueOf(GroupActivityHelper.dayValue(from)),
                    String.valueOf(GroupActivityHelper.dayValue(to)));
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            do {
                CalendarDate day = new CalendarDate(cursor);
                String part = cursor.getInt(4) == 1 ? c.getString(2131755446)
                        : MeetingPartsFragment.getAssignmentName(c, cursor.getInt(3), day);
                lines.add(day.format(c) + ": " + part);
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        Message msg = new Message(c, CommonUtils.getFullName(c, person), lines);
        msg.subject = c.getString(2131755438) + " " + from.format(c);
        return msg;
    }

    /** A person's message: the full text for e-mail and SMS, a short one for messengers. */
    public static class Message {
        public String subject;
        private final Context context;
        private final String name;
        private final List<String> lines;

        Message(Context context, String name, List<String> lines) {
            this.context = context;
            this.name = name;
            this.lines = lines;
        }

        private MessageBuilder build(String title) {
            MessageBuilder text = new MessageBuilder(context).appendTitle(title);
            for (String line : lines) {
                text.appendLine(line);
            }
            return text;
        }

        /** The person's name, then a line per assignment. */
        public String getText() {
            return build(name).build();
        }

        /** The assignment lines alone. */
        public String getShortText() {
            return TextUtils.join("\n", lines);
        }

        /**
         * Hands the message, headed by {@code title}, on as {@code callback} says; a send to no
         * one (a row's "other apps") goes to the app the user picks.
         */
        public void send(ExportCallback callback, String title, String subject, String... recipients) {
            boolean toNoOne = callback == ExportCallback.Send && recipients.length == 0;
            build(title).send(toNoOne ? ExportCallback.Share : callback, subject, recipients);
        }
    }

    /** The host of the send. */
    public interface Listener {
        void onSendStarted();

        void onProgress(int current, int max);

        void onSendFinished();
    }
}
