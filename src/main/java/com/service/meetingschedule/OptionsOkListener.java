package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.service.common.MeetingDates;

import java.util.ArrayList;
import java.util.List;

/**
 * OK of the main screen's options dialog: reads the period and the rows the user checked, closes
 * the dialog and hands the choice to the screen (when it is a {@link Host}).
 */
public class OptionsOkListener implements View.OnClickListener {

    /** The screen that carries out the chosen options. */
    public interface Host {
        void onOptionsAccepted(OptionsOkListener options);
    }

    final Activity activity;
    final AlertDialog dialog;
    final CheckBox[] rows;
    final List taskCheckBoxes;

    public MeetingDates.CalendarDate period;
    public boolean weeks, midweekSchool, midweekMeeting, midweekChairman, weekendChairman, readers,
            asSheepFirst, midweekReader, weekendSpeaker, weekendSpeakers, publicTalkCoordinator,
            watchtowerStudy, otherFirst, otherSecond;
    /** The checked tasks (the tags of the checked task rows). */
    public final List<Object> tasks = new ArrayList<>();

    public OptionsOkListener(Activity activity, MeetingDates.CalendarDate period, CheckBox cbWeeks,
                             CheckBox cbMidweekSchool, CheckBox cbMidweekMeeting, CheckBox cbMidweekChairman,
                             CheckBox cbWeekendChairman, CheckBox cbReaders, CheckBox cbAsSheepFirst,
                             CheckBox cbMidweekReader, CheckBox cbWeekendSpeaker, CheckBox cbWeekendSpeakers,
                             CheckBox cbPublicTalkCoordinator, CheckBox cbWatchtowerStudy, CheckBox cbOtherFirst,
                             CheckBox cbOtherSecond, List taskCheckBoxes, AlertDialog dialog) {
        this.activity = activity;
        this.period = period;
        this.rows = new CheckBox[]{cbWeeks, cbMidweekSchool, cbMidweekMeeting, cbMidweekChairman,
                cbWeekendChairman, cbReaders, cbAsSheepFirst, cbMidweekReader, cbWeekendSpeaker,
                cbWeekendSpeakers, cbPublicTalkCoordinator, cbWatchtowerStudy, cbOtherFirst, cbOtherSecond};
        this.taskCheckBoxes = taskCheckBoxes;
        this.dialog = dialog;
    }

    private static boolean checked(CheckBox box) {
        return box != null && box.isChecked();
    }

    @Override
    public void onClick(View v) {
        weeks = checked(rows[0]);
        midweekSchool = checked(rows[1]);
        midweekMeeting = checked(rows[2]);
        midweekChairman = checked(rows[3]);
        weekendChairman = checked(rows[4]);
        readers = checked(rows[5]);
        asSheepFirst = checked(rows[6]);
        midweekReader = checked(rows[7]);
        weekendSpeaker = checked(rows[8]);
        weekendSpeakers = checked(rows[9]);
        publicTalkCoordinator = checked(rows[10]);
        watchtowerStudy = checked(rows[11]);
        otherFirst = checked(rows[12]);
        otherSecond = checked(rows[13]);
        tasks.clear();
        if (taskCheckBoxes != null) {
            for (Object row : taskCheckBoxes) {
                if (row instanceof CheckBox && ((CheckBox) row).isChecked()) {
                    tasks.add(((CheckBox) row).getTag());
                }
            }
        }
        dialog.dismiss();
        if (activity instanceof Host) {
            ((Host) activity).onOptionsAccepted(this);
        }
    }
}
