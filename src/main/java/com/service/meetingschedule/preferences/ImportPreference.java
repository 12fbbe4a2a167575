package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.meetingschedule.GroupActivityHelper;
import com.service.meetingschedule.MeetingDatabase;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import export.ExportFileHelper;
import export.ExportFileHelper.ExportSession;
import report.TableBuilder;

/**
 * Import of the app's own "ready to import" workbooks: the sheets it can read back, the listener
 * that stores the rows of a chosen sheet, and the sending of such a workbook.
 */
public class ImportPreference extends ImportPreferenceBase {

    /** Sheets an import file can hold, as the list exports name them. */
    static final List<String> SHEETS = Arrays.asList("IMPORT_STUDENTS_MS", "IMPORT_BROTHERS_MS",
            "IMPORT_PUBLISHERS_MS", "IMPORT_ABSENCES_MS", "IMPORT_SCHEDULE_WEEKEND_MS");

    /** The columns of each people sheet, in the order MeetingListFragment.exportMeetingSheet writes them. */
    static final Map<String, List<String>> PERSON_SHEETS = new HashMap<>();

    /** The columns that carry the status as a 1 marker: status 1, 2, 3 and 4. */
    static final List<String> STATUS_MARKERS = Arrays.asList("DayBirth", "DayBapt", "Status", "MonthBapt");

    static final List<String> TEXT_COLUMNS = Arrays.asList("FirstName", "LastName", "PhoneMobile", "Email", "Notes");

    static {
        String tail = " Pioneer Status MonthBapt Disabled YearBirth YearBapt PhoneMobile Email Notes";
        PERSON_SHEETS.put("IMPORT_STUDENTS_MS", Arrays.asList(("FirstName LastName SexMF BibleReading Assistant InitialCall"
                + " ReturnVisits BibleStudy Explaining Talk Frequency DayBirth DayBapt" + tail).split(" ")));
        PERSON_SHEETS.put("IMPORT_PUBLISHERS_MS", Arrays.asList(("FirstName LastName GroupDesc FieldServiceMeeting"
                + " FieldServiceMeetingFrequency PublicWitnessing PublicWitnessingFrequency PublicMetropolitan Transport"
                + " SexMF DayBapt" + tail).split(" ")));
        PERSON_SHEETS.put("IMPORT_BROTHERS_MS", Arrays.asList(("FirstName LastName Prayers ChairmanLAMM Treasures Gems"
                + " discussion Counselor Living CongregationBS ReaderBS Chairman ReaderW" + tail).split(" ")));
    }

    /**
     * Stores the rows of an imported sheet as the app's exports write them; the first row (the
     * labels) is skipped. A people row updates the local person of the same first and last name
     * or adds one; an absences row (name, start, end, time, notes) updates that person's absence
     * of the same start or adds one; a weekend row (date, chairman, song, talk number, title,
     * speaker, congregation, symposium, reader, closing prayer, notes) updates the local weekend
     * meeting of that date or adds one.
     */
    public static class ImportListener {
        private final Activity activity;

        ImportListener(Activity activity) {
            this.activity = activity;
        }

        /** Imports rows (header first) of sheet; returns how many rows were stored. */
        public int onImport(String sheet, List<String[]> rows) {
            MeetingDatabase db = new MeetingDatabase(activity, false);
            int stored = 0;
            try {
                db.open();
                for (int r = 1; r < rows.size(); r++) {
                    String[] row = rows.get(r);
                    if ("IMPORT_ABSENCES_MS".equals(sheet) ? importAbsence(db, row)
                            : "IMPORT_SCHEDULE_WEEKEND_MS".equals(sheet) ? importWeekend(db, row)
                            : PERSON_SHEETS.containsKey(sheet) && importPerson(db, PERSON_SHEETS.get(sheet), row)) {
                        stored++;
                    }
                }
            } finally {
                db.close();
            }
            return stored;
        }

        /**
         * Flags and numbers left empty are 0, frequencies 100. Without a status marker the person
         * is status 0, unless they hold a status the sheet has no marker column for.
         */
        private boolean importPerson(MeetingDatabase db, List<String> columns, String[] row) {
            ContentValues values = new ContentValues();
            List<Integer> markers = new ArrayList<>();
            int status = 0;
            for (int c = 0; c < columns.size(); c++) {
                String column = columns.get(c), text = cell(row, c);
                int marker = STATUS_MARKERS.indexOf(column) + 1;
                if (marker > 0) {
                    markers.add(marker);
                    status = "1".equals(text) ? marker : status;
                } else if (TEXT_COLUMNS.contains(column)) {
                    values.put(column, text);
                } else if ("GroupDesc".equals(column)) {
                    values.put("idGroup", text == null ? null : groupId(db, text));
                } else {
                    values.put(column, text != null ? number(row, c)
                            : column.endsWith("Frequency") ? Integer.valueOf(100) : column.startsWith("Year") ? null : 0);
                }
            }
            String first = values.getAsString("FirstName"), last = values.getAsString("LastName");
            if (first == null && last == null) {
                return false;
            }
            long id = 0;
            try (Cursor found = GroupActivityHelper.query(db, "SELECT _id, Status FROM students WHERE IFNULL(FirstName,'')=?"
                    + " AND IFNULL(LastName,'')=? AND idCongregation IS NULL ORDER BY _id", first == null ? "" : first,
                    last == null ? "" : last)) {
                if (found.moveToFirst()) {
                    id = found.getLong(0);
                    status = status == 0 && !markers.contains(found.getInt(1)) ? found.getInt(1) : status;
                }
            }
            values.put("Status", status);
            return GroupActivityHelper.saveRow(db, "students", id, values) != -1L;
        }

