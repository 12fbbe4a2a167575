package com.service.meetingschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the cancel action of the people list's send notification ("com.service.stop.email")
 * and stops the send of {@link AppFileFragment} before its next person.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_STOP_EMAIL = "com.service.stop.email";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_STOP_EMAIL.equals(intent.getAction())) {
            AppFileFragment.cancelled = true;
        }
    }
}
