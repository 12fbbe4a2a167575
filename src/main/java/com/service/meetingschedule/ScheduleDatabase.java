package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import schedule.ScheduleMode;

/**
 * The app's database: every query and write of the screens, over the tables of
 * ScheduleOpenHelper. Dates are stored as Year/Month/Day (Month 0-based, as CalendarDate keeps
 * it); a date is compared through its key Year*10000+Month*100+Day.
 */
public class ScheduleDatabase {
    public static final String BIRTH_COLUMN = "YearBirth";
    public static final String BAPT_COLUMN = "YearBapt";
    public static final String FAMILY_HEAD_COLUMN = BIRTH_COLUMN;
    public static final String FAMILY_LINKS_COLUMN = BAPT_COLUMN;
    public static final String LAST_COLUMN = "YearLast";
    public static final String PREV_COLUMN = "YearPrev";
    public static final String NEXT_COLUMN = "YearNext";
    public static final String COLUMN_LAST = LAST_COLUMN;
    /** The absences' start as one date (yyyy-mm-dd), the date column of the absences list and sheets. */
    public static final String DATE_COLUMN = "DateIni";
    /** The absences' end (yyyy-mm-dd, empty when open-ended), written beside the start in the absences' import sheet. */
    public static final String DATE_END_COLUMN = "DateEnd";
    public static final String TIME_COLUMN = "Time";
    public static final String COLUMN_YEAR = "Year";
    public static final String COLUMN_MONTH = "Month";
    public static final String COLUMN_DAY = "Day";
    public static final String PRIOR_YEAR = "YearPrior";
    public static final String PRIOR_MONTH = "MonthPrior";
    public static final String PRIOR_DAY = "DayPrior";

    /** Week types of specialweeks (the specialeventtype array): 0 is a normal week. */
    public static final int WEEK_VISIT = 1, WEEK_ASSEMBLY = 4, WEEK_CONVENTION = 3, WEEK_MEMORIAL = 2,
            WEEK_OTHER = 5, WEEK_NO_MEETING = 6;

    /** One row of MeetingCursor: a week of the main schedule with its special event. */
    public static class MeetingItem {
        /** A date as MeetingCursor reads it (Month 0-based, Year 0 = none). */
        public static class WeekDate {
            public int Year, Month, Day;

            public WeekDate(CalendarDate date) {
                if (date != null) {
                    Year = date.year;
                    Month = date.month;
                    Day = date.day;
                }
            }

            public boolean isEmpty() {
                return Year == 0;
            }
        }

        public long _id;
        public int WeekType;
        public long idSpecialEvent;
        public WeekDate prior;
        public WeekDate now;
        public int Meeting;
        public String Caption;
        public String Assignment;
        public String Notes;
        public String AttendantListIds;
    }

    protected final Context context;
    private final boolean readOnly;
    private ScheduleOpenHelper helper;
    protected SQLiteDatabase db;

    public ScheduleDatabase(Context context, boolean readOnly) {
        this.context = context;
        this.readOnly = readOnly;
    }

    public void open() throws SQLException {
        helper = new ScheduleOpenHelper(context);
        db = readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
    }

    public void openDatabase() throws SQLException {
        open();
    }

    public void close() {
        if (helper != null) helper.close();
        helper = null;
        db = null;
    }

    public void closeDatabase() {
        close();
    }

    // ----- helpers

    /** Key of a date for comparisons, as the SQL expression key(suffix) gives it. */
    protected static int key(CalendarDate d) {
        return d == null ? 0 : d.year * 10000 + d.month * 100 + d.day;
    }

    protected static String key(String prefix, String suffix) {
        return "(" + prefix + "Year" + suffix + "*10000+" + prefix + "Month" + suffix + "*100+" + prefix + "Day" + suffix + ")";
    }

    /** SQL julian day of a date key (Month 0-based). */
    protected static String julian(String key) {
        return "julianday(printf('%04d-%02d-%02d'," + key + "/10000,(" + key + "/100)%100+1," + key + "%100))";
    }