        private static long groupId(MeetingDatabase db, String name) {
            long id = db.findIdByName("groups", name);
            if (id > 0) {
                return id;
            }
            ContentValues group = new ContentValues();
            group.put("Name", name);
            return GroupActivityHelper.saveRow(db, "groups", 0, group);
        }

        private boolean importAbsence(MeetingDatabase db, String[] row) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long person = person(row, 0);
            CalendarDate start = date(iso, cell(row, 1));
            if (person <= 0 || start == null) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("idPublisher", person);
            ScheduleDatabase.putDate(values, "Ini", start);
            ScheduleDatabase.putDate(values, "End", date(iso, cell(row, 2)));
            values.put("Time", number(row, 3));
            values.put("Notes", cell(row, 4));
            long id = db.longValue("SELECT _id FROM absences WHERE idPublisher=? AND YearIni=? AND MonthIni=? AND DayIni=?", 0,
                    String.valueOf(person), String.valueOf(start.year), String.valueOf(start.month), String.valueOf(start.day));
            return GroupActivityHelper.saveRow(db, "absences", id, values) != -1L;
        }

        /** A row with nothing but its date (a week without a meeting) is not stored. */
        private boolean importWeekend(MeetingDatabase db, String[] row) {
            boolean filled = false;
            for (int c = 1; c < row.length; c++) {
                filled |= cell(row, c) != null;
            }
            CalendarDate date = date(android.text.format.DateFormat.getLongDateFormat(activity), cell(row, 0));
            if (date == null || !filled) {
                return false;
            }
            String speakerName = cell(row, 5);
            long speaker = 0;
            if (speakerName != null) {
                try (Cursor found = db.findSpeaker(speakerName, cell(row, 6) == null ? 0 : db.findIdByName("congregation", cell(row, 6)))) {
                    speaker = found.moveToFirst() ? found.getLong(found.getColumnIndexOrThrow("_id")) : 0;
                }
            }
            Integer song = number(row, 2);
            ContentValues values = db.getWeekendValues(date, person(row, 1), song == null ? 0 : song,
                    cell(row, 3) == null ? 0 : db.findTalkId(cell(row, 3)), cell(row, 4), speaker, speakerName,
                    cell(row, 7) == null ? 0 : db.findSymposiumId(cell(row, 7), true), 0, 0, person(row, 8),
                    person(row, 9), 0, null, cell(row, 10));
            for (String kept : new String[]{"Prayer", "Confirmed", "WatchtowerSubstituteEnabled", "WatchtowerSubstituteName"}) {
                values.remove(kept);
            }
            long id = db.longValue("SELECT _id FROM publictalks_assignments WHERE idCongregation IS NULL AND Year=? AND Month=? AND Day=?", 0,
                    String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.day));
            return GroupActivityHelper.saveRow(db, "publictalks_assignments", id, values) != -1L;
        }

        /** The person of the full name in the cell; 0 when the cell is empty or names nobody. */
        private long person(String[] row, int column) {
            return cell(row, column) == null ? 0 : GroupActivityHelper.findIdByName(activity, cell(row, column));
        }
    }

    /** The trimmed text of the cell; null when it is empty or the row ends before it. */
    static String cell(String[] row, int column) {
        String text = column < row.length && row[column] != null ? row[column].trim() : "";
        return text.isEmpty() ? null : text;
    }

    /** The whole number in the cell (a number cell reads as 33.0 or 33); null when it is empty. */
    static Integer number(String[] row, int column) {
        return cell(row, column) == null ? null : Integer.valueOf((int) Double.parseDouble(cell(row, column)));
    }

    /** The date the text gives in format; null when it is empty or no such date. */
    static CalendarDate date(DateFormat format, String text) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(text == null ? "" : text));
            return ScheduleDatabase.dateOf(calendar);
        } catch (ParseException e) {
            return null;
        }
    }

    public static ImportListener GetImportListenerBase(Activity activity) {
        return new ImportListener(activity);
    }

    public static List<String> getItemsToImportBase() {
        return SHEETS;
    }

    /**
     * Writes the workbook to the file fileName of target and hands it on by callback, titled
     * listName and described by description.
     */
    public static void sendReadyToImport(ExportFileHelper.ExportCallback callback, Activity activity,
                                         TableBuilder workbook, ExportSession target, String fileName,
                                         String listName, String description, long entityId) {
        Uri uri = target.writeFile(activity, workbook, fileName, description);
        if (uri != null) {
            ExportFileHelper.shareFile(callback, uri, activity, listName, description, fileName,
                    R.drawable.ic_launcher, null, GroupActivityHelper.getDefaultSettings(activity));
        }
    }
}
