/*
 * Keeps one WeekData per pager page, loaded from the database the first time a page or the header
 * asks for it. The pages change it through the add, remove and set methods. firstWeek, the Monday
 * of page 1, anchors every index-to-date conversion, so it is fixed before restoreWeeks runs or
 * any page asks for a week. Saved instance state carries each loaded week's counts, parts, row ids
 * and pending deletes, so unsaved edits survive recreation. Back and Up both pass through
 * onBackPressed, which writes the weeks before finishing.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The week view of the midweek student parts. MeetingFragment on top picks the week; below it a
 * pager of WeekDayFragment pages plans each week's parts of the main hall, its classes and its
 * living parts. Page i shows the week (i - 1) weeks after the week of the intent's date (Year, Month,
 * Day), so page 1 is that week. Leaving the screen writes the weeks that changed: the meeting's halls
 * and livings, and the parts as assignment rows without a student.
 */
public class ScheduleActivity extends AppCompatActivity {
    /**
     * Page indices run 0 to 53. Page 0 is the week before firstWeek, and page 53 is 52 weeks after
     * it.
     */
    private static final int PAGES = 54;

    /** The data of one week: what its page shows and edits. */
    public static class WeekData {
        public int weekType;
        /**
         * False for assembly, convention and no-meeting weeks, as loadWeek derives it from
         * weekType.
         */
        public boolean hasAssignments = true;
        public List<WeekDayFragment.AssignmentData> assignments = new ArrayList<>();
        public int classes;
        public int livings;
        public int songStart, songMiddle, songEnd;
        public String treasuresTitle = "", bibleReadingTitle = "", living1Title = "", living2Title = "", living3Title = "";
        public int living1Time, living2Time, living3Time;
        /**
         * Above 0 only when loadWeek found a meeting row, or after saveWeeks inserted one.
         */
        long meetingId;
        /** The day of the week's meeting (its Monday while it has none): new parts get it. */
        CalendarDate day;
        /**
         * Set by every edit method and cleared by saveWeeks. Parts edited in place do not set it;
         * saveWeeks covers them through rowIds.
         */
        boolean changed;
        /**
         * Keyed by object identity, so each part object maps to its own row even if two parts
         * compare equal. A part without an entry is new and is inserted on save.
         */
        final Map<WeekDayFragment.AssignmentData, Long> rowIds = new IdentityHashMap<>();
        /**
         * Row ids of removed stored parts, deleted at the next save.
         */
        final List<Long> removedIds = new ArrayList<>();
    }