    protected static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
        return result;
    }

    protected static String[] args(List<String> values) {
        return values.toArray(new String[0]);
    }

    /** "?,?,?" for the numeric ids of a comma list, adding them to args; "NULL" when there is none. */
    protected static String inList(String idsCsv, List<String> args) {
        StringBuilder sb = new StringBuilder();
        if (idsCsv != null) {
            for (String id : idsCsv.split(",")) {
                id = id.trim();
                if (id.isEmpty()) continue;
                sb.append(sb.length() == 0 ? "?" : ",?");
                args.add(String.valueOf(Long.parseLong(id)));
            }
        }
        return sb.length() == 0 ? "NULL" : sb.toString();
    }

    protected static String like(CharSequence constraint) {
        return "%" + (constraint == null ? "" : constraint.toString().trim()) + "%";
    }

    public static void putDate(ContentValues v, String suffix, CalendarDate d) {
        if (d == null || d.year == 0) {
            v.putNull("Year" + suffix);
            v.putNull("Month" + suffix);
            v.putNull("Day" + suffix);
        } else {
            v.put("Year" + suffix, d.year);
            v.put("Month" + suffix, d.month);
            v.put("Day" + suffix, d.day);
        }
    }

    /** An id column: 0 or less is stored as NULL. */
    protected static void putId(ContentValues v, String column, long id) {
        if (id > 0) v.put(column, id);
        else v.putNull(column);
    }

    protected static Calendar calendar(CalendarDate d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(d.year, d.month, d.day);
        return c;
    }

    public static CalendarDate dateOf(Calendar c) {
        return new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** The Monday of the date's week. */
    protected static CalendarDate mondayOf(CalendarDate d) {
        Calendar c = calendar(d);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        c.add(Calendar.DAY_OF_MONTH, dow == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dow);
        return dateOf(c);
    }

    /** The key range [monday, next monday) of the date's week. */
    protected static int[] weekRange(CalendarDate d) {
        Calendar c = calendar(mondayOf(d));
        int from = key(dateOf(c));
        c.add(Calendar.DAY_OF_MONTH, 7);
        return new int[]{from, key(dateOf(c))};
    }

    protected static CalendarDate today() {
        return dateOf(Calendar.getInstance());
    }

    protected long insert(String table, ContentValues v) {
        return db.insert(table, null, v);
    }

    protected boolean update(String table, long id, ContentValues v) {
        return db.update(table, v, "_id=?", args(id)) > 0;
    }

    protected boolean delete(String table, long id) {
        return db.delete(table, "_id=?", args(id)) > 0;
    }

    protected Cursor query(String sql, String... selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    /** The rows read into memory and the cursor closed, so that they outlive the database's close. */
    static Cursor inMemory(Cursor c) {
        android.database.MatrixCursor rows = new android.database.MatrixCursor(c.getColumnNames());
        copyRows(rows, c);
        return rows;
    }

    /** Appends the cursor's rows to rows, each value with its own type, and closes the cursor. */
    static void copyRows(android.database.MatrixCursor rows, Cursor c) {
        try {
            while (c.moveToNext()) {
                Object[] values = new Object[c.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    int type = c.getType(i);
                    values[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
                            : type == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i) : c.getString(i);
                }
                rows.addRow(values);
            }
        } finally {
            c.close();
        }
    }

    public long longValue(String sql, long fallback, String... selectionArgs) {
        Cursor c = db.rawQuery(sql, selectionArgs);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : fallback;
        } finally {
            c.close();
        }
    }

    /** ORDER BY text from a sort builder; the fallback when it is empty. */
    protected static String orderBy(String sortOrder, String fallback) {
        String s = sortOrder == null ? "" : sortOrder.trim();
        if (s.isEmpty()) s = fallback;
        if (s == null || s.isEmpty()) return "";
        return s.regionMatches(true, 0, "ORDER BY", 0, 8) ? " " + s : " ORDER BY " + s;
    }

    protected static final String FULL_NAME = "TRIM(IFNULL(s.FirstName,'')||' '||IFNULL(s.LastName,''))";

    /** FullName of the student whose id is in column, as a scalar subquery. */
    protected static String nameOf(String column) {
        return "(SELECT TRIM(IFNULL(FirstName,'')||' '||IFNULL(LastName,'')) FROM students WHERE _id=" + column + ")";
    }

    protected static String favoriteOf(String column) {
        return "IFNULL((SELECT Favorite FROM students WHERE _id=" + column + "),0)";
    }

    /** Date keys of the rows of a period: the date's week (scope 0) or scope months from it, as scopeEnd. */
    protected static String scopeWhere(String keyExpression, CalendarDate from, int scope, List<String> args) {
        args.add(String.valueOf(key(mondayOf(from))));
        args.add(String.valueOf(key(scopeEnd(from, scope))));
        return keyExpression + ">=CAST(? AS INTEGER) AND " + keyExpression + "<CAST(? AS INTEGER)";
    }

    // ----- week types

    /** Assemblies, conventions and weeks marked without meeting have no meeting in the hall. */
    public static boolean isNoMeetingWeek(int weekType) {
        return weekType == WEEK_ASSEMBLY || weekType == WEEK_CONVENTION || weekType == WEEK_NO_MEETING;
    }

    /** Any week type above 0 is a special event, edited in the special-event editor. */
    public static boolean isSpecialEventWeek(int weekType) {
        return weekType > 0;
    }

    public static boolean isSpecialWeek(int weekType) {
        return isSpecialEventWeek(weekType);
    }

    /** A week without meeting gets no assignments. */
    public static boolean isEmptyWeek(int weekType) {
        return isNoMeetingWeek(weekType);
    }

    /** The meeting of a dated week can be edited unless the week has no meeting. */
    public static boolean isEditableWeek(int weekType, CalendarDate date) {
        return date != null && date.year != 0 && !isNoMeetingWeek(weekType);
    }

    /** A known special week type on a set date. */
    public static boolean isWeekTypeActive(int weekType, CalendarDate date) {
        return weekType > 0 && weekType <= WEEK_NO_MEETING && date != null && date.year != 0;
    }

    /** Saving a meeting in a special week asks for confirmation. */
    public static boolean requiresConfirm(int weekType) {
        return isSpecialEventWeek(weekType);
    }

    /** 1 for a weekend date (Saturday or Sunday), else 0. */
    public static int getMeetingType(CalendarDate date) {
        if (date == null || date.year == 0) return 0;
        int dow = calendar(date).get(Calendar.DAY_OF_WEEK);
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY ? 1 : 0;
    }

    /** ORDER BY text for a table: the column, or the date when it is empty. */
    public static String buildQuery(String table, String column, boolean ascending) {
        String direction = ascending ? " ASC" : " DESC";
        String prefix = table == null || table.isEmpty() ? "" : table + ".";
        if (column == null || column.isEmpty())
            return prefix + "Year" + direction + ", " + prefix + "Month" + direction + ", " + prefix + "Day" + direction;
        return prefix + column + direction;
    }

    // ----- students

    public ContentValues createStudentValues(String firstName, String lastName, String contactUri, String thumbnailUri,
            boolean male, Integer disabled, int bibleReading, int assistant, int initialCall, int returnVisits,
            int bibleStudy, int explaining, int talk, int frequency, int prayers, int chairmanLAMM, int treasures,
            int gems, int discussion, int counselor, int living, int congregationBS, int readerBS, int chairman,
            int readerW, int prayersFreq, int chairmanLAMMFreq, int treasuresFreq, int gemsFreq, int discussionFreq,
            int counselorFreq, int livingFreq, int congregationBSFreq, int readerBSFreq, int chairmanFreq,
            int readerWFreq, int status, CalendarDate birth, CalendarDate baptism, int pioneer, long idGroup,
            int fieldServiceMeeting, int fieldServiceMeetingFreq, int publicWitnessing, int publicWitnessingFreq,
            int publicMetropolitan, int transport, int favorite, String phone, String email, String notes) {
        ContentValues v = new ContentValues();
        v.put("FirstName", firstName);
        v.put("LastName", lastName);
        v.put("IdContact", contactUri);
        v.put("thumbnailUri", thumbnailUri);
        v.put("SexMF", male ? 1 : 0);
        v.put("Disabled", disabled == null ? 0 : disabled);
        v.put("BibleReading", bibleReading);
        v.put("Assistant", assistant);
        v.put("InitialCall", initialCall);
        v.put("ReturnVisits", returnVisits);
        v.put("BibleStudy", bibleStudy);
        v.put("Explaining", explaining);
        v.put("Talk", talk);
        v.put("Frequency", frequency);
        v.put("Prayers", prayers);
        v.put("ChairmanLAMM", chairmanLAMM);
        v.put("Treasures", treasures);
        v.put("Gems", gems);
        v.put("discussion", discussion);
        v.put("Counselor", counselor);
        v.put("Living", living);
        v.put("CongregationBS", congregationBS);
        v.put("ReaderBS", readerBS);
        v.put("Chairman", chairman);
        v.put("ReaderW", readerW);
        v.put("PrayersFrequency", prayersFreq);
        v.put("ChairmanLAMMFrequency", chairmanLAMMFreq);
        v.put("TreasuresFrequency", treasuresFreq);
        v.put("GemsFrequency", gemsFreq);
        v.put("DiscussionFrequency", discussionFreq);
        v.put("CounselorFrequency", counselorFreq);
        v.put("LivingFrequency", livingFreq);
        v.put("CongregationBSFrequency", congregationBSFreq);
        v.put("ReaderBSFrequency", readerBSFreq);
        v.put("ChairmanFrequency", chairmanFreq);
        v.put("ReaderWFrequency", readerWFreq);
        v.put("Status", status);
        putDate(v, "Birth", birth);
        putDate(v, "Bapt", baptism);
        v.put("Pioneer", pioneer);
        putId(v, "idGroup", idGroup);
        v.put("FieldServiceMeeting", fieldServiceMeeting);
        v.put("FieldServiceMeetingFrequency", fieldServiceMeetingFreq);
        v.put("PublicWitnessing", publicWitnessing);
        v.put("PublicWitnessingFrequency", publicWitnessingFreq);
        v.put("PublicMetropolitan", publicMetropolitan);
        v.put("Transport", transport);
        v.put("Favorite", favorite);
        v.put("PhoneMobile", phone);
        v.put("Email", email);
        v.put("Notes", notes);
        return v;
    }

    public long insertStudent(ContentValues v) {
        return insert("students", v);
    }

    public boolean updateStudent(long id, ContentValues v) {
        return update("students", id, v);
    }

    /** Deletes the person with the rows that belong to them; their places in schedules are emptied. */
    public boolean deleteStudent(long id) {
        db.beginTransaction();
        try {
            String[] a = args(id);
            db.delete("assignments", "idStudent=?", a);
            db.execSQL("UPDATE assignments SET idAssistant=NULL WHERE idAssistant=?", a);
            db.delete("absences", "idPublisher=?", a);
            db.delete("participants_tasks", "idParticipant=?", a);
            db.delete("students_talks", "idStudent=?", a);
            db.execSQL("DELETE FROM publishers_schedules_slots WHERE idSchedule IN (SELECT _id FROM publishers_schedules WHERE idPublisher=?)", a);
            db.delete("publishers_schedules", "idPublisher=?", a);
            db.execSQL("DELETE FROM tasks_assignees WHERE idAssigned=? AND idGroup IS NULL", a);
            db.execSQL("UPDATE arrangements_slots SET idPublisher=NULL WHERE idPublisher=?", a);
            db.delete("arrangements_conductors", "idConductor=?", a);
            db.execSQL("UPDATE arrangements SET idConductor=NULL WHERE idConductor=?", a);
            for (String column : MEETING_ROLES)
                db.execSQL("UPDATE meetings SET " + column + "=NULL WHERE " + column + "=?", a);
            for (String column : new String[]{"idChairman", "idStudent", "idSymposium", "idReader", "idPrayerC"})
                db.execSQL("UPDATE publictalks_assignments SET " + column + "=NULL WHERE " + column + "=?", a);
            db.execSQL("UPDATE students SET idFamily=NULL WHERE idFamily=?", a);
            boolean deleted = delete("students", id);
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
    }

    /** Takes the person off the lists by disabling them; their data stays. */
    public boolean removeStudent(long id) {
        ContentValues v = new ContentValues();
        v.put("Disabled", 1);
        return update("students", id, v);
    }

    /** True when the person holds no assignment, part or task yet. */
    public boolean canDeleteStudent(long id) {
        return longValue("SELECT COUNT(*) FROM person_dates WHERE idPerson=?", 0, args(id)) == 0;
    }

    /** Copies the student parts of one person to another; move reassigns them instead. True when a part changed. */
    public boolean copyAssignments(long fromStudentId, long toStudentId, boolean move) {
        String[] from = args(fromStudentId);
        if (move) {
            ContentValues student = new ContentValues();
            student.put("idStudent", toStudentId);
            ContentValues assistant = new ContentValues();
            assistant.put("idAssistant", toStudentId);
            return db.update("assignments", student, "idStudent=?", from) + db.update("assignments", assistant, "idAssistant=?", from) > 0;
        }
        db.execSQL("INSERT INTO assignments (Year, Month, Day, idStudent, idAssistant, Assignment, Number, Time,"
                + " StudyPoint, StudyPointTxt, OtherTxt, Absent, Video, Hall, Notes) SELECT Year, Month, Day, ?,"
                + " idAssistant, Assignment, Number, Time, StudyPoint, StudyPointTxt, OtherTxt, Absent, Video, Hall,"
                + " Notes FROM assignments WHERE idStudent=?", args(toStudentId, fromStudentId));
        return longValue("SELECT changes()", 0) > 0;
    }

    public boolean setStudentFavorite(long id, int favorite) {
        ContentValues v = new ContentValues();
        v.put("Favorite", favorite);
        return update("students", id, v);
    }

    /** Sets one flag column of the students table for every id of the list. */
    public boolean setFlag(String column, int value, String idsCsv) {
        if (!hasColumn("students", column)) throw new SQLException("No column " + column);
        List<String> a = new ArrayList<>();
        String in = inList(idsCsv, a);
        ContentValues v = new ContentValues();
        v.put(column, value);
        return db.update("students", v, "_id IN (" + in + ")", args(a)) > 0;
    }

    protected boolean hasColumn(String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext())
                if (c.getString(c.getColumnIndexOrThrow("name")).equals(column)) return true;
            return false;
        } finally {
            c.close();
        }
    }

    /** Makes every listed person a participant of the task (those who are not yet). */
    public boolean addTask(int taskId, String idsCsv) {
        boolean added = false;
        List<String> ids = new ArrayList<>();
        inList(idsCsv, ids);
        for (String id : ids) {
            if (longValue("SELECT COUNT(*) FROM participants_tasks WHERE idTask=? AND idParticipant=?", 0, String.valueOf(taskId), id) > 0)
                continue;
            added |= insertParticipantTask(createParticipantTaskValues(taskId, Long.parseLong(id), 100)) != -1;
        }
        return added;
    }

    public Cursor getStudentById(long id) {
        return query("SELECT " + STUDENT_COLUMNS + ", " + FULL_NAME + " AS FullName FROM students s WHERE s._id=?", args(id));
    }

    public Cursor getStudentsByIds(String idsCsv) {
        List<String> a = new ArrayList<>();
        String in = inList(idsCsv, a);
        return query("SELECT s._id AS _id, " + FULL_NAME + " AS FullName, " + FULL_NAME + " AS Name FROM students s"
                + " WHERE s._id IN (" + in + ")", args(a));
    }

    public Cursor getStudentAttributesByIds(String idsCsv) {
        List<String> a = new ArrayList<>();
        String in = inList(idsCsv, a);
        return query("SELECT _id, Transport, Pioneer, Status, SexMF FROM students WHERE _id IN (" + in + ")", args(a));
    }

    public int getSexMf(long id) {
        return (int) longValue("SELECT SexMF FROM students WHERE _id=?", -1, args(id));
    }

    /** One column (Email or PhoneMobile) of the listed people, empty values left out. */
    public Cursor getContactColumn(String idsCsv, String column) {
        if (!"Email".equals(column) && !"PhoneMobile".equals(column)) throw new SQLException("No column " + column);
        List<String> a = new ArrayList<>();
        String in = inList(idsCsv, a);
        return query("SELECT " + column + ", _id FROM students WHERE _id IN (" + in + ") AND IFNULL(" + column + ",'')<>''", args(a));
    }

    /** Active local students whose name contains the text, with the columns the people adapters show. */
    public Cursor searchStudents(CharSequence constraint) {
        return query("SELECT " + STUDENT_COLUMNS + ", " + FULL_NAME + " AS FullName FROM students s WHERE s.Disabled=0"
                + " AND s.idCongregation IS NULL AND " + FULL_NAME + " LIKE ? ORDER BY FullName", like(constraint));
    }

    public Cursor searchPublishers(String constraint) {
        return searchStudents(constraint);
    }

    /**
     * Publishers who take part in a task (participantType is the task id coded as
     * StudentListActivity.encodeTaskId does), with the date of their last assignment to it.
     */
    public Cursor getPublishers(CharSequence constraint, int participantType, Bundle args) {
        // The person columns are those the people adapters show; the task's Frequency comes after
        // the person's own, so the cursor's "Frequency" is the task's.
        long taskId = -participantType - 10000;
        String lastKey = "(SELECT MAX(" + key("ta.", "") + ") FROM tasks_assignees tg JOIN tasks_assignments ta"
                + " ON ta._id=tg.idTaskAssignment WHERE tg.idAssigned=s._id AND tg.idGroup IS NULL AND tg.idTask=?)";
        return query("SELECT *, kLast/10000 AS YearLast, (kLast/100)%100 AS MonthLast, kLast%100 AS DayLast FROM"
                + " (SELECT " + STUDENT_COLUMNS + ", " + FULL_NAME + " AS FullName, " + FULL_NAME + " AS Name, p.Frequency AS Frequency, "
                + lastKey + " AS kLast FROM students s JOIN participants_tasks p ON p.idParticipant=s._id AND p.idTask=?"
                + " WHERE s.Disabled=0 AND " + FULL_NAME + " LIKE ?) ORDER BY kLast IS NOT NULL, kLast, FullName",
                args(taskId, taskId, like(constraint)));
    }

    /** _id and Name of the listed people, in the order of the list. */
    public Cursor getPublishersByIds(String idsCsv) {
        List<String> a = new ArrayList<>();
        String in = inList(idsCsv, a);
        StringBuilder order = new StringBuilder("CASE s._id");
        for (int i = 0; i < a.size(); i++) order.append(" WHEN ").append(Long.parseLong(a.get(i))).append(" THEN ").append(i);
        order.append(" END");
        return query("SELECT s._id AS _id, " + FULL_NAME + " AS Name, " + FULL_NAME + " AS FullName FROM students s"
                + " WHERE s._id IN (" + in + ") ORDER BY " + order, args(a));
    }

    /** Every active person for the drawer. */
    public Cursor getPersonsCursor() {
        return query("SELECT s._id AS _id, " + FULL_NAME + " AS FullName, s.thumbnailUri, s.Approved, s.idCongregation,"
                + " s.Status, (SELECT COUNT(*) FROM participants_tasks p WHERE p.idParticipant=s._id) AS Participants"
                + " FROM students s WHERE s.Disabled=0 ORDER BY FullName");
    }

    // ----- person lists

    protected static final String[] MEETING_ROLES = {"idChairmanLAMM", "idPrayerO", "idTreasures", "idGems",
            "idCounselor1", "idCounselor2", "idLiving1", "idLiving2", "idLiving3", "idCongregationBS", "idReaderBS", "idPrayerC"};

    /** Columns of the students table given to every person list (Chairman comes apart, see personQuery). */
    protected static final String STUDENT_COLUMNS = "s._id AS _id, s.IdContact, s.thumbnailUri, s.FirstName, s.LastName,"
            + " s.SexMF, s.Status, s.Disabled, s.Favorite, s.Approved, s.Pioneer, s.Transport, s.BibleReading, s.Assistant,"
            + " s.InitialCall, s.ReturnVisits, s.BibleStudy, s.Explaining, s.Talk, s.Frequency, s.Prayers, s.ChairmanLAMM,"
            + " s.Treasures, s.Gems, s.discussion, s.Counselor, s.Living, s.CongregationBS, s.ReaderBS, s.ReaderW,"
            + " s.PrayersFrequency, s.ChairmanLAMMFrequency, s.TreasuresFrequency, s.GemsFrequency, s.DiscussionFrequency,"
            + " s.CounselorFrequency, s.LivingFrequency, s.CongregationBSFrequency, s.ReaderBSFrequency, s.ChairmanFrequency,"
            + " s.ReaderWFrequency, s.FieldServiceMeeting, s.FieldServiceMeetingFrequency, s.PublicWitnessing,"
            + " s.PublicWitnessingFrequency, s.PublicMetropolitan, s.YearBirth, s.MonthBirth, s.DayBirth, s.YearBapt,"
            + " s.MonthBapt, s.DayBapt, s.idGroup, s.idFamily, s.idCongregation, s.Symposium, s.PhoneMobile, s.Email, s.Notes,"
            + " (SELECT Name FROM groups WHERE _id=s.idGroup) AS GroupDesc, " + key("s.", "Birth") + " AS Birth, "
            + key("s.", "Bapt") + " AS Bapt";

    protected static final int MODE_STUDENTS = 0, MODE_PUBLISHERS = 1, MODE_BROTHERS = 2, MODE_ASSIGNMENTS = 3;

    /**
     * The person list of a mode. Next to the person's columns it gives, relative to the date of
     * assignmentArgs (today without one): Last (their last assignment of the kind the args name
     * with "Option" or "Assignment", before the date), Prev and Next (their nearest assignment of
     * any kind before and from the date) as date triples, with their distance in days (TimeLast,
     * TimePrev, TimeNext), kind, row id, weekday and hour; and for idMenu -2000 (picking someone
     * for the date) whether they already hold each meeting role of that week.
     */
    protected Cursor personQuery(int mode, String search, String sortOrder, long entityId, int idMenu, Bundle assignmentArgs,
            String extraWhere, String... extraArgs) {
        CalendarDate ref = assignmentArgs != null && assignmentArgs.getInt("Year") != 0
                ? new CalendarDate(assignmentArgs.getInt("Year"), assignmentArgs.getInt("Month"), assignmentArgs.getInt("Day"))
                : today();
        int refKey = key(ref);
        int kind = assignmentArgs == null ? 0 : assignmentArgs.getInt("Option", 0);
        boolean anyKind = kind == 0 && (assignmentArgs == null || !assignmentArgs.containsKey("Assignment"));
        if (kind == 0 && !anyKind) kind = assignmentArgs.getInt("Assignment");
        int[] week = weekRange(ref);
        boolean picker = idMenu == -2000;

        List<String> a = new ArrayList<>();
        StringBuilder inner = new StringBuilder("SELECT ").append(STUDENT_COLUMNS).append(", ").append(FULL_NAME).append(" AS FullName");
        inner.append(", (SELECT MAX(k) FROM person_dates WHERE idPerson=s._id AND k<CAST(? AS INTEGER)").append(anyKind ? "" : " AND Kind=CAST(? AS INTEGER)").append(") AS kLast");
        a.add(String.valueOf(refKey));
        if (!anyKind) a.add(String.valueOf(kind));
        inner.append(", (SELECT MAX(k) FROM person_dates WHERE idPerson=s._id AND k<CAST(? AS INTEGER)) AS kPrev");
        a.add(String.valueOf(refKey));
        inner.append(", (SELECT MIN(k) FROM person_dates WHERE idPerson=s._id AND k>=CAST(? AS INTEGER)) AS kNext");
        a.add(String.valueOf(refKey));
        inner.append(", (SELECT MAX(k) FROM person_dates WHERE idPerson=s._id) AS kRecent");
        inner.append(", (SELECT COUNT(*) FROM person_dates WHERE idPerson=s._id").append(anyKind ? "" : " AND Kind=CAST(? AS INTEGER)").append(") AS AssignmentNumber");
        if (!anyKind) a.add(String.valueOf(kind));
        if (picker) {
            for (String role : MEETING_ROLES) {
                inner.append(", EXISTS(SELECT 1 FROM meetings m WHERE m.").append(role).append("=s._id AND ")
                        .append(key("m.", "")).append(">=CAST(? AS INTEGER) AND ").append(key("m.", "")).append("<CAST(? AS INTEGER)) AS ").append(role);
                a.add(String.valueOf(week[0]));
                a.add(String.valueOf(week[1]));
            }
            for (String role : new String[]{"idChairman", "idStudent", "idSymposium", "idReader"}) {
                inner.append(", EXISTS(SELECT 1 FROM publictalks_assignments w WHERE w.").append(role).append("=s._id AND ")
                        .append(key("w.", "")).append(">=CAST(? AS INTEGER) AND ").append(key("w.", "")).append("<CAST(? AS INTEGER)) AS ")
                        .append(role.equals("idChairman") ? "Chairman" : role);
                a.add(String.valueOf(week[0]));
                a.add(String.valueOf(week[1]));
            }
        } else {
            inner.append(", s.Chairman AS Chairman");
        }
        inner.append(" FROM students s WHERE ").append(FULL_NAME).append(" LIKE ?");
        a.add(like(search));
        if (mode == MODE_BROTHERS) inner.append(" AND s.SexMF=1");
        if (mode != MODE_ASSIGNMENTS || picker) inner.append(" AND s.idCongregation IS NULL");
        if (picker) inner.append(" AND s.Disabled=0");
        inner.append(drawerFilter(idMenu, a));
        inner.append(statusFilter(entityId));
        if (extraWhere != null) {
            inner.append(" AND (").append(extraWhere).append(")");
            for (String x : extraArgs) a.add(x);
        }
        // Picking someone for a meeting role (its args name the role's frequency): those with its privilege.
        if (picker && assignmentArgs != null && assignmentArgs.containsKey("Frequency"))
            inner.append(drawerFilter(kind, a));
        String refJulian = julian(String.valueOf(refKey));
        String sql = "SELECT *, kLast/10000 AS YearLast, (kLast/100)%100 AS MonthLast, kLast%100 AS DayLast,"
                + " kPrev/10000 AS YearPrev, (kPrev/100)%100 AS MonthPrev, kPrev%100 AS DayPrev,"
                + " kNext/10000 AS YearNext, (kNext/100)%100 AS MonthNext, kNext%100 AS DayNext,"
                + " CAST(" + refJulian + "-" + julian("kLast") + " AS INTEGER) AS TimeLast,"
                + " CAST(" + refJulian + "-" + julian("kPrev") + " AS INTEGER) AS TimePrev,"
                + " CAST(" + julian("kNext") + "-" + refJulian + " AS INTEGER) AS TimeNext,"
                + pointColumns("Prev", "kPrev") + ", " + pointColumns("Next", "kNext")
                + ", (SELECT Kind FROM person_dates d WHERE d.idPerson=p._id AND d.k=p.kRecent) AS AssignmentRecent"
                + ", IFNULL((SELECT MAX(Assistant) FROM person_dates d WHERE d.idPerson=p._id AND d.k=p.kPrev),0) AS AssignmentAssistant"
                + ", " + partnerColumns()
                + " FROM (" + inner + ") p" + orderBy(sortOrder, "FullName");
        return query(sql, args(a));
    }

    /**
     * The condition of a status entry of the people list (StudentListActivity.initFilterLists):
     * students (0), members (1, publishers), baptized (2), ministerial servants (3), elders (4),
     * pioneers (5) or none (-3); All (-2) and other ids set none. The entries the list marks active
     * (0, 1, -3) leave out the people taken off the list.
     */
    private static String statusFilter(long entityId) {
        if (entityId == -3) return " AND s.Disabled=0";
        if (entityId < 0 || entityId > 5) return "";
        return new String[]{" AND s.Status=0", " AND s.Status>=1", " AND s.Status>=2", " AND s.Status=3",
                " AND s.Status=4", " AND s.Pioneer=1"}[(int) entityId] + (entityId <= 1 ? " AND s.Disabled=0" : "");
    }

    /** Columns set to 1 by the people list's drawer entries (its ids, as in StudentListActivity). */
    private static final String[][] DRAWER_COLUMNS = {{"-10", "Favorite"}, {"-50", "BibleReading"}, {"-100", "Assistant"},
            {"-60", "InitialCall"}, {"-70", "ReturnVisits"}, {"-80", "BibleStudy"}, {"-85", "Explaining"}, {"-90", "Talk"},
            {"-220", "FieldServiceMeeting"}, {"-200", "PublicWitnessing"}, {"-202", "PublicMetropolitan"}, {"-203", "Transport"},
            {"-250", "Prayers"}, {"-260", "ChairmanLAMM"}, {"-270", "Treasures"}, {"-280", "Gems"}, {"-290", "Counselor"},
            {"-300", "discussion"}, {"-400", "Living"}, {"-410", "CongregationBS"}, {"-420", "ReaderBS"},
            {"-430", "Chairman"}, {"-440", "ReaderW"}};

    /** The student parts other than assistant. */
    private static final String PARTS = "s.BibleReading+s.InitialCall+s.ReturnVisits+s.BibleStudy+s.Explaining+s.Talk";

    /**
     * The condition of a drawer entry of the people list: a privilege column set, brothers (-20)
     * or sisters (-30), no student part (-40), assistant only (-110), a part frequency (-120 never,
     * -130 less often, -140 normal, -150 more often, as ViewFrequency names them), field service
     * meetings as substitute (-230: never as conductor), special public witnessing (-201:
     * metropolitan or transport), a service group (its id; -240 none) or a congregation task (below -10000).
     */
    private static String drawerFilter(int idMenu, List<String> a) {
        for (String[] entry : DRAWER_COLUMNS)
            if (entry[0].equals(String.valueOf(idMenu)))
                return " AND s." + entry[1] + "=1";
        if (idMenu == -40 || idMenu == -110) return " AND s.Assistant=" + (idMenu == -40 ? 0 : 1) + " AND " + PARTS + "=0";
        if (idMenu <= -120 && idMenu >= -150 && idMenu % 10 == 0)
            return " AND IFNULL(s.Frequency,100)" + new String[]{"=0", " BETWEEN 1 AND 99", "=100", ">100"}[(-idMenu - 120) / 10];
        if (idMenu == -230) return " AND s.FieldServiceMeeting=1 AND s.FieldServiceMeetingFrequency=0";
        if (idMenu == -201) return " AND (s.PublicMetropolitan=1 OR s.Transport=1)";
        if (idMenu == -20 || idMenu == -30) return " AND s.SexMF=" + (idMenu == -20 ? 1 : 0);
        if (idMenu == -240) return " AND s.idGroup IS NULL";
        if (idMenu > 0 || idMenu < -10000) {
            a.add(String.valueOf(idMenu > 0 ? idMenu : -idMenu - 10000));
            return idMenu > 0 ? " AND s.idGroup=?" : " AND s._id IN (SELECT idParticipant FROM participants_tasks WHERE idTask=?)";
        }
        return "";
    }

    /** Kind, row id, weekday (0 = Sunday) and hour of the person's assignment at a date key. */
    private static String pointColumns(String suffix, String keyColumn) {
        String where = " FROM person_dates d WHERE d.idPerson=p._id AND d.k=p." + keyColumn + " LIMIT 1)";
        return "(SELECT d.Kind" + where + " AS Assignment" + suffix
                + ", (SELECT d.idRow" + where + " AS _id" + suffix
                + ", (SELECT d.HourStart" + where + " AS HourStart" + suffix
                + ", CAST(strftime('%w', " + julian("p." + keyColumn) + ") AS INTEGER) AS DayOfWeek" + suffix;
    }

    /**
     * The people the person last shared a field-service shift with (PartnerName1..8) and how often
     * they shared one with the first four of them (PartnerCount1..4).
     */
    private static String partnerColumns() {
        StringBuilder sb = new StringBuilder();
        String partners = "SELECT o.idPublisher AS idPartner, COUNT(*) AS n, MAX(" + key("a.", "") + ") AS k FROM arrangements_slots me"
                + " JOIN arrangements_slots o ON o.idArrangement=me.idArrangement AND o.HourStart=me.HourStart"
                + " AND o.idPublisher<>me.idPublisher JOIN arrangements a ON a._id=me.idArrangement"
                + " WHERE me.idPublisher=p._id GROUP BY o.idPublisher ORDER BY k DESC, n DESC LIMIT 1 OFFSET ";
        for (int i = 1; i <= 8; i++)
            sb.append("(SELECT ").append(nameOf("idPartner")).append(" FROM (").append(partners).append(i - 1).append(")) AS PartnerName").append(i).append(", ");
        for (int i = 1; i <= 4; i++)
            sb.append("IFNULL((SELECT n FROM (").append(partners).append(i - 1).append(")),0) AS PartnerCount").append(i).append(i < 4 ? ", " : "");
        return sb.toString();
    }

    /** Absences of local people: the five-argument form is the absences list. */
    public Cursor queryStudents(String search, String sortOrder, long entityId, int idMenu, boolean groupBy) {
        List<String> a = new ArrayList<>();
        a.add(like(search));
        String where = "s.idCongregation IS NULL AND " + FULL_NAME + " LIKE ?" + statusFilter(entityId);
        return absences(where + absencePeriod(idMenu, a), sortOrder, args(a));
    }

    /** The absences of a drawer entry: under way today (-600), to come (-605) or ended (-610). */
    private static String absencePeriod(int idMenu, List<String> a) {
        String today = String.valueOf(key(today())), end = key("absences.", "End");
        if (idMenu == -600) {
            a.add(today);
            a.add(today);
            return " AND absences.Ini<=CAST(? AS INTEGER) AND (absences.YearEnd IS NULL OR " + end + ">=CAST(? AS INTEGER))";
        }
        if (idMenu == -605 || idMenu == -610) a.add(today);
        return idMenu == -605 ? " AND absences.Ini>CAST(? AS INTEGER)" : idMenu == -610 ? " AND " + end + "<CAST(? AS INTEGER)" : "";
    }

    public Cursor queryByPublisher(long publisherId) {
        return absences("absences.idPublisher=?", null, String.valueOf(publisherId));
    }

    private Cursor absences(String where, String sortOrder, String... selectionArgs) {
        return query("SELECT absences._id AS _id, absences.idPublisher, s.IdContact, " + FULL_NAME + " AS FullName, s.FirstName,"
                + " s.LastName, s.Status, s.Pioneer, (SELECT Name FROM groups WHERE _id=s.idGroup) AS GroupDesc, absences.YearIni,"
                + " absences.MonthIni, absences.DayIni, absences.YearEnd, absences.MonthEnd, absences.DayEnd, absences.Time,"
                + " absences.Notes, printf('%04d-%02d-%02d',absences.YearIni,absences.MonthIni+1,absences.DayIni) AS " + DATE_COLUMN + ","
                + " CASE WHEN absences.YearEnd IS NOT NULL THEN printf('%04d-%02d-%02d',absences.YearEnd,absences.MonthEnd+1,absences.DayEnd)"
                + " END AS " + DATE_END_COLUMN
                + " FROM (SELECT *, " + key("", "Ini") + " AS Ini FROM absences) absences JOIN students s"
                + " ON s._id=absences.idPublisher WHERE " + where
                + orderBy(sortOrder, "absences.Ini DESC"), selectionArgs);
    }

    public Cursor queryStudents(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        return personQuery(MODE_STUDENTS, search, sortOrder, entityId, idMenu, assignmentArgs, null);
    }

    public Cursor queryStudents(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport) {
        return personQuery(MODE_STUDENTS, search, sortOrder, entityId, idMenu, assignmentArgs, null);
    }

    public Cursor queryStudentsForExport(String search, String sortOrder, CommonUtils.QueryArgs args, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean full) {
        return personQuery(MODE_STUDENTS, search, sortOrder, args.id, idMenu, assignmentArgs, null);
    }

    public Cursor queryBrothers(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        return personQuery(MODE_BROTHERS, search, sortOrder, entityId, idMenu, assignmentArgs, null);
    }

    public Cursor queryBrothers(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport, boolean full) {
        return personQuery(MODE_BROTHERS, search, sortOrder, entityId, idMenu, assignmentArgs, null);
    }

    public Cursor queryBrothersForExport(String search, String sortOrder, CommonUtils.QueryArgs args, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport, boolean full) {
        return personQuery(MODE_BROTHERS, search, sortOrder, args.id, idMenu, assignmentArgs, null);
    }

    public Cursor queryPublishers(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        return personQuery(MODE_PUBLISHERS, search, sortOrder, entityId, idMenu, assignmentArgs, null);
    }

    public Cursor queryPublishers(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport, boolean full) {
        return personQuery(MODE_PUBLISHERS, search, sortOrder, entityId, idMenu, assignmentArgs, null);
    }

    public Cursor queryPublishersForExport(String search, String sortOrder, CommonUtils.QueryArgs args, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport, boolean full) {
        return personQuery(MODE_PUBLISHERS, search, sortOrder, args.id, idMenu, assignmentArgs, null);
    }

    public Cursor queryAssignments(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        return personQuery(MODE_ASSIGNMENTS, search, sortOrder, entityId, idMenu, assignmentArgs, null);
    }

    /** The members of a family (the head and those linked to them); filerParent lists who can be the head. */
    public Cursor queryFamilyRows(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, long familyId,
            boolean filerParent, boolean editingMode) {
        if (filerParent)
            return personQuery(MODE_STUDENTS, search, sortOrder, entityId, idMenu, null,
                    "s.idFamily IS NULL AND s._id<>?", String.valueOf(familyId));
        return personQuery(MODE_STUDENTS, search, sortOrder, entityId, idMenu, null,
                "s._id=? OR s.idFamily=?", String.valueOf(familyId), String.valueOf(familyId));
    }

    public Cursor queryFamilies(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, long familyId,
            boolean forExport, boolean filerParent, boolean editingMode) {
        return queryFamilyRows(search, sortOrder, entityId, idMenu, groupBy, familyId, filerParent, editingMode);
    }

    /** The people of a list mode whose id is in the filter list. */
    public Cursor queryByFilter(String search, String filter, Object listMode, boolean forExport, boolean full) {
        String name = String.valueOf(listMode);
        int mode = "Brothers".equals(name) ? MODE_BROTHERS : "Publishers".equals(name) ? MODE_PUBLISHERS
                : "Assignments".equals(name) ? MODE_ASSIGNMENTS : MODE_STUDENTS;
        List<String> a = new ArrayList<>();
        String in = inList(filter, a);
        return personQuery(mode, search, null, -2, 0, null, "s._id IN (" + in + ")", a.toArray(new String[0]));
    }

    /** The other members of the person's family. */
    public Cursor queryFullNames(long personId) {
        return query("SELECT s._id AS _id, " + FULL_NAME + " AS FullName FROM students s, students me WHERE me._id=?"
                + " AND s._id<>me._id AND (s._id=me.idFamily OR s.idFamily=me._id OR (me.idFamily IS NOT NULL"
                + " AND s.idFamily=me.idFamily)) ORDER BY FullName", args(personId));
    }

    /** The tasks the person takes part in, with their frequency. */
    public Cursor queryAssignments(long personId) {
        return query("SELECT p._id AS _id, t.Task AS Name, IFNULL(p.Frequency,100) AS Frequency FROM participants_tasks p"
                + " JOIN tasks t ON t._id=p.idTask WHERE p.idParticipant=? ORDER BY t.Number, t.Task", args(personId));
    }

    /** Publishers matching a prepared selection (over the students table s). */
    public Cursor query(String selection, String[] selectionArgs, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        return personQuery(MODE_PUBLISHERS, null, null, entityId, idMenu, assignmentArgs,
                selection == null || selection.isEmpty() ? null : selection, selectionArgs == null ? new String[0] : selectionArgs);
    }

    // ----- student assignments

    public ContentValues buildValues(long idStudent, long idAssistant, CalendarDate week, String time, String studyPoint,
            String studyPointTxt, String number, int absent, int assignment, String otherTxt, int video, int hall, String notes) {
        ContentValues v = new ContentValues();
        putId(v, "idStudent", idStudent);
        putId(v, "idAssistant", idAssistant);
        putDate(v, "", week);
        v.put("Time", time);
        v.put("StudyPoint", studyPoint);
        v.put("StudyPointTxt", studyPointTxt);
        v.put("Number", number);
        v.put("Absent", absent);
        v.put("Assignment", assignment);
        v.put("OtherTxt", otherTxt);
        v.put("Video", video);
        v.put("Hall", hall);
        v.put("Notes", notes);
        return v;
    }

    public long insertRecord(ContentValues v) {
        return insert("assignments", v);
    }

    public boolean updateRecord(long id, ContentValues v) {
        return update("assignments", id, v);
    }

    public boolean deleteRecord(long id) {
        return delete("assignments", id);
    }

    public boolean hasRecord(long id) {
        return longValue("SELECT COUNT(*) FROM assignments WHERE _id=?", 0, args(id)) > 0;
    }

    public void updateAssignment(long id, ContentValues v) {
        update("assignments", id, v);
    }

    /** Student parts of the given kinds in the month from the date's week. */
    public Cursor getEmptyAssignments(CalendarDate from, List<Integer> assignmentCodes) {
        List<String> a = new ArrayList<>();
        String where = scopeWhere(key("", ""), from, 1, a);
        String in = inList(android.text.TextUtils.join(",", assignmentCodes), a);
        return query("SELECT _id, idStudent, idAssistant, Assignment, Year, Month, Day, Hall FROM assignments WHERE " + where
                + " AND Assignment IN (" + in + ") ORDER BY Year, Month, Day, Hall, Assignment", args(a));
    }

    /** Clears the student parts of the period: kind 10 takes the values (their students), kind 5 their assistants. */
    public void updateStudentParts(CalendarDate from, int scope, List<Integer> kinds, ContentValues v) {
        List<String> a = new ArrayList<>();
        String where = scopeWhere(key("", ""), from, scope, a);
        if (kinds.contains(10))
            db.update("assignments", v, where, args(a));
        if (kinds.contains(5)) {
            ContentValues assistant = new ContentValues();
            assistant.putNull("idAssistant");
            db.update("assignments", assistant, where, args(a));
        }
    }

    /** Student parts of the week (Monday to Sunday) and hall, limited to the listed ids when given. */
    public Cursor queryAssignments(CalendarDate monday, int hall, String idsCsv) {
        List<String> a = new ArrayList<>();
        int[] w = weekRange(monday);
        a.add(String.valueOf(w[0]));
        a.add(String.valueOf(w[1]));
        a.add(String.valueOf(hall));
        String ids = idsCsv == null || idsCsv.trim().isEmpty() ? "" : " AND a._id IN (" + inList(idsCsv, a) + ")";
        return query("SELECT a.*, " + nameOf("a.idStudent") + " AS StudentName, " + favoriteOf("a.idStudent") + " AS StudentFavorite, "
                + nameOf("a.idAssistant") + " AS AssistantName, " + favoriteOf("a.idAssistant") + " AS AssistantFavorite, "
                + nameOf("a.idStudent") + " AS FullName FROM assignments a WHERE " + key("a.", "") + ">=CAST(? AS INTEGER) AND " + key("a.", "")
                + "<CAST(? AS INTEGER) AND a.Hall=?" + ids + " ORDER BY a.Year, a.Month, a.Day, a.Assignment, a.Number", args(a));
    }

    /** Student parts of the week in a hall, with the names of student and assistant. */
    public Cursor queryWeek(CalendarDate week, int hall) {
        return queryAssignments(week, hall, null);
    }

    // ----- midweek meetings

    /** The roles of a meeting that are filled in: -1 leaves a role out of the values. */
    public ContentValues meetingValues(CalendarDate date, long chairman, long prayerO, long treasures, long gems,
            long counselor1, long counselor2, long living1, long living2, long living3, long congregationBS, long readerBS,
            long prayerC) {
        ContentValues v = new ContentValues();
        putDate(v, "", date);
        long[] ids = {chairman, prayerO, treasures, gems, counselor1, counselor2, living1, living2, living3,
                congregationBS, readerBS, prayerC};
        for (int i = 0; i < ids.length; i++) if (ids[i] != -1L) putId(v, MEETING_ROLES[i], ids[i]);
        return v;
    }

    public boolean updateMeeting(long id, ContentValues v) {
        return update("meetings", id, v);
    }

    /** The week type and id of the special week of a row's week, as columns. */
    protected static String specialWeekColumns(String keyExpression) {
        String jd = julian(keyExpression);
        String where = " FROM specialweeks sw WHERE " + julian(key("sw.", "")) + ">=" + jd
                + "-((CAST(strftime('%w'," + jd + ") AS INTEGER)+6)%7) AND " + julian(key("sw.", "")) + "<" + jd
                + "-((CAST(strftime('%w'," + jd + ") AS INTEGER)+6)%7)+7 ORDER BY sw._id LIMIT 1)";
        return "IFNULL((SELECT sw.WeekType" + where + ",0) AS WeekType, (SELECT sw._id" + where + " AS idSpecialEvent";
    }

    /**
     * Midweek meetings of the period, with their week (its Monday) and their special week; in the
     * students (b) and parts (c) views the student parts of the period instead, of the hall of the
     * type (-5 every hall, -6 to -8 halls 0 to 2), with the names of student and assistant. With a (show
     * all) the meetings view lists every week of the period, one without a meeting as a row of _id 0 on
     * its meeting day.
     */
    public Cursor getMeetings(int type, CalendarDate from, int scope, boolean a, boolean b, boolean c, boolean d, boolean e) {
        List<String> args = new ArrayList<>();
        String t = b || c ? "a." : "m.";
        String where = scopeWhere(key(t, ""), from, scope, args);
        String monday = "date(" + julian(key(t, "")) + ",'weekday 0','-6 days')";
        String week = "CAST(strftime('%Y'," + monday + ") AS INTEGER) AS YearWeek, CAST(strftime('%m'," + monday
                + ") AS INTEGER)-1 AS MonthWeek, CAST(strftime('%d'," + monday + ") AS INTEGER) AS DayWeek, ";
        if (b || c) {
            if (type < -5) args.add(String.valueOf(-6 - type));
            return inMemory(query("SELECT a.*, " + week + nameOf("a.idStudent") + " AS StudentName, " + favoriteOf("a.idStudent")
                    + " AS StudentFavorite, " + nameOf("a.idAssistant") + " AS AssistantName, " + favoriteOf("a.idAssistant")
                    + " AS AssistantFavorite FROM assignments a WHERE " + where + (type < -5 ? " AND a.Hall=?" : "")
                    + " ORDER BY a.Year, a.Month, a.Day, a.Hall, a.Assignment, a.Number", args(args)));
        }
        String select = "SELECT m.*, " + week + specialWeekColumns(key("m.", "")) + ", " + roleNames() + " FROM ";
        String sql = select + "meetings m WHERE " + where;
        if (a) {
            StringBuilder empty = new StringBuilder("0 AS _id, d.Year, d.Month, d.Day");
            Cursor columns = query("SELECT * FROM meetings LIMIT 0");
            for (String column : columns.getColumnNames())
                if (!column.matches("_id|Year|Month|Day")) empty.append(", NULL AS ").append(column);
            columns.close();
            sql = WEEKS + ", d AS (SELECT jd, CAST(strftime('%Y',md) AS INTEGER) AS Year, CAST(strftime('%m',md) AS INTEGER)-1 AS Month,"
                    + " CAST(strftime('%d',md) AS INTEGER) AS Day FROM (SELECT jd, jd+" + meetingDayOffset(false)
                    + " AS md FROM w)) " + sql + " UNION ALL " + select + "(SELECT " + empty + " FROM d WHERE NOT EXISTS(SELECT 1"
                    + " FROM meetings x WHERE " + julian(key("x.", "")) + ">=d.jd AND " + julian(key("x.", "")) + "<d.jd+7)) m";
            args.add(0, isoDate(scopeEnd(from, scope)));
            args.add(0, isoDate(mondayOf(from)));
        }
        return inMemory(query(sql + " ORDER BY Year, Month, Day", args(args)));
    }

    /** Name and favorite flag of every midweek role, as MainActivity's context bundles read them. */
    static String roleNames() {
        String[][] names = {{"idChairmanLAMM", "ChairmanLAMMName", "ChairmanLAMMFavorite"}, {"idPrayerO", "PrayerName_O", "PrayerFavorite_O"},
                {"idTreasures", "TreasuresName", "TreasuresFavorite"}, {"idGems", "GemsName", "GemsFavorite"},
                {"idCounselor1", "Counselor1Name", "Counselor1Favorite"}, {"idCounselor2", "Counselor2Name", "Counselor2Favorite"},
                {"idLiving1", "Living1Name", "Living1Favorite"}, {"idLiving2", "Living2Name", "Living2Favorite"},
                {"idLiving3", "Living3Name", "Living3Favorite"}, {"idCongregationBS", "CongregationBSName", "CongregationBSFavorite"},
                {"idReaderBS", "ReaderBSName", "ReaderBSFavorite"}, {"idPrayerC", "PrayerName_C", "PrayerFavorite_C"}};
        StringBuilder sb = new StringBuilder();
        for (String[] n : names)
            sb.append(sb.length() == 0 ? "" : ", ").append(nameOf("m." + n[0])).append(" AS ").append(n[1]).append(", ")
                    .append(favoriteOf("m." + n[0])).append(" AS ").append(n[2]);
        return sb.toString();
    }

    /** Writes the values into the midweek meetings of the period. */
    public void updateMeetings(CalendarDate from, int scope, ContentValues v) {
        List<String> a = new ArrayList<>();
        db.update("meetings", v, scopeWhere(key("", ""), from, scope, a), args(a));
    }

    // ----- weekend meetings

    public long insertWeekend(ContentValues v) {
        return insert("publictalks_assignments", v);
    }

    public boolean updateWeekend(long id, ContentValues v) {
        return update("publictalks_assignments", id, v);
    }

    /**
     * The weekend list: one row per local weekend meeting of the period and, with allWeeks, one
     * for each week without one (_id negative, dated on the weekend meeting day). The column
     * positions are fixed (ScheduleFragment and InvitationListActivity read them by index):
     * 0 _id, 1-3 date, 4-6 week, 7 Confirmed, 8 Prayer, 9 WeekType, 10 idSpecialEvent, 11-13 speaker,
     * 14 idCongregation (set on outgoing talks), 15-17 congregation, 18-19 symposium, 20 idChairman,
     * 21 idTalk, 22-23 chairman, 24-26 reader, 27-29 closing prayer, 30 substitute enabled, 31 Title,
     * 32 Number, 33 Song (null when none), 34 EventNotes, 35 substitute name, 36 Notes, 37 Invitations (of the week).
     */
    protected Cursor weekendRows(CalendarDate start, CalendarDate end, boolean allWeeks, boolean outgoing) {
        String startDay = isoDate(mondayOf(start)), endDay = isoDate(end);
        String paKey = key("pa.", "");
        String sql = WEEKS + ", r AS (SELECT w.jd AS jd, w.jd+" + meetingDayOffset(true) + " AS md, pa.* FROM w "
                + (allWeeks && !outgoing ? "LEFT " : "") + "JOIN publictalks_assignments pa ON pa.idCongregation IS "
                + (outgoing ? "NOT " : "") + "NULL AND " + julian(paKey) + ">=w.jd AND " + julian(paKey) + "<w.jd+7)"
                + " SELECT IFNULL(r._id,-CAST(r.jd AS INTEGER)) AS _id,"
                + " IFNULL(r.Year,CAST(strftime('%Y',r.md) AS INTEGER)) AS Year,"
                + " IFNULL(r.Month,CAST(strftime('%m',r.md) AS INTEGER)-1) AS Month,"
                + " IFNULL(r.Day,CAST(strftime('%d',r.md) AS INTEGER)) AS Day,"
                + " CAST(strftime('%Y',r.jd) AS INTEGER) AS YearWeek, CAST(strftime('%m',r.jd) AS INTEGER)-1 AS MonthWeek,"
                + " CAST(strftime('%d',r.jd) AS INTEGER) AS DayWeek, IFNULL(r.Confirmed,0) AS Confirmed, IFNULL(r.Prayer,0) AS Prayer,"
                + " IFNULL((SELECT WeekType FROM specialweeks sw WHERE " + julian(key("sw.", "")) + ">=r.jd AND "
                + julian(key("sw.", "")) + "<r.jd+7 LIMIT 1),0) AS WeekType,"
                + " (SELECT _id FROM specialweeks sw WHERE " + julian(key("sw.", "")) + ">=r.jd AND " + julian(key("sw.", ""))
                + "<r.jd+7 LIMIT 1) AS idSpecialEvent,"
                + " r.idStudent AS idStudent, IFNULL(" + nameOf("r.idStudent") + ",r.StudentName) AS StudentName,"
                + " " + favoriteOf("r.idStudent") + " AS StudentFavorite, r.idCongregation AS idCongregation,"
                + " c.Name AS Congregation, c.Coordinator AS Coordinator, c.Contact AS Contact,"
                + " r.idSymposium AS idSymposium, " + nameOf("r.idSymposium") + " AS SymposiumName,"
                + " r.idChairman AS idChairman, r.idTalk AS idTalk,"
                + " " + nameOf("r.idChairman") + " AS ChairmanName, " + favoriteOf("r.idChairman") + " AS ChairmanFavorite,"
                + " r.idReader AS idReader, " + nameOf("r.idReader") + " AS ReaderName, " + favoriteOf("r.idReader") + " AS ReaderFavorite,"
                + " r.idPrayerC AS idPrayerC, " + nameOf("r.idPrayerC") + " AS PrayerName_C, " + favoriteOf("r.idPrayerC") + " AS PrayerFavorite_C,"
                + " IFNULL(r.WatchtowerSubstituteEnabled,0) AS WatchtowerSubstituteEnabled,"
                + " IFNULL((SELECT Title FROM publictalks WHERE _id=r.idTalk),r.Title) AS Title,"
                + " IFNULL((SELECT Number FROM publictalks WHERE _id=r.idTalk),0) AS Number, NULLIF(r.Song,0) AS Song,"
                + " (SELECT Notes FROM specialweeks sw WHERE " + julian(key("sw.", "")) + ">=r.jd AND " + julian(key("sw.", ""))
                + "<r.jd+7 LIMIT 1) AS EventNotes,"
                + " r.WatchtowerSubstituteName AS WatchtowerSubstituteName, r.Notes AS Notes,"
                + " (SELECT COUNT(DISTINCT d.idInvitation) FROM invitations_dates d WHERE " + julian(key("d.", "")) + ">=r.jd AND "
                + julian(key("d.", "")) + "<r.jd+7) AS Invitations"
                + " FROM r LEFT JOIN congregation c ON c._id=IFNULL(r.idCongregation,"
                + " (SELECT idCongregation FROM students WHERE _id=r.idStudent)) ORDER BY r.jd, Year, Month, Day, _id";
        return inMemory(query(sql, startDay, endDay));
    }

    /** The weeks of a period as w(jd), the Julian day of each Monday; its parameters are the first Monday and the end. */
    private static final String WEEKS = "WITH RECURSIVE w(jd) AS (SELECT julianday(?) UNION ALL SELECT jd+7 FROM w WHERE jd+7<julianday(?))";

    /** Days from the Monday w.jd to the meeting of a kind in force that week; Thursday and Saturday without one. */
    private static String meetingDayOffset(boolean weekend) {
        return "((IFNULL((SELECT t.DayOfWeek FROM meetingtimes t WHERE t.Weekend=" + (weekend ? 1 : 0) + " AND " + julian(key("t.", ""))
                + "<=w.jd+6 ORDER BY " + key("t.", "") + " DESC LIMIT 1)," + (weekend ? 6 : 4) + ")+6)%7)";
    }

    protected static String isoDate(CalendarDate d) {
        return String.format(java.util.Locale.US, "%04d-%02d-%02d", d.year, d.month + 1, d.day);
    }

    /** Scope 0 is the date's week; otherwise the given number of months from the date's week. */
    protected static CalendarDate scopeEnd(CalendarDate from, int scope) {
        Calendar c = calendar(mondayOf(from));
        if (scope == 0) c.add(Calendar.DAY_OF_MONTH, 7);
        else c.add(Calendar.MONTH, scope);
        return dateOf(c);
    }

    /** Weekend meetings from the date's week on, the weeks still without a row included (_id negative). */
    public Cursor getWeekendMeetings(CalendarDate from, int scope, boolean allWeeks, boolean outgoing) {
        return weekendRows(from, scopeEnd(from, scope), allWeeks, outgoing);
    }

    /** The weekend schedule of the period of type option from the date's week, as the other pages (every week with showAll). */
    public Cursor queryMeetings(CalendarDate month, int option, boolean showAll, boolean withDetails) {
        return weekendRows(month, scopeEnd(month, SchedulePageFragment.scopeOf(option)), showAll, false);
    }

    /** The outgoing talks (our speakers in other congregations) of the period. */
    public Cursor queryNoAssignments(CalendarDate month, int option, boolean showAll, boolean withDetails) {
        return weekendRows(month, scopeEnd(month, SchedulePageFragment.scopeOf(option)), false, true);
    }

    /** The weekend weeks of the period with the number of invitations for each (column 37). */
    public Cursor queryInvitations(CalendarDate month, int option, boolean showAll) {
        return weekendRows(month, scopeEnd(month, SchedulePageFragment.scopeOf(option)), true, false);
    }

    // ----- special weeks

    public ContentValues getSpecialWeekValues(CalendarDate date, int weekType, String notes) {
        ContentValues v = new ContentValues();
        putDate(v, "", date);
        v.put("WeekType", weekType);
        v.put("Notes", notes);
        return v;
    }

    public long insertSpecialWeek(ContentValues v) {
        return insert("specialweeks", v);
    }

    public boolean updateSpecialWeek(long id, ContentValues v) {
        return update("specialweeks", id, v);
    }

    public boolean deleteSpecialWeek(long id) {
        return delete("specialweeks", id);
    }

    /**
     * Whether no other row of the table (specialweeks, tasks_assignments) falls in the week of the
     * field's date; the date triple is Year/Month/Day, or Year+column... when the table has that one.
     */
    public boolean isUnique(String table, EditTextDate dateField, String column, long excludeId) {
        return isWeekAvailable(table, dateField, column, excludeId);
    }

    public boolean isWeekAvailable(String table, EditTextDate dateField, String weekColumn, long excludeId) {
        CalendarDate date = dateField.getDate();
        if (date == null || date.year == 0) return true;
        checkTable(table);
        String suffix = hasColumn(table, "Year" + weekColumn) ? weekColumn : "";
        int[] w = weekRange(date);
        return longValue("SELECT COUNT(*) FROM " + table + " WHERE " + key("", suffix) + ">=CAST(? AS INTEGER) AND " + key("", suffix)
                + "<CAST(? AS INTEGER) AND _id<>?", 0, args(w[0], w[1], excludeId)) == 0;
    }

    /** Whether no other row of the table is on the field's date. */
    public boolean isDateAvailable(String table, EditTextDate dateField, long excludeId) {
        CalendarDate date = dateField.getDate();
        if (date == null || date.year == 0) return true;
        checkTable(table);
        return longValue("SELECT COUNT(*) FROM " + table + " WHERE Year=? AND Month=? AND Day=? AND _id<>?", 0,
                args(date.year, date.month, date.day, excludeId)) == 0;
    }

    /** A table name given by a caller must be one of the schema's tables. */
    protected void checkTable(String table) {
        if (longValue("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", 0, table) == 0)
            throw new SQLException("No table " + table);
    }

    /**
     * The special weeks of the date's year (every year when the date is empty), of one week type
     * when weekType is above 0 (10: the types without a section of their own, conventions,
     * assemblies and other), whose notes contain the filter text, in the given order.
     */
    public Cursor queryWeeks(int weekType, CalendarDate date, String filter, String sortOrder) {
        List<String> a = new ArrayList<>();
        StringBuilder where = new StringBuilder("IFNULL(Notes,'') LIKE ?");
        a.add(like(filter));
        if (weekType == 10) {
            where.append(" AND WeekType IN (3,4,5)");
        } else if (weekType > 0) {
            where.append(" AND WeekType=?");
            a.add(String.valueOf(weekType));
        }
        if (date != null && date.year != 0) {
            where.append(" AND Year=?");
            a.add(String.valueOf(date.year));
        }
        return query("SELECT _id, Year, Month, Day, WeekType, Notes FROM specialweeks WHERE " + where
                + orderBy(sortOrder, "Year, Month, Day"), args(a));
    }

    // ----- meeting times

    public ContentValues buildMeetingTimeValues(boolean weekend, CalendarDate from, int dayOfWeek, String hour, String notes) {
        ContentValues v = new ContentValues();
        v.put("Weekend", weekend ? 1 : 0);
        putDate(v, "", from);
        v.put("DayOfWeek", dayOfWeek);
        v.put("Hour", hour);
        v.put("Notes", notes);
        return v;
    }

    public long insertMeetingTime(ContentValues v) {
        return insert("meetingtimes", v);
    }

    public boolean updateMeetingTime(long id, ContentValues v) {
        return update("meetingtimes", id, v);
    }

    public boolean deleteMeetingTime(long id) {
        return delete("meetingtimes", id);
    }

    public Cursor getMeetingTimes(boolean weekend) {
        return query("SELECT _id, Year, Month, Day, DayOfWeek, Hour, Notes FROM meetingtimes WHERE Weekend=?"
                + " ORDER BY Year, Month, Day", args(weekend ? 1 : 0));
    }

    /**
     * The meeting time in force at the date (the latest valid from it or before), else the first
     * one after it; the cursor is on its first row when there is one.
     */
    public Cursor findMeetingTimesFrom(CalendarDate date, boolean weekend) {
        int k = key(date);
        Cursor c = query("SELECT _id, Year, Month, Day, DayOfWeek, Hour, Notes FROM meetingtimes WHERE Weekend=? ORDER BY "
                + key("", "") + "<=CAST(? AS INTEGER) DESC, CASE WHEN " + key("", "") + "<=CAST(? AS INTEGER) THEN -" + key("", "") + " ELSE " + key("", "")
                + " END LIMIT 1", args(weekend ? 1 : 0, k, k));
        c.moveToFirst();
        return c;
    }

    public Cursor fetchMeetingTime(CalendarDate date, boolean weekend) {
        return findMeetingTimesFrom(date, weekend);
    }

    /** The weekday of the weekend meeting in force at the date; Saturday without any. */
    public CalendarDate.Weekday getWeekday(CalendarDate date) {
        Cursor c = findMeetingTimesFrom(date, true);
        try {
            int day = c.isFirst() ? c.getInt(c.getColumnIndexOrThrow("DayOfWeek")) : 6;
            return CalendarDate.Weekday.values()[day];
        } finally {
            c.close();
        }
    }

    // ----- public talks and invitations

    /** The listed talks (all talks when the list is empty) and, with extraFilter, only those whose number or title contains it. */
    public Cursor fetchTalks(String idsCsv, String extraFilter) {
        List<String> a = new ArrayList<>();
        StringBuilder where = new StringBuilder("1");
        if (idsCsv != null && !idsCsv.trim().isEmpty()) where.append(" AND _id IN (").append(inList(idsCsv, a)).append(")");
        if (extraFilter != null) {
            where.append(" AND (CAST(Number AS TEXT) LIKE ? OR Title LIKE ?)");
            a.add(like(extraFilter));
            a.add(like(extraFilter));
        }
        return query("SELECT _id, Number, Title FROM publictalks WHERE " + where + " ORDER BY Number", args(a));
    }

    /** One row per date of each invitation; dated rows carry their Week (Monday) and the weekend meeting hour. */
    private String invitationRows(String where) {
        return "SELECT i._id AS _id, i.idStudent AS idStudent, " + nameOf("i.idStudent") + " AS StudentName,"
                + " (SELECT idCongregation FROM students WHERE _id=i.idStudent) AS idCongregation, d.Year AS Year, d.Month AS Month,"
                + " d.Day AS Day, d.Year AS YearWeek, d.Month AS MonthWeek, d.Day AS DayWeek,"
                + " (SELECT t.Hour FROM meetingtimes t WHERE t.Weekend=1 AND " + key("t.", "") + "<=" + key("d.", "")
                + " ORDER BY " + key("t.", "") + " DESC LIMIT 1) AS Hour, i.Notes AS Notes"
                + " FROM invitations i LEFT JOIN invitations_dates d ON d.idInvitation=i._id WHERE " + where
                + " ORDER BY i._id, d.Year, d.Month, d.Day";
    }

    /** The invitations with a date in the week of the date value (as MeetingDates.toDatabaseValue gives it). */
    public Cursor fetchInvitations(long dateValue) {
        int[] w = weekRange(new CalendarDate(dateValue));
        return query(invitationRows("i._id IN (SELECT idInvitation FROM invitations_dates WHERE " + key("", "")
                + ">=CAST(? AS INTEGER) AND " + key("", "") + "<CAST(? AS INTEGER))"), args(w[0], w[1]));
    }

    public Cursor fetchInvitationDates(long invitationId) {
        return query(invitationRows("i._id=?"), args(invitationId));
    }

    public Cursor fetchInvitationTalks(long invitationId) {
        return query("SELECT _id, idTalk FROM invitations_talks WHERE idInvitation=? ORDER BY _id", args(invitationId));
    }

    /** An invitation of a speaker with its dates and talks; -1 when it fails. */
    public long insertInvitation(long studentId, List<CalendarDate> dates, String talkIdsCsv) {
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            putId(v, "idStudent", studentId);
            long id = insert("invitations", v);
            if (id == -1) return -1;
            if (dates != null) {
                for (CalendarDate date : dates) {
                    ContentValues d = new ContentValues();
                    d.put("idInvitation", id);
                    putDate(d, "", date);
                    if (insert("invitations_dates", d) == -1) return -1;
                }
            }
            List<String> talks = new ArrayList<>();
            inList(talkIdsCsv, talks);
            for (String talk : talks) {
                ContentValues t = new ContentValues();
                t.put("idInvitation", id);
                t.put("idTalk", Long.parseLong(talk));
                if (insert("invitations_talks", t) == -1) return -1;
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    public boolean deleteInvitation(long id) {
        db.delete("invitations_dates", "idInvitation=?", args(id));
        db.delete("invitations_talks", "idInvitation=?", args(id));
        return delete("invitations", id);
    }

    /** The person id of a selection: the id itself when such a person exists, else -1. */
    public long resolveStudentId(long id) {
        return longValue("SELECT _id FROM students WHERE _id=?", -1, args(id));
    }

    public Cursor getSpeakerInvitations(long speakerId) {
        return query(invitationRows("i.idStudent=?"), args(speakerId));
    }

    // ----- speakers and congregations

    public Cursor getSpeakerColumn(String idsCsv, String column) {
        return getContactColumn(idsCsv, column);
    }

    /** Deletes a speaker with their talks and invitations; their weekend rows keep the name only. */
    public boolean deleteSpeaker(long id) {
        db.execSQL("UPDATE publictalks_assignments SET StudentName=" + nameOf("?") + " WHERE idStudent=?", args(id, id));
        db.execSQL("DELETE FROM invitations_dates WHERE idInvitation IN (SELECT _id FROM invitations WHERE idStudent=?)", args(id));
        db.execSQL("DELETE FROM invitations_talks WHERE idInvitation IN (SELECT _id FROM invitations WHERE idStudent=?)", args(id));
        db.delete("invitations", "idStudent=?", args(id));
        return deleteStudent(id);
    }

    /** Takes a speaker out of the speakers list: no congregation, no talks. */
    public boolean unlinkSpeaker(long id) {
        db.delete("students_talks", "idStudent=?", args(id));
        ContentValues v = new ContentValues();
        v.putNull("idCongregation");
        v.put("Symposium", 0);
        return update("students", id, v);
    }

    /** The congregations as drawer options (id, name). */
    public List<CommonUtils.Option> getCongregationOptions() {
        List<CommonUtils.Option> result = new ArrayList<>();
        Cursor c = query("SELECT _id, Name FROM congregation ORDER BY Name");
        try {
            while (c.moveToNext()) result.add(new CommonUtils.Option(c.getLong(0), c.getString(1)));
        } finally {
            c.close();
        }
        return result;
    }

    // ----- service groups

    public Cursor getGroups() {
        return query("SELECT _id, Name FROM groups ORDER BY Name");
    }

    public Cursor getServiceGroups() {
        return getGroups();
    }

    /**
     * Groups for a task on a date: those not listed in exceptIdsCsv and not yet assigned to the
     * task that day, whose name contains the text, the one whose last turn is oldest first.
     */
    public Cursor getServiceGroups(long taskId, CalendarDate date, String exceptIdsCsv, CharSequence constraint) {
        List<String> a = new ArrayList<>();
        a.add(String.valueOf(taskId));
        String except = exceptIdsCsv == null || exceptIdsCsv.trim().isEmpty() ? "" : " AND g._id NOT IN (" + inList(exceptIdsCsv, a) + ")";
        a.add(String.valueOf(taskId));
        a.add(String.valueOf(date == null ? 0 : date.year));
        a.add(String.valueOf(date == null ? 0 : date.month));
        a.add(String.valueOf(date == null ? 0 : date.day));
        a.add(like(constraint));
        String last = "(SELECT MAX(" + key("ta.", "") + ") FROM tasks_assignees tg JOIN tasks_assignments ta ON ta._id=tg.idTaskAssignment"
                + " WHERE tg.idGroup=g._id AND tg.idTask=?)";
        return query("SELECT *, kLast/10000 AS YearLast, (kLast/100)%100 AS MonthLast, kLast%100 AS DayLast FROM"
                + " (SELECT g._id AS _id, g.Name AS Name, g.Name AS FullName, " + last + " AS kLast FROM groups g WHERE 1" + except
                + " AND g._id NOT IN (SELECT tg.idGroup FROM tasks_assignees tg JOIN tasks_assignments ta ON ta._id=tg.idTaskAssignment"
                + " WHERE tg.idTask=? AND tg.idGroup IS NOT NULL AND ta.Year=? AND ta.Month=? AND ta.Day=?) AND g.Name LIKE ?)"
                + " ORDER BY kLast IS NOT NULL, kLast, Name", args(a));
    }

    public long insertGroup(String name) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        return insert("groups", v);
    }

    public boolean updateGroup(long id, String name) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        return update("groups", id, v);
    }

    /** Deletes a group; its people, locations and arrangements are left without group. */
    public boolean deleteGroup(long id) {
        String[] a = args(id);
        db.execSQL("UPDATE students SET idGroup=NULL WHERE idGroup=?", a);
        db.execSQL("UPDATE locations SET idGroup=NULL WHERE idGroup=?", a);
        db.execSQL("UPDATE arrangements SET idGroup=NULL WHERE idGroup=?", a);
        db.delete("arrangements_groups", "idGroup=?", a);
        db.delete("tasks_assignees", "idGroup=?", a);
        return delete("groups", id);
    }

    /** Takes an arrangement out of its group. */
    public boolean removeFromGroup(long arrangementId) {
        db.delete("arrangements_groups", "idArrangement=?", args(arrangementId));
        ContentValues v = new ContentValues();
        v.putNull("idGroup");
        return update("arrangements", arrangementId, v);
    }

    // ----- congregation tasks

    /** Every task with the person's participation (idParticipant NULL when not taking part). */
    public Cursor getParticipantTasks(long studentId) {
        return query("SELECT t._id AS _id, t._id AS idTask, t.Task AS Name, t.Number, t.Elders, t.Assistants, t.BaptizedBrothers,"
                + " t.PublishersMale, t.BaptizedSisters, p.idParticipant AS idParticipant, IFNULL(p.Frequency,100) AS Frequency"
                + " FROM tasks t LEFT JOIN participants_tasks p ON p.idTask=t._id AND p.idParticipant=? WHERE t.Disabled=0"
                + " ORDER BY t.Number, t.Task", args(studentId));
    }

    public ContentValues createParticipantTaskValues(long taskId, long studentId, int frequency) {
        ContentValues v = new ContentValues();
        v.put("idTask", taskId);
        v.put("idParticipant", studentId);
        v.put("Frequency", frequency);
        return v;
    }

    public long insertParticipantTask(ContentValues v) {
        return insert("participants_tasks", v);
    }

    public boolean updateParticipantTaskFrequency(long taskId, long studentId, int frequency) {
        ContentValues v = new ContentValues();
        v.put("Frequency", frequency);
        return db.update("participants_tasks", v, "idTask=? AND idParticipant=?", args(taskId, studentId)) > 0;
    }

    public boolean deleteParticipantTask(long taskId, long studentId) {
        return db.delete("participants_tasks", "idTask=? AND idParticipant=?", args(taskId, studentId)) > 0;
    }

    /** The places of a task filled in a task schedule. */
    public int countTaskParticipants(long taskAssignmentId, long taskId) {
        return (int) longValue("SELECT COUNT(*) FROM tasks_assignees WHERE idTaskAssignment=? AND idTask=?"
                + " AND (idAssigned IS NOT NULL OR idGroup IS NOT NULL)", 0, args(taskAssignmentId, taskId));
    }

    /** Puts the person (or the group) in the first free place of the task, or in a new place. */
    public void addTaskParticipant(long taskAssignmentId, long taskId, boolean serviceGroups, long participantId) {
        long free = longValue("SELECT _id FROM tasks_assignees WHERE idTaskAssignment=? AND idTask=? AND idAssigned IS NULL"
                + " AND idGroup IS NULL ORDER BY _id LIMIT 1", -1, args(taskAssignmentId, taskId));
        if (free == -1) {
            insertTaskAssignee(taskAssignmentId, taskId, serviceGroups, participantId);
        } else {
            ContentValues v = new ContentValues();
            putId(v, serviceGroups ? "idGroup" : "idAssigned", participantId);
            update("tasks_assignees", free, v);
        }
    }

    /** A task schedule: its date, its week (Monday), the meeting type (0 midweek, 1 weekend). */
    public ContentValues buildTaskAssignmentValues(CalendarDate date, int type, String notes) {
        ContentValues v = new ContentValues();
        putDate(v, "", date);
        putDate(v, "Week", date == null || date.year == 0 ? null : mondayOf(date));
        v.put("Type", type);
        v.put("Notes", notes);
        return v;
    }

    /** The task schedule of a period: its first day, enabled or not. */
    public ContentValues createScheduleValues(CalendarDate period, int enabled, String notes) {
        ContentValues v = buildTaskAssignmentValues(period, getMeetingType(period), notes);
        v.put("Enabled", enabled);
        return v;
    }

    public long insertTaskAssignment(ContentValues v) {
        return insert("tasks_assignments", v);
    }

    /** A place of a task in a task schedule (an empty place when assignedId is 0). */
    public long insertTaskAssignment(long scheduleId, long taskId, boolean serviceGroups, long assignedId) {
        return insertTaskAssignee(scheduleId, taskId, serviceGroups, assignedId);
    }

    public boolean updateTaskAssignment(long id, ContentValues v) {
        return update("tasks_assignments", id, v);
    }

    public boolean deleteTaskAssignment(long id) {
        db.delete("tasks_assignees", "idTaskAssignment=?", args(id));
        return delete("tasks_assignments", id);
    }

    public long insertTaskAssignee(long taskAssignmentId, long taskId, boolean isGroup, long assignedId) {
        ContentValues v = new ContentValues();
        v.put("idTaskAssignment", taskAssignmentId);
        v.put("idTask", taskId);
        putId(v, isGroup ? "idGroup" : "idAssigned", assignedId);
        return insert("tasks_assignees", v);
    }

    public void deleteTaskAssignees(long taskAssignmentId, long taskId) {
        db.delete("tasks_assignees", "idTaskAssignment=? AND idTask=?", args(taskAssignmentId, taskId));
    }

    /** The places of every task of a schedule, grouped by task, with the name of who fills each. */
    public Cursor getTaskAssignmentDetails(long taskAssignmentId) {
        return query("SELECT g._id AS _id, g.idTask AS idTask, t.Task AS Task, t.Number AS Number, t.ServiceGroups AS ServiceGroups,"
                + " g.idAssigned AS idAssigned, " + nameOf("g.idAssigned") + " AS AssignedName, g.idGroup AS idGroup,"
                + " (SELECT Name FROM groups WHERE _id=g.idGroup) AS GroupDesc FROM tasks_assignees g LEFT JOIN tasks t ON t._id=g.idTask"
                + " WHERE g.idTaskAssignment=? ORDER BY t.Number, g.idTask, g._id", args(taskAssignmentId));
    }

    /** Clears (writes the values into) the places of a task in the schedules of the period. */
    public void updateTasks(CalendarDate from, int scope, long taskId, ContentValues v) {
        List<String> a = new ArrayList<>();
        String where = scopeWhere(key("", ""), from, scope, a);
        a.add(String.valueOf(taskId));
        db.update("tasks_assignees", v, "idTaskAssignment IN (SELECT _id FROM tasks_assignments WHERE " + where + ") AND idTask=?", args(a));
    }

    /** The day of the week (0 = Sunday) of the meeting of a kind in force at a date; Thursday and Saturday without one. */
    protected int meetingWeekday(CalendarDate date, boolean weekend) {
        Cursor c = findMeetingTimesFrom(date, weekend);
        try {
            return c.isFirst() ? c.getInt(c.getColumnIndexOrThrow("DayOfWeek")) : (weekend ? 6 : 4);
        } finally {
            c.close();
        }
    }

    /**
     * The meetings of the period for the task schedules, as a MeetingCursor: for each week its
     * midweek and its weekend meeting, with the schedule stored for that date (_id, -1 without one),
     * the special week, the date of the meeting before, Meeting 0 (midweek) or 1 (weekend), the
     * notes and the ids of the people who fill its places.
     */
    public Cursor getTaskWeeks(int type, CalendarDate from, int scope, boolean a, boolean b) {
        List<MeetingItem> items = new ArrayList<>();
        CalendarDate end = scopeEnd(from, scope);
        Calendar week = calendar(mondayOf(from));
        CalendarDate prior = null;
        while (key(dateOf(week)) < key(end)) {
            CalendarDate monday = dateOf(week);
            for (int meeting = 0; meeting <= 1; meeting++) {
                Calendar day = calendar(monday);
                day.add(Calendar.DAY_OF_MONTH, (meetingWeekday(monday, meeting == 1) + 6) % 7);
                CalendarDate now = dateOf(day);
                if (key(now) < key(from)) continue;
                MeetingItem item = new MeetingItem();
                item.now = new MeetingItem.WeekDate(now);
                item.prior = new MeetingItem.WeekDate(prior);
                item.Meeting = meeting;
                item._id = -1;
                Cursor c = query("SELECT _id, Notes, (SELECT group_concat(idAssigned) FROM tasks_assignees"
                        + " WHERE idTaskAssignment=t._id) FROM tasks_assignments t WHERE Year=? AND Month=? AND Day=? LIMIT 1",
                        args(now.year, now.month, now.day));
                try {
                    if (c.moveToFirst()) {
                        item._id = c.getLong(0);
                        item.Notes = c.getString(1);
                        item.AttendantListIds = c.getString(2);
                    }
                } finally {
                    c.close();
                }
                int[] w = weekRange(now);
                c = query("SELECT _id, WeekType, Notes FROM specialweeks WHERE " + key("", "") + ">=CAST(? AS INTEGER) AND " + key("", "")
                        + "<CAST(? AS INTEGER) ORDER BY _id LIMIT 1", args(w[0], w[1]));
                try {
                    if (c.moveToFirst()) {
                        item.idSpecialEvent = c.getLong(0);
                        item.WeekType = c.getInt(1);
                        item.Caption = c.getString(2);
                    }
                } finally {
                    c.close();
                }
                items.add(item);
                prior = now;
            }
            week.add(Calendar.DAY_OF_MONTH, 7);
        }
        return new MeetingCursor(items);
    }

    // ----- field service: locations and arrangements

    public Cursor filterLocations(CharSequence constraint) {
        return query("SELECT _id, Name, idGroup FROM locations WHERE Name LIKE ? ORDER BY Name", like(constraint));
    }

    public Cursor getLocationByName(String name) {
        Cursor c = query("SELECT * FROM locations WHERE Name=? ORDER BY _id LIMIT 1", name);
        c.moveToFirst();
        return c;
    }

    /** Active people who can conduct the meeting for field service, name containing the text, with the columns the people adapters show. */
    public Cursor filterConductors(String constraint, Bundle locationArgs) {
        return query("SELECT " + STUDENT_COLUMNS + ", " + FULL_NAME + " AS FullName, " + FULL_NAME + " AS Name FROM students s"
                + " WHERE s.FieldServiceMeeting=1 AND s.Disabled=0 AND " + FULL_NAME + " LIKE ? ORDER BY FullName", like(constraint));
    }

    public ContentValues getServiceAssignmentValues(long idLocation, long idGroup, CalendarDate date, String hourStart,
            String hourEnd, int publishers, long idConductor, String notes) {
        ContentValues v = new ContentValues();
        putId(v, "idLocation", idLocation);
        putId(v, "idGroup", idGroup);
        putDate(v, "", date);
        if (date != null && date.year != 0) v.put("DayOfWeek", calendar(date).get(Calendar.DAY_OF_WEEK) - 1);
        v.put("HourStart", hourStart);
        v.put("HourEnd", hourEnd);
        v.put("Publishers", publishers);
        putId(v, "idConductor", idConductor);
        v.put("Notes", notes);
        return v;
    }

    public ContentValues serviceMeetingValues(long idLocation, long idGroup, CalendarDate date, String hourStart, String hourEnd,
            int publishers, long idConductor, String notes) {
        return getServiceAssignmentValues(idLocation, idGroup, date, hourStart, hourEnd, publishers, idConductor, notes);
    }

    public long insertServiceAssignment(ContentValues v) {
        return insert("arrangements", v);
    }

    public long insertServiceMeeting(ContentValues v) {
        return insertServiceAssignment(v);
    }

    public boolean updateServiceAssignment(long id, ContentValues v) {
        return update("arrangements", id, v);
    }

    public boolean updateServiceMeeting(long id, ContentValues v) {
        return updateServiceAssignment(id, v);
    }

    /** Deletes an arrangement with its groups, conductors and shifts. */
    public boolean deleteServiceAssignment(long id) {
        String[] a = args(id);
        db.delete("arrangements_groups", "idArrangement=?", a);
        db.delete("arrangements_conductors", "idArrangement=?", a);
        db.delete("arrangements_slots", "idArrangement=?", a);
        return delete("arrangements", id);
    }

    public boolean deleteRow(long arrangementId) {
        return deleteServiceAssignment(arrangementId);
    }

    /**
     * The weekly arrangements (rows without a date) whose location, group or notes contain the
     * filter, of the groups in groupIdsCsv (an id of 0 or less: all) or with the ids in idsCsv
     * when that is given, in the given order.
     */
    public Cursor queryArrangements(String filter, String groupIdsCsv, String idsCsv, String sortOrder) {
        List<String> a = new ArrayList<>();
        String where = "x.Year IS NULL";
        boolean allGroups = groupIdsCsv == null;
        for (String id : allGroups ? new String[0] : groupIdsCsv.split(","))
            allGroups |= Long.parseLong(id.trim()) <= 0;
        if (idsCsv != null) {
            where += " AND x._id IN (" + inList(idsCsv, a) + ")";
        } else if (!allGroups) {
            where += " AND (x.idGroup IN (" + inList(groupIdsCsv, a) + ") OR x._id IN (SELECT idArrangement"
                    + " FROM arrangements_groups WHERE idGroup IN (" + inList(groupIdsCsv, a) + ")))";
        }
        a.add(like(filter));
        return query("SELECT * FROM (SELECT x.*, (x.DayOfWeek+6)%7 AS DayOfWeekSort, l.Name AS LocationName,"
                + " g.Name AS GroupDesc, " + key("x.", "Ini") + " AS Ini, " + key("x.", "End") + " AS End,"
                + " (SELECT group_concat(idConductor) FROM arrangements_conductors WHERE idArrangement=x._id) AS ConductorListIds"
                + " FROM arrangements x LEFT JOIN locations l ON l._id=x.idLocation LEFT JOIN groups g ON g._id=x.idGroup"
                + " WHERE " + where + ") WHERE IFNULL(LocationName,'')||' '||IFNULL(GroupDesc,'')||' '||IFNULL(Notes,'') LIKE ?"
                + orderBy(sortOrder, "DayOfWeekSort, HourStart"), args(a));
    }

    public Cursor getAssignmentGroups(long arrangementId) {
        return query("SELECT g._id AS _id, g.Name AS Name FROM arrangements_groups ag JOIN groups g ON g._id=ag.idGroup"
                + " WHERE ag.idArrangement=? ORDER BY ag._id", args(arrangementId));
    }

    public Cursor getArrangementConductors(long arrangementId) {
        return query("SELECT s._id AS _id, " + FULL_NAME + " AS Name FROM arrangements_conductors ac JOIN students s"
                + " ON s._id=ac.idConductor WHERE ac.idArrangement=? ORDER BY ac._id", args(arrangementId));
    }

    public void deleteAssignmentGroups(long arrangementId) {
        db.delete("arrangements_groups", "idArrangement=?", args(arrangementId));
    }

    /**
     * Writes the conductors (conductorList) of the arrangement, and its groups (groupList) when
     * rewriteGroups is set, from the editor's state.
     */
    public void saveConductorAssignment(long arrangementId, ServiceAssignmentDetailSave.AssignmentState state, boolean rewriteGroups) {
        if (rewriteGroups) {
            deleteAssignmentGroups(arrangementId);
            List<String> ids = new ArrayList<>();
            inList(state.groupList == null ? null : state.groupList.ids, ids);
            for (String id : ids) {
                ContentValues v = new ContentValues();
                v.put("idArrangement", arrangementId);
                v.put("idGroup", Long.parseLong(id));
                insert("arrangements_groups", v);
            }
        }
        db.delete("arrangements_conductors", "idArrangement=?", args(arrangementId));
        List<String> ids = new ArrayList<>();
        inList(state.conductorList == null ? null : state.conductorList.ids, ids);
        for (String id : ids) {
            ContentValues v = new ContentValues();
            v.put("idArrangement", arrangementId);
            v.put("idConductor", Long.parseLong(id));
            insert("arrangements_conductors", v);
        }
    }

    /** The shifts of an arrangement: one row per publisher, ordered by start hour. */
    public Cursor getAssignmentSlots(long arrangementId) {
        return query("SELECT _id, SlotIndex, HourStart, HourEnd, idPublisher, " + nameOf("idPublisher") + " AS PublisherName"
                + " FROM arrangements_slots WHERE idArrangement=? ORDER BY HourStart, SlotIndex, _id", args(arrangementId));
    }

    public Cursor getShifts(long arrangementId) {
        return getAssignmentSlots(arrangementId);
    }

    public void deleteAssignmentSlots(long arrangementId) {
        db.delete("arrangements_slots", "idArrangement=?", args(arrangementId));
    }

    /**
     * Writes one row per shift and publisher; replace clears the arrangement's shifts first.
     */
    public void saveSlotAssignments(long arrangementId, List<ServiceAssignmentDetailSave.TimeSlot> slots, boolean replace) {
        if (replace) deleteAssignmentSlots(arrangementId);
        for (ServiceAssignmentDetailSave.TimeSlot slot : slots) {
            List<String> ids = new ArrayList<>();
            inList(slot.publishers == null ? null : slot.publishers.ids, ids);
            for (String id : ids) {
                ContentValues v = new ContentValues();
                v.put("idArrangement", arrangementId);
                v.put("SlotIndex", slot.index);
                v.put("HourStart", slot.startHour);
                v.put("HourEnd", slot.endHour);
                v.put("idPublisher", Long.parseLong(id));
                insert("arrangements_slots", v);
            }
        }
    }

    public void saveShifts(long arrangementId, List<ServiceAssignmentDetailSave.TimeSlot> slots, boolean replace) {
        saveSlotAssignments(arrangementId, slots, replace);
    }

    /** What the location asks of its publishers (Transport, Pioneer, Elder, Servant, BaptizedBrother). */
    public Cursor getGroupRequirements(long idLocation, CalendarDate date, String hourStart, String hourEnd) {
        return query("SELECT _id, Transport, Pioneer, Elder, Servant, BaptizedBrother FROM locations WHERE _id=?", args(idLocation));
    }

    /**
     * The field-service meetings of the period: the stored ones, and for each weekly arrangement
     * (a row with DayOfWeek but no date, valid from Ini to End) each of its days without a stored
     * meeting at that location and hour (_id is then minus the arrangement's). Option -16 keeps the
     * meetings from Monday to Friday, -17 those of the weekend; b (group by) orders them by group first.
     * A stored meeting's shifts is 0, so its stored slots are loaded; a weekly one's is its Shifts.
     */
    public Cursor getServiceMeetings(ScheduleMode.ModeState option, CalendarDate from, int scope,
            boolean a, boolean b, boolean c, boolean d, boolean e) {
        CalendarDate end = scopeEnd(from, scope);
        int value = option == null ? 0 : option.getValue();
        String days = value == -16 ? " AND x.DayOfWeek BETWEEN 1 AND 5" : value == -17 ? " AND x.DayOfWeek IN (0,6)" : "";
        String columns = "x.HourStart, x.HourEnd, x.idLocation, (SELECT Name FROM locations WHERE _id=x.idLocation) AS LocationName,"
                + " x.idGroup, (SELECT Name FROM groups WHERE _id=x.idGroup) AS GroupDesc, x.idConductor, "
                + nameOf("x.idConductor") + " AS ConductorName, " + favoriteOf("x.idConductor") + " AS ConductorFavorite,"
                + " IFNULL(x.Publishers,0) AS publishers, x.IdParent, x.Notes,"
                + " (SELECT group_concat(idPublisher) FROM arrangements_slots WHERE idArrangement=x._id) AS PublisherListIds";
        String sql = "WITH RECURSIVE dd(jd) AS (SELECT julianday(?) UNION ALL SELECT jd+1 FROM dd WHERE jd+1<julianday(?))"
                + " SELECT * FROM (SELECT x._id AS _id, x.Year, x.Month, x.Day, x.DayOfWeek, " + columns + ","
                + " 0 AS shifts"
                + " FROM arrangements x WHERE x.Year IS NOT NULL AND " + julian(key("x.", "")) + ">=julianday(?) AND "
                + julian(key("x.", "")) + "<julianday(?)" + days
                + " UNION ALL SELECT -x._id AS _id, CAST(strftime('%Y',dd.jd) AS INTEGER), CAST(strftime('%m',dd.jd) AS INTEGER)-1,"
                + " CAST(strftime('%d',dd.jd) AS INTEGER), x.DayOfWeek, " + columns + ", IFNULL(x.Shifts,0) AS shifts"
                + " FROM arrangements x JOIN dd ON x.Year IS NULL AND x.DayOfWeek=CAST(strftime('%w',dd.jd) AS INTEGER)"
                + " AND (x.YearIni IS NULL OR " + julian(key("x.", "Ini")) + "<=dd.jd) AND (x.YearEnd IS NULL OR "
                + julian(key("x.", "End")) + ">=dd.jd)" + days + " AND NOT EXISTS(SELECT 1 FROM arrangements y WHERE y.Year IS NOT NULL"
                + " AND " + julian(key("y.", "")) + "=dd.jd AND y.idLocation IS x.idLocation AND y.HourStart IS x.HourStart))"
                + " ORDER BY " + (b ? "GroupDesc, " : "") + "Year, Month, Day, HourStart";
        String start = isoDate(mondayOf(from)), stop = isoDate(end);
        return inMemory(query(sql, start, stop, start, stop));
    }

    // ----- publishers' availability

    public ContentValues buildValues(long idPublisher, CalendarDate ini, CalendarDate end, int availability, String notes) {
        ContentValues v = new ContentValues();
        putId(v, "idPublisher", idPublisher);
        putDate(v, "Ini", ini);
        putDate(v, "End", end);
        v.put("Availability", availability);
        v.put("Notes", notes);
        return v;
    }

    /** A publisher's availability, or a task schedule when the values are one (createScheduleValues). */
    public long insertSchedule(ContentValues v) {
        return insert(v.containsKey("idPublisher") ? "publishers_schedules" : "tasks_assignments", v);
    }

    public boolean updateSchedule(long id, ContentValues v) {
        return update("publishers_schedules", id, v);
    }

    public boolean deleteById(long scheduleId) {
        db.delete("publishers_schedules_slots", "idSchedule=?", args(scheduleId));
        return delete("publishers_schedules", scheduleId);
    }

    public boolean deleteSchedule(long scheduleId) {
        return deleteById(scheduleId);
    }

    public Cursor getScheduleSlots(long scheduleId) {
        return query("SELECT _id, DayOfWeek, HourStart, HourEnd FROM publishers_schedules_slots WHERE idSchedule=?"
                + " ORDER BY _id", args(scheduleId));
    }

    /** Replaces the time slots of an availability. */
    public void saveSlots(long scheduleId, List<PublisherScheduleDetailSave.TimeSlot> slots, boolean timesChanged) {
        db.delete("publishers_schedules_slots", "idSchedule=?", args(scheduleId));
        for (PublisherScheduleDetailSave.TimeSlot slot : slots) {
            ContentValues v = new ContentValues();
            v.put("idSchedule", scheduleId);
            v.put("DayOfWeek", slot.dayOfWeek);
            v.put("HourStart", slot.hourStart);
            v.put("HourEnd", slot.hourEnd);
            insert("publishers_schedules_slots", v);
        }
    }

    /** Writes an absence from the availability editor's values (an absence has no availability); its id, -1 on failure. */
    public long saveAbsence(long id, ContentValues v) {
        v.remove("Availability");
        return id == -1 ? insert("absences", v) : update("absences", id, v) ? id : -1;
    }

    public boolean deleteAbsence(long id) {
        return delete("absences", id);
    }

    // ----- conductors and publishers of field service

    /** Writes the values (idConductor) into the field-service meetings of the period. */
    public void updateConductors(CalendarDate from, int scope, ContentValues v) {
        List<String> a = new ArrayList<>();
        db.update("arrangements", v, "Year IS NOT NULL AND " + scopeWhere(key("", ""), from, scope, a), args(a));
    }

    /** Writes the values (idPublisher) into the shifts of the field-service meetings of the period. */
    public void updatePublishers(CalendarDate from, int scope, ContentValues v) {
        List<String> a = new ArrayList<>();
        db.update("arrangements_slots", v, "idArrangement IN (SELECT _id FROM arrangements WHERE Year IS NOT NULL AND "
                + scopeWhere(key("", ""), from, scope, a) + ")", args(a));
    }

    /**
     * The period export: one row per person and assignment between the range's dates, of the
     * kinds switched on: show1 student parts, show2 assistants, show3 midweek roles, show4 weekend
     * chairmen, show5 weekend readers, show7 field-service conductors, show8 field-service
     * publishers, show9 the congregation tasks, show18 (the discussion box) speakers.
     */
    public Cursor getScheduleCursor(MeetingDates.DateRange range, boolean show1, boolean show2, boolean show3, boolean show4,
            boolean show5, boolean show6, boolean show7, boolean show8, boolean show9, boolean show10, boolean show11,
            boolean show12, boolean show13, boolean show14, boolean show15, boolean show16, boolean show17, boolean show18,
            List<?> items) {
        CalendarDate from = MeetingDates.startOf(range), to = MeetingDates.endOf(range);
        List<String> kinds = new ArrayList<>();
        if (show1) kinds.add("(d.Kind>=0 AND d.Assistant=0)");
        if (show2) kinds.add("(d.Kind>=0 AND d.Assistant=1)");
        if (show3) kinds.add("d.Kind IN (-250,-260,-270,-280,-290,-400,-410,-420)");
        if (show4) kinds.add("d.Kind=-430");
        if (show5) kinds.add("d.Kind=-440");
        if (show18) kinds.add("d.Kind=-300");
        if (show7) kinds.add("d.Kind=-500");
        if (show8) kinds.add("d.Kind=-510");
        if (show9) kinds.add("d.Kind<=-1000");
        if (kinds.isEmpty()) kinds.add("0");
        return query("SELECT d.idRow AS _id, d.idPerson AS idPerson, " + nameOf("d.idPerson") + " AS FullName, d.Year, d.Month, d.Day,"
                + " d.Kind AS Assignment, d.Hall FROM person_dates d WHERE d.k>=CAST(? AS INTEGER) AND d.k<=CAST(? AS INTEGER) AND (" + String.join(" OR ", kinds)
                + ") ORDER BY FullName, d.k", args(key(from), key(to)));
    }

}
