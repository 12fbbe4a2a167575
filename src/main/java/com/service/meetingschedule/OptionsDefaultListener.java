package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.service.common.MeetingDates;

import java.util.List;

/**
 * "Default" of the main screen's options dialog: checks every row and every task again; the
 * dialog stays open for OK or Cancel.
 */
public class OptionsDefaultListener extends OptionsOkListener {

    public OptionsDefaultListener(Activity activity, MeetingDates.CalendarDate period, CheckBox cbWeeks,
                                  CheckBox cbMidweekSchool, CheckBox cbMidweekMeeting, CheckBox cbMidweekChairman,
                                  CheckBox cbWeekendChairman, CheckBox cbReaders, CheckBox cbAsSheepFirst,
                                  CheckBox cbMidweekReader, CheckBox cbWeekendSpeaker, CheckBox cbWeekendSpeakers,
                                  CheckBox cbPublicTalkCoordinator, CheckBox cbWatchtowerStudy, CheckBox cbOtherFirst,
                                  CheckBox cbOtherSecond, List taskCheckBoxes, AlertDialog dialog) {
        super(activity, period, cbWeeks, cbMidweekSchool, cbMidweekMeeting, cbMidweekChairman, cbWeekendChairman,
                cbReaders, cbAsSheepFirst, cbMidweekReader, cbWeekendSpeaker, cbWeekendSpeakers,
                cbPublicTalkCoordinator, cbWatchtowerStudy, cbOtherFirst, cbOtherSecond, taskCheckBoxes, dialog);
    }

    @Override
    public void onClick(View v) {
        for (CheckBox row : rows) {
            if (row != null) {
                row.setChecked(true);
            }
        }
        if (taskCheckBoxes != null) {
            for (Object row : taskCheckBoxes) {
                if (row instanceof CheckBox) {
                    ((CheckBox) row).setChecked(true);
                }
            }
        }
    }
}