    private CalendarDate firstWeek;
    /**
     * Keyed by page index; only the weeks already asked for are present.
     */
    private final SparseArray<WeekData> weeks = new SparseArray<>();
    private ViewPager pager;
    private MeetingFragment meetingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        Bundle extras = getIntent().getExtras();
        // Saved state wins over the intent. The intent counts only when its Year is non-zero;
        // otherwise today is used.
        firstWeek = savedInstanceState != null ? new CalendarDate(savedInstanceState, "First")
                : extras != null && extras.getInt("Year") != 0 ? new CalendarDate(extras) : MeetingDates.today();
        // Normalized to Monday so that weekOf always yields Mondays.
        firstWeek.moveToWeekStart();
        if (savedInstanceState != null) {
            // Runs after firstWeek is set, because restoring uses weekOf, and before the pager
            // exists, so pages find the restored data.
            restoreWeeks(savedInstanceState);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        meetingFragment = (MeetingFragment) fm.findFragmentById(R.id.header);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < PAGES; i++) {
            labels.add(weekOf(i).getLabel(this));
        }
        Spinner spinner = meetingFragment.getView().findViewById(R.id.meetings);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));

        pager = findViewById(R.id.pager);
        // Only the current page is resumed. Off-screen pages may be destroyed, which is why their
        // data lives in weeks rather than in the fragments.
        pager.setAdapter(new FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                WeekDayFragment page = new WeekDayFragment();
                page.setIndexAndCalendar(firstWeek, position);
                return page;
            }

            @Override
            public int getCount() {
                return PAGES;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                meetingFragment.setMeeting(weekOf(position), position);
            }
        });
        // Defaults to page 1, the intent's week. The header is set directly as well, so it matches
        // even if the listener does not fire for the first page.
        int page = savedInstanceState != null ? savedInstanceState.getInt("Page", 1) : 1;
        pager.setCurrentItem(page, false);
        meetingFragment.setMeeting(weekOf(page), page);
    }

    /** Monday of the week of page index. */
    private CalendarDate weekOf(int index) {
        // Works on a copy so firstWeek is never moved. Index 0 gives 7 days before firstWeek;
        // index 3 gives 14 days after.
        CalendarDate week = firstWeek.copy();
        week.addDays((index - 1) * 7);
        return week;
    }

    /** Page index of the week that holds the meeting, kept within the pages. */
    public static int findMeetingIndex(ScheduleActivity activity, CalendarDate meeting) {
        CalendarDate monday = meeting.copy();
        monday.moveToWeekStart();
        // Integer division truncates. A meeting whose Monday is 7 days after firstWeek gives 7 / 7
        // + 1 = 2, and one far before clamps to 0.
        int index = activity.firstWeek.daysBetween(monday) / 7 + 1;
        return Math.max(0, Math.min(PAGES - 1, index));
    }

    public void selectPage(int index) {
        // Ignores a missing pager, indices outside 0 to 53, and the page already shown.
        if (pager != null && index >= 0 && index < PAGES && pager.getCurrentItem() != index) {
            pager.setCurrentItem(index);
        }
    }

    /** The meeting moved by MeetingFragment's buttons is held to the pages' weeks. */
    public void setMeeting(CalendarDate meeting) {
        CalendarDate week = weekOf(findMeetingIndex(this, meeting));
        CalendarDate monday = meeting.copy();
        monday.moveToWeekStart();
        // Only a meeting outside the pages is changed; the caller's date object is overwritten
        // with the clamped week's Monday.
        if (!monday.isSameDate(week)) {
            meeting.setFrom(week);
        }
    }

    /** The data of the week of page index, read from the database the first time. */
    public WeekData getWeek(int index) {
        WeekData week = weeks.get(index);
        if (week == null) {
            // Cached after the first load, so edits persist while pages are recreated.
            week = loadWeek(weekOf(index));
            weeks.put(index, week);
        }
        return week;
    }

    private WeekData loadWeek(CalendarDate monday) {
        WeekData week = new WeekData();
        week.day = monday;
        // No special-week bundle leaves weekType at 0, a normal week.
        Bundle special = GroupActivityHelper.findWeekTypeBundle(monday, this);
        if (special != null) {
            week.weekType = special.getInt("WeekType");
        }
        week.hasAssignments = !ScheduleDatabase.isNoMeetingWeek(week.weekType);
        ScheduleDatabase db = new ScheduleDatabase(this, true);
        Cursor cursor = null;
        try {
            db.open();
            // Scope 0 limits the query to the meetings from this Monday to the next. Only the
            // first row found is used.
            cursor = db.getMeetings(0, monday, 0, false, false, false, false, false);
            if (cursor.moveToFirst()) {
                Bundle m = CommonUtils.cursorToBundle(cursor);
                week.meetingId = m.getLong("_id");
                // New parts are later saved on the meeting's own date rather than on the Monday.
                week.day = new CalendarDate(m);
                week.classes = m.getInt("halls");
                week.livings = m.getInt("livings");
                week.songStart = m.getInt("SongS");
                week.songMiddle = m.getInt("SongM");
                week.songEnd = m.getInt("SongE");
                week.living1Time = m.getInt("living1Time");
                week.living2Time = m.getInt("living2Time");
                week.living3Time = m.getInt("living3Time");
                // getString with a default returns "" for a missing or null value, so titles are
                // never null.
                week.bibleReadingTitle = m.getString("titleBibleReading", "");
                week.treasuresTitle = m.getString("titleTreasures", "");
                week.living1Title = m.getString("titleLiving1", "");
                week.living2Title = m.getString("titleLiving2", "");
                week.living3Title = m.getString("titleLiving3", "");
            }
            // Closed before the variable is reused; the finally block closes only the second
            // cursor.
            cursor.close();
            // Hall 0 only: this screen plans the main hall's parts.
            cursor = db.queryAssignments(monday, 0, null);
            while (cursor.moveToNext()) {
                Bundle row = CommonUtils.cursorToBundle(cursor);
                WeekDayFragment.AssignmentData part = new WeekDayFragment.AssignmentData(week.assignments.size());
                part.type = row.getInt("Assignment");
                part.otherText = row.getString("OtherTxt");
                part.video = row.getInt("Video") != 0;
                part.minutes = row.getInt("Time");
                part.studyPoint = row.getInt("StudyPoint");
                part.studyPointText = row.getString("StudyPointTxt");
                part.number = row.getInt("Number");
                week.assignments.add(part);
                // Remembers the stored row so saveWeeks updates it instead of inserting a copy.
                week.rowIds.put(part, row.getLong("_id"));
            }
        } finally {
            // The cursor is still null if open or the first query throws.
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return week;
    }

    public void addAssignment(WeekDayFragment.AssignmentData assignment, int weekIndex) {
        WeekData week = getWeek(weekIndex);
        // Uses equals, so adding a part already in the list does not duplicate it. The week is
        // marked changed either way.
        if (!week.assignments.contains(assignment)) {
            week.assignments.add(assignment);
        }
        week.changed = true;
    }

    public void removeAssignment(WeekDayFragment.AssignmentData assignment, int weekIndex) {
        WeekData week = getWeek(weekIndex);
        week.assignments.remove(assignment);
        // Only a part that had a stored row queues a delete; a part that was never saved is simply
        // dropped.
        Long id = week.rowIds.remove(assignment);
        if (id != null) {
            week.removedIds.add(id);
        }
        week.changed = true;
    }

    public void setClasses(int weekIndex, String classCount) {
        WeekData week = getWeek(weekIndex);
        week.classes = CommonUtils.toInt(classCount);
        week.changed = true;
    }

    public void setLivings(int weekIndex, int count) {
        WeekData week = getWeek(weekIndex);
        week.livings = count;
        week.changed = true;
    }

    /** Writes the changed weeks; edits of rows already shown count as changes of their week. */
    private void saveWeeks() {
        MeetingDatabase db = new MeetingDatabase(this, false);
        try {
            db.open();
            for (int i = 0; i < weeks.size(); i++) {
                WeekData week = weeks.valueAt(i);
                // Skips a week only when it is unchanged and has no stored rows. Any week with
                // stored rows is rewritten, since in-place edits to its parts do not set changed.
                if (!week.changed && week.rowIds.isEmpty()) {
                    continue;
                }
                CalendarDate day = week.day;
                ContentValues meeting = new ContentValues();
                meeting.put("halls", week.classes);
                meeting.put("livings", week.livings);
                // An existing meeting row is always updated. A new one is inserted only for a
                // changed week, dated with the week's day.
                if (week.meetingId > 0) {
                    db.updateRecord(week.meetingId, meeting);
                } else if (week.changed) {
                    day.putValues(meeting);
                    // Keeping the new id makes a later save update this row instead of inserting a
                    // second one.
                    week.meetingId = db.insertRecord(meeting);
                }
                for (long id : week.removedIds) {
                    db.delete("assignments", id);
                }
                // Cleared so the same rows are not deleted again on the next save.
                week.removedIds.clear();
                for (WeekDayFragment.AssignmentData part : week.assignments) {
                    ContentValues v = new ContentValues();
                    v.put("Assignment", part.type);
                    v.put("OtherTxt", part.otherText);
                    v.put("Video", part.video ? 1 : 0);
                    // A value of 0 means none and is stored as NULL; StudyPoint and Number follow
                    // the same rule.
                    v.put("Time", part.minutes == 0 ? null : part.minutes);
                    v.put("StudyPoint", part.studyPoint == 0 ? null : part.studyPoint);
                    v.put("StudyPointTxt", part.studyPointText);
                    v.put("Number", part.number == 0 ? null : part.number);
                    Long id = week.rowIds.get(part);
                    if (id != null) {
                        db.update("assignments", id, v);
                    } else {
                        // A new part gets the week's date and hall 0. Its new id goes into rowIds,
                        // so the next save updates it.
                        day.putValues(v);
                        v.put("Hall", 0);
                        week.rowIds.put(part, db.insert("assignments", v));
                    }
                }
                week.changed = false;
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void onBackPressed() {
        // Saves before finishing, and reports RESULT_OK to the caller.
        saveWeeks();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the same path, so it also saves.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving firstWeek keeps every page index meaning the same week after restore.
        firstWeek.saveTo(outState, "First");
        outState.putInt("Page", pager.getCurrentItem());
        int[] indexes = new int[weeks.size()];
        for (int i = 0; i < weeks.size(); i++) {
            int index = weeks.keyAt(i);
            WeekData week = weeks.valueAt(i);
            indexes[i] = index;
            outState.putInt("Classes_" + index, week.classes);
            outState.putInt("Livings_" + index, week.livings);
            // Every per-week key ends with the page index, for example Classes_3 for page 3.
            outState.putBoolean("Changed_" + index, week.changed);
            outState.putInt("Parts_" + index, week.assignments.size());
            long[] ids = new long[week.assignments.size()];
            for (int slot = 0; slot < ids.length; slot++) {
                WeekDayFragment.AssignmentData part = week.assignments.get(slot);
                // The copy is constructed with the part's list position as its slot. This matches
                // slots 0 to Parts-1, which restoreWeeks reads back.
                WeekDayFragment.AssignmentData copy = new WeekDayFragment.AssignmentData(slot);
                copy.type = part.type;
                copy.otherText = part.otherText;
                copy.video = part.video;
                copy.minutes = part.minutes;
                copy.studyPoint = part.studyPoint;
                copy.studyPointText = part.studyPointText;
                copy.number = part.number;
                copy.saveTo(outState, index);
                Long id = week.rowIds.get(part);
                // A part with no stored row is saved as id 0, which restoreWeeks treats as "no
                // row".
                ids[slot] = id == null ? 0 : id;
            }
            outState.putLongArray("Ids_" + index, ids);
            // Pending deletes are kept too, so a removal made before recreation still reaches the
            // database.
            outState.putLongArray("Removed_" + index, toArray(week.removedIds));
        }
        outState.putIntArray("Weeks", indexes);
    }

    private static long[] toArray(List<Long> ids) {
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    private void restoreWeeks(Bundle state) {
        int[] indexes = state.getIntArray("Weeks");
        // Null only when the state has no Weeks key.
        if (indexes == null) {
            return;
        }
        for (int index : indexes) {
            // The meeting's id, date, titles and songs come fresh from the database. Its stored
            // parts are then replaced by the saved ones, and classes, livings and changed are
            // overridden.
            WeekData week = loadWeek(weekOf(index));
            week.assignments.clear();
            week.rowIds.clear();
            week.classes = state.getInt("Classes_" + index);
            week.livings = state.getInt("Livings_" + index);
            week.changed = state.getBoolean("Changed_" + index);
            long[] ids = state.getLongArray("Ids_" + index);
            for (int slot = 0; slot < state.getInt("Parts_" + index); slot++) {
                WeekDayFragment.AssignmentData part = new WeekDayFragment.AssignmentData(state, index, slot);
                week.assignments.add(part);
                // Only ids above 0 are real rows; parts with 0 stay new.
                if (ids != null && ids[slot] > 0) {
                    week.rowIds.put(part, ids[slot]);
                }
            }
            for (long id : state.getLongArray("Removed_" + index)) {
                week.removedIds.add(id);
            }
            weeks.put(index, week);
        }
    }

    /** A date that is not a meeting day: OK saves it anyway; true, as the question is shown. */
    public static boolean showMidweekConfirm(Context context, DialogInterface.OnClickListener onOk) {
        showWarning(context, R.string.text_midweek_confirm, onOk);
        // Returns true at once because show does not wait for an answer; the save continues only
        // in onOk.
        return true;
    }

    /** A date to check (a past meeting, a midweek time on a weekend day): OK saves it anyway; true, as it is shown. */
    public static boolean showMidweekWarning(Context context, DialogInterface.OnClickListener onOk) {
        showWarning(context, R.string.text_midweek_warning, onOk);
        return true;
    }

    /** A weekday date is not on the weekend meeting's days: OK saves it anyway. */
    public static void showWeekdayDateWarning(Context context, DialogInterface.OnClickListener onOk) {
        showWarning(context, R.string.text_date_not_weekend, onOk);
    }

    /** A weekend date is not on the midweek meeting's days: OK saves it anyway. */
    public static void showWeekendDateWarning(Context context, DialogInterface.OnClickListener onOk) {
        showWarning(context, R.string.text_date_not_midweek, onOk);
    }

    private static void showWarning(Context context, int message, DialogInterface.OnClickListener onOk) {
        // Cancel has no listener and only dismisses, so onOk runs only when OK is pressed.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
