package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's launch and lookup helpers: editors, detail screens and pickers are started with the
 * extras they read, single rows are loaded as Bundles, context-menu rows are turned into Bundles,
 * and the export settings and names are built here.
 *
 * Screens are started by class name, so this class does not need them to be built with it.
 */
public final class GroupActivityHelper {

    private GroupActivityHelper() {
    }

    /** Template id of the publishers-by-group workbook. */
    public static final int EXPORT_TYPE = 504;
    /** Template ids of the person-list workbooks (getExportTemplate). */
    static final int TEMPLATE_FAMILY = 500, TEMPLATE_BROTHERS = 501, TEMPLATE_PUBLISHERS = 502,
            TEMPLATE_SPEAKERS = 503, TEMPLATE_ABSENCES = 505, TEMPLATE_PUBLISHER_ABSENCES = 506,
            TEMPLATE_WEEKS = 507;
    /** Extra with the sort direction of a list; the same name as the lists' own preference. */
    public static final String FLAG_LIST_SORT_ASCENDING = "sortASC";
    /** Key of ScheduleFragment's "show all" flag. */
    public static final String SHOW_ALL_KEY = "ShowAll";
    /** Id of the progress notification of a file or e-mail send. */
    public static int notificationId = 1;
    /** Name of the service group being created in the groups dialog. */
    public static String pendingGroupName = "";
    /** A talk id times this factor is the option id of that talk. */
    public static final long talkIdFactor = 1000000L;

    private static int requestCounter = 1000;

    private static final String PACKAGE = "com.service.meetingschedule.";

    // ---------------------------------------------------------------------------------------
    // Settings

    /**
     * Which parts of the congregation's work the user looks after. The four choices of the
     * privileges dialog are stored; every other flag is derived from them. Different screens
     * use different names for the same choice.
     */
    public static class PrivilegeFlags {
        static final String PREFS_NAME = "meeting";
        static final String KEY_MIDWEEK = "PrivilegeMidweek";
        static final String KEY_WEEKEND = "PrivilegeWeekend";
        static final String KEY_TASKS = "PrivilegeTasks";
        static final String KEY_ATTENDANTS = "PrivilegeAttendants";

        private final SharedPreferences prefs;
        private boolean loadedMidweek, loadedWeekend, loadedTasks, loadedAttendants;

        /** The four stored choices, in the order of the privileges dialog. */
        public boolean first, second, third, fourth;
        public boolean showMidweek, showWeekend, showTasks, showAttendants;

        public boolean midweek, midweekMeeting, midweekAccess, meetingEnabled, firstSection;
        public boolean hasFullRole, hasAssistantRole, isAssistant, isOverseerMeetingSchedule;
        public boolean weekend, weekendMeeting, weekendRoles, publicTalk, publicTalks, enabled;
        public boolean hasChairmanRole, isAssistantMeetingSchedule, secondSection, fullSecondSection;
        public boolean exportEnabled, weekendPartial;
        public boolean tasksEnabled, other, thirdSection;
        public boolean archive, service, fieldService, serviceGroups, groupsEnabled, groupAccess,
                territory, witnessingEnabled, scheduleEnabled;
        public boolean allowEdit, allowSend;

        /** The choices kept with the main screen's settings ("meeting"). */
        public PrivilegeFlags(Context context) {
            this(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), true);
        }

        /**
         * @param defaults value of a choice that was never saved
         */
        public PrivilegeFlags(SharedPreferences prefs, boolean defaults) {
            this.prefs = prefs;
            loadedMidweek = prefs.getBoolean(KEY_MIDWEEK, defaults);
            loadedWeekend = prefs.getBoolean(KEY_WEEKEND, defaults);
            loadedTasks = prefs.getBoolean(KEY_TASKS, defaults);
            loadedAttendants = prefs.getBoolean(KEY_ATTENDANTS, defaults);
            apply(loadedMidweek, loadedWeekend, loadedTasks, loadedAttendants);
        }

        private void apply(boolean midweekOn, boolean weekendOn, boolean tasksOn, boolean attendantsOn) {
            first = showMidweek = midweekOn;
            second = showWeekend = weekendOn;
            third = showTasks = tasksOn;
            fourth = showAttendants = attendantsOn;

            midweek = midweekMeeting = midweekAccess = meetingEnabled = firstSection = midweekOn;
            hasFullRole = hasAssistantRole = isAssistant = isOverseerMeetingSchedule = service = midweekOn;

            weekend = weekendMeeting = weekendRoles = archive = territory = enabled = weekendOn;
            hasChairmanRole = isAssistantMeetingSchedule = secondSection = fullSecondSection = weekendOn;
            exportEnabled = weekendOn;
            // Without the weekend meeting, the midweek side still assigns the weekend chairman
            // and readers.
            weekendPartial = !weekendOn && midweekOn;

            tasksEnabled = other = thirdSection = publicTalk = publicTalks = tasksOn;

            fieldService = serviceGroups = groupsEnabled = groupAccess = attendantsOn;
            witnessingEnabled = scheduleEnabled = attendantsOn;

            allowEdit = allowSend = midweekOn || weekendOn || tasksOn || attendantsOn;
        }

        /** False until the choices were saved once. */
        public boolean isConfigured() {
            return prefs.contains(KEY_MIDWEEK);
        }

        /**
         * Saves the four choices where they were read from. A choice changed under its dialog
         * name (first..fourth) wins over the same choice under its show name.
         */
        public void save(Context context) {
            boolean midweekOn = first != loadedMidweek ? first : showMidweek;
            boolean weekendOn = second != loadedWeekend ? second : showWeekend;
            boolean tasksOn = third != loadedTasks ? third : showTasks;
            boolean attendantsOn = fourth != loadedAttendants ? fourth : showAttendants;
            prefs.edit()
                    .putBoolean(KEY_MIDWEEK, midweekOn)
                    .putBoolean(KEY_WEEKEND, weekendOn)
                    .putBoolean(KEY_TASKS, tasksOn)
                    .putBoolean(KEY_ATTENDANTS, attendantsOn)
                    .apply();
            loadedMidweek = midweekOn;
            loadedWeekend = weekendOn;
            loadedTasks = tasksOn;
            loadedAttendants = attendantsOn;
            apply(midweekOn, weekendOn, tasksOn, attendantsOn);
        }
    }

    /**
     * Ids and display names of several people (or groups), kept as "3,7,9" and "A; B; C". The
     * ids as first loaded are kept to tell whether the list changed.
     */
    public static class AssignmentText {
        static final String IDS_SUFFIX = "Ids";
        static final String NAMES_SUFFIX = "Names";
        static final String ORIGINAL_SUFFIX = "OriginalIds";

        public String ids = "";
        public String names = "";
        public String originalIds = "";

        public AssignmentText() {
        }

        public AssignmentText(String ids, String names) {
            this.ids = ids == null ? "" : ids;
            this.names = names == null ? "" : names;
            this.originalIds = this.ids;
        }

        public AssignmentText(Bundle in, String keyPrefix) {
            ids = valueOf(in.getString(keyPrefix + IDS_SUFFIX));
            names = valueOf(in.getString(keyPrefix + NAMES_SUFFIX));
            originalIds = in.containsKey(keyPrefix + ORIGINAL_SUFFIX)
                    ? valueOf(in.getString(keyPrefix + ORIGINAL_SUFFIX)) : ids;
        }

        private static String valueOf(String s) {
            return s == null ? "" : s;
        }

        public void saveToBundle(Bundle out, String keyPrefix) {
            out.putString(keyPrefix + IDS_SUFFIX, ids);
            out.putString(keyPrefix + NAMES_SUFFIX, names);
            out.putString(keyPrefix + ORIGINAL_SUFFIX, originalIds);
        }

        public void clear() {
            ids = "";
            names = "";
        }

        public boolean hasIds() {
            return ids != null && ids.length() > 0;
        }

        public boolean hasName() {
            return names != null && names.length() > 0;
        }

        public boolean isChanged() {
            return !valueOf(ids).equals(valueOf(originalIds));
        }

        /** Removes the index-th id and the index-th name. */
        public void removeAt(int index) {
            ids = removeItem(ids, ",", index);
            names = removeItem(names, "; ", index);
        }

        private static String removeItem(String list, String separator, int index) {
            if (list == null || list.length() == 0) {
                return "";
            }
            String[] items = list.split(java.util.regex.Pattern.quote(separator), -1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < items.length; i++) {
                if (i == index) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(items[i]);
            }
            return sb.toString();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Database helpers

    /** First row of a query as a Bundle, null when there is none or on error. */
    static Bundle queryRow(Context context, String sql, String... args) {
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.db.rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                return CommonUtils.cursorToBundle(cursor);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /** Rows of a query on an open database (for the settings screens). */
    public static Cursor query(ScheduleDatabase db, String sql, String... args) {
        return db.db.rawQuery(sql, args);
    }

    /** Inserts (id 0) or updates a row of table; returns its id, -1 on failure. */
    public static long saveRow(ScheduleDatabase db, String table, long id, ContentValues values) {
        if (id > 0) {
            return db.db.update(table, values, "_id = ?", new String[]{arg(id)}) > 0 ? id : -1L;
        }
        return db.db.insert(table, null, values);
    }

    /** Long value of the first column of the first row, 0 when there is none or on error. */
    static long queryLong(Context context, String sql, String... args) {
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.db.rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return 0L;
        } catch (Exception e) {
            return 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    private static String arg(long value) {
        return String.valueOf(value);
    }

    private static String arg(CharSequence value) {
        return value == null ? "" : value.toString().trim();
    }

    /** "?,?,?" for the ids of a comma list, and the ids themselves in ids. */
    private static String placeholders(String idsCsv, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        if (idsCsv != null) {
            for (String id : idsCsv.split(",")) {
                String value = id.trim();
                if (value.length() == 0) {
                    continue;
                }
                ids.add(value);
                sb.append(sb.length() == 0 ? "?" : ",?");
            }
        }
        return sb.toString();
    }

    private static final String PERSON_SELECT = "SELECT s.*, "
            + "TRIM(IFNULL(s.FirstName,'') || ' ' || IFNULL(s.LastName,'')) AS FullName, "
            + "g.Name AS GroupDesc FROM students s LEFT JOIN groups g ON g._id = s.idGroup ";

    /** Row of students (with FullName and GroupDesc) or null. */
    public static Bundle loadPerson(long personId, Context context) {
        return queryRow(context, PERSON_SELECT + "WHERE s._id = ?", arg(personId));
    }

    public static Bundle loadData(long personId, Context context) {
        return loadPerson(personId, context);
    }

    public static Bundle getStudentInfo(long studentId, Context context) {
        return loadPerson(studentId, context);
    }

    public static Bundle getPublisher(long publisherId, Context context) {
        return loadPerson(publisherId, context);
    }

    public static Bundle loadGroup(long groupId, Context context) {
        return queryRow(context, "SELECT * FROM groups WHERE _id = ?", arg(groupId));
    }

    public static Bundle getLocationInfo(long locationId, Context context) {
        return queryRow(context, "SELECT l.*, g.Name AS GroupDesc FROM locations l "
                + "LEFT JOIN groups g ON g._id = l.idGroup WHERE l._id = ?", arg(locationId));
    }

    public static Bundle loadAssignment(long assignmentId, Context context) {
        return queryRow(context, "SELECT a.*, "
                + "TRIM(IFNULL(s.FirstName,'') || ' ' || IFNULL(s.LastName,'')) AS StudentName, "
                + "s.Favorite AS StudentFavorite, "
                + "TRIM(IFNULL(h.FirstName,'') || ' ' || IFNULL(h.LastName,'')) AS AssistantName, "
                + "h.Favorite AS AssistantFavorite FROM assignments a "
                + "LEFT JOIN students s ON s._id = a.idStudent "
                + "LEFT JOIN students h ON h._id = a.idAssistant WHERE a._id = ?", arg(assignmentId));
    }

    public static Bundle loadSchedule(long scheduleId, Context context) {
        return queryRow(context, "SELECT p.*, p.Availability AS availability, "
                + "TRIM(IFNULL(s.FirstName,'') || ' ' || IFNULL(s.LastName,'')) AS PublisherName, "
                + "TRIM(IFNULL(s.FirstName,'') || ' ' || IFNULL(s.LastName,'')) AS FullName "
                + "FROM publishers_schedules p LEFT JOIN students s ON s._id = p.idPublisher "
                + "WHERE p._id = ?", arg(scheduleId));
    }

    /** Midweek meeting row, with the names of its people and the week type of its week, or null. */
    public static Bundle loadMeeting(long meetingId, Context context) {
        return queryRow(context, "SELECT m.*, " + ScheduleDatabase.roleNames() + ", "
                + "(SELECT w.WeekType FROM specialweeks w WHERE w.Year = m.Year AND w.Month = m.Month "
                + "AND w.Day = m.Day) AS WeekType FROM meetings m WHERE m._id = ?", arg(meetingId));
    }

    private static final String WEEKEND_SELECT = "SELECT p.*, t.Number AS Number, "
            + "IFNULL(t.Title, p.Title) AS Title, "
            + "IFNULL(TRIM(IFNULL(s.FirstName,'') || ' ' || IFNULL(s.LastName,'')), p.StudentName) AS StudentName, "
            + "s.Favorite AS StudentFavorite, c.Name AS Congregation, "
            + "TRIM(IFNULL(y.FirstName,'') || ' ' || IFNULL(y.LastName,'')) AS SymposiumName, "
            + "TRIM(IFNULL(h.FirstName,'') || ' ' || IFNULL(h.LastName,'')) AS ChairmanName, "
            + "TRIM(IFNULL(r.FirstName,'') || ' ' || IFNULL(r.LastName,'')) AS ReaderName, "
            + "TRIM(IFNULL(q.FirstName,'') || ' ' || IFNULL(q.LastName,'')) AS PrayerName_C "
            + "FROM publictalks_assignments p "
            + "LEFT JOIN publictalks t ON t._id = p.idTalk "
            + "LEFT JOIN students s ON s._id = p.idStudent "
            + "LEFT JOIN congregation c ON c._id = IFNULL(p.idCongregation, s.idCongregation) "
            + "LEFT JOIN students y ON y._id = p.idSymposium "
            + "LEFT JOIN students h ON h._id = p.idChairman "
            + "LEFT JOIN students r ON r._id = p.idReader "
            + "LEFT JOIN students q ON q._id = p.idPrayerC ";

    /** Weekend meeting row (with the names of its people) or null. */
    public static Bundle loadWeekendAssignment(long weekendId, Context context) {
        return queryRow(context, WEEKEND_SELECT + "WHERE p._id = ?", arg(weekendId));
    }

    public static Bundle getWeekendArguments(long weekendId, Context context) {
        return loadWeekendAssignment(weekendId, context);
    }

    public static Bundle getSpecialEventArguments(long specialEventId, Context context) {
        return queryRow(context, "SELECT * FROM specialweeks WHERE _id = ?", arg(specialEventId));
    }

    /** Special week row of the week holding date (WeekType, Year, Month, Day), or null. */
    public static Bundle findWeekTypeBundle(CalendarDate date, Context context) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        CalendarDate monday = date.copy();
        monday.moveToWeekStart();
        CalendarDate sunday = monday.copy();
        sunday.addDays(6);
        return queryRow(context, "SELECT * FROM specialweeks WHERE (Year * 10000 + Month * 100 + Day) "
                + "BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER) ORDER BY Year, Month, Day", arg(dayValue(monday)), arg(dayValue(sunday)));
    }

    static int dayValue(CalendarDate date) {
        return date.year * 10000 + date.month * 100 + date.day;
    }

    public static Bundle getMeetingData(CalendarDate date, Context context) {
        return findWeekTypeBundle(date, context);
    }

    /** True when another midweek meeting (not recordId) is stored in the week of date. */
    public static boolean hasDateConflict(CalendarDate date, long recordId, Context context) {
        if (date == null || date.isEmpty()) {
            return false;
        }
        CalendarDate monday = date.copy();
        monday.moveToWeekStart();
        CalendarDate sunday = monday.copy();
        sunday.addDays(6);
        return queryLong(context, "SELECT COUNT(*) FROM meetings WHERE _id <> ? AND "
                + "(Year * 10000 + Month * 100 + Day) BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)", arg(recordId),
                arg(dayValue(monday)), arg(dayValue(sunday))) > 0;
    }

    /** Id of the person named name who has the privilege column set, 0 if none. */
    public static long findPersonId(Context context, CharSequence name, String privilegeColumn) {
        String where = isColumnName(privilegeColumn) ? " AND " + privilegeColumn + " = 1" : "";
        return queryLong(context, "SELECT _id FROM students WHERE "
                + "TRIM(IFNULL(FirstName,'') || ' ' || IFNULL(LastName,'')) = ?" + where
                + " ORDER BY Disabled, _id", arg(name));
    }

    public static long findStudentId(Context context, CharSequence name, String privilegeColumn) {
        return findPersonId(context, name, privilegeColumn);
    }

    /** Id of the person named fullName, 0 if none. */
    public static long findIdByName(Context context, CharSequence fullName) {
        return findPersonId(context, fullName, null);
    }

    /** Id of the publisher named name who takes part in the task, 0 if none. */
    public static long findPublisherId(Context context, CharSequence name, long taskId) {
        return queryLong(context, "SELECT s._id FROM students s JOIN participants_tasks p "
                + "ON p.idParticipant = s._id AND p.idTask = ? WHERE "
                + "TRIM(IFNULL(s.FirstName,'') || ' ' || IFNULL(s.LastName,'')) = ?", arg(taskId), arg(name));
    }

    public static long findServiceGroupId(Context context, CharSequence name) {
        return queryLong(context, "SELECT _id FROM groups WHERE Name = ?", arg(name));
    }

    /** Congregation of a speaker, 0 for a local publisher. */
    public static long getCongregationId(long speakerId, Context context) {
        return queryLong(context, "SELECT idCongregation FROM students WHERE _id = ?", arg(speakerId));
    }

    private static boolean isColumnName(String column) {
        return column != null && column.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    /** Ids and "; "-joined names of the people in idsCsv, in that order. */
    public static AssignmentText loadPublishers(Context context, String idsCsv) {
        List<String> ids = new ArrayList<>();
        String marks = placeholders(idsCsv, ids);
        AssignmentText text = new AssignmentText();
        if (ids.isEmpty()) {
            return text;
        }
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.db.rawQuery("SELECT _id, TRIM(IFNULL(FirstName,'') || ' ' || IFNULL(LastName,'')) "
                    + "FROM students WHERE _id IN (" + marks + ")", ids.toArray(new String[0]));
            java.util.Map<String, String> names = new java.util.HashMap<>();
            while (cursor != null && cursor.moveToNext()) {
                names.put(String.valueOf(cursor.getLong(0)), cursor.getString(1));
            }
            StringBuilder idText = new StringBuilder(), nameText = new StringBuilder();
            for (String id : ids) {
                String name = names.get(id);
                if (name == null) {
                    continue;
                }
                if (idText.length() > 0) {
                    idText.append(",");
                    nameText.append("; ");
                }
                idText.append(id);
                nameText.append(name);
            }
            text.ids = idText.toString();
            text.names = nameText.toString();
        } catch (Exception e) {
            text.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return text;
    }

    /** Another weekend meeting row (not excludeId) in the weekend of date, or null. */
    public static Bundle findWeekendAssignment(CalendarDate date, long excludeId, Context context) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        CalendarDate monday = date.copy();
        monday.moveToWeekStart();
        CalendarDate sunday = monday.copy();
        sunday.addDays(6);
        return queryRow(context, WEEKEND_SELECT + "WHERE p._id <> ? AND (p.Year * 10000 + p.Month * 100 + p.Day) "
                + "BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)", arg(excludeId), arg(dayValue(monday)), arg(dayValue(sunday)));
    }

    public static Bundle getCongregation(long congregationId, Context context) {
        return queryRow(context, "SELECT * FROM congregation WHERE _id = ?", arg(congregationId));
    }

    public static Bundle getPublicTalk(long talkId, Context context) {
        return queryRow(context, "SELECT * FROM publictalks WHERE _id = ?", arg(talkId));
    }

    /** Speaker's row with the name of his congregation. */
    public static Bundle getSpeaker(long speakerId, Context context) {
        return queryRow(context, "SELECT s.*, TRIM(IFNULL(s.FirstName,'') || ' ' || IFNULL(s.LastName,'')) AS FullName, "
                + "c.Name AS Congregation FROM students s LEFT JOIN congregation c ON c._id = s.idCongregation "
                + "WHERE s._id = ?", arg(speakerId));
    }

    /** Latest invitation of the speaker, 0 if none. */
    public static long getWeekendEventId(long speakerId, Context context) {
        return queryLong(context, "SELECT _id FROM invitations WHERE idStudent = ? ORDER BY _id DESC", arg(speakerId));
    }

    /** Inserts the congregation of the edit view; returns its id, -1 on failure (db is open). */
    public static long insertCongregation(String name, View dialogView, MeetingDatabase db) {
        return saveRow(db, "congregation", 0L,
                com.service.meetingschedule.preferences.GeneralPreference.getCongregationValues(name, dialogView));
    }

    /** 1 when date falls in a week without meeting, else 0. */
    public static int getDayStatus(CalendarDate date, Context context) {
        Bundle week = findWeekTypeBundle(date, context);
        return week != null && ScheduleDatabase.isNoMeetingWeek(week.getInt("WeekType")) ? 1 : 0;
    }

    /** Inserts a service group and returns its id, -1 on failure; db is open. */
    public static long createGroup(String name, ScheduleDatabase db) {
        if (name == null || name.trim().length() == 0) {
            return -1L;
        }
        return db.insertGroup(name.trim());
    }

    /**
     * Saves the favourite mark the person's editor toggled (its public "favorite" field), when
     * the editor closes. The editor is read by name, as it is not built with this class yet.
     */
    public static void closeStudent(Activity activity, long studentId) {
        if (studentId <= 0) {
            return;
        }
        boolean favorite;
        try {
            favorite = activity.getClass().getField("favorite").getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            return;
        }
        ScheduleDatabase db = new ScheduleDatabase(activity, false);
        try {
            db.open();
            db.setStudentFavorite(studentId, favorite ? 1 : 0);
        } finally {
            db.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Context menus

    /** Row of the list item under a context menu as a Bundle, or null. */
    public static Bundle getContextMenuBundle(ContextMenu.ContextMenuInfo info, Context context) {
        if (!(info instanceof AdapterView.AdapterContextMenuInfo)) {
            return null;
        }
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
        View target = menuInfo.targetView;
        if (target != null && target.getTag() instanceof Bundle) {
            return (Bundle) target.getTag();
        }
        if (target != null && target.getParent() instanceof AdapterView) {
            Object item = ((AdapterView<?>) target.getParent()).getItemAtPosition(menuInfo.position);
            if (item instanceof Cursor) {
                return CommonUtils.cursorToBundle((Cursor) item);
            }
            if (item instanceof Bundle) {
                return (Bundle) item;
            }
        }
        return null;
    }

    public static Bundle getStudent(ContextMenu.ContextMenuInfo info, Activity activity) {
        return getContextMenuBundle(info, activity);
    }

    public static Bundle getAbsence(ContextMenu.ContextMenuInfo info, Activity activity) {
        return getContextMenuBundle(info, activity);
    }

    public static Bundle getItemBundle(ContextMenu.ContextMenuInfo info, Context context) {
        return getContextMenuBundle(info, context);
    }

    public static Bundle getMenuInfoBundle(ContextMenu.ContextMenuInfo info, Context context) {
        return getContextMenuBundle(info, context);
    }

    public static Bundle scheduleFromMenuInfo(ContextMenu.ContextMenuInfo info, Context context) {
        return getContextMenuBundle(info, context);
    }

    /**
     * One menu item per person of the comma list: group = Favorite, item id = -id, title =
     * FullName, so the item opens that person.
     */
    public static void addAttendantItems(Activity activity, ContextMenu menu, String idsCsv) {
        List<String> ids = new ArrayList<>();
        String marks = placeholders(idsCsv, ids);
        if (ids.isEmpty()) {
            return;
        }
        ScheduleDatabase db = new ScheduleDatabase(activity, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.db.rawQuery("SELECT _id, Favorite, TRIM(IFNULL(FirstName,'') || ' ' || IFNULL(LastName,'')) "
                    + "FROM students WHERE _id IN (" + marks + ")", ids.toArray(new String[0]));
            while (cursor != null && cursor.moveToNext()) {
                int itemId = (int) -cursor.getLong(0);
                if (menu.findItem(itemId) == null) {
                    menu.add(cursor.getInt(1), itemId, 0, cursor.getString(2));
                }
            }
        } catch (Exception e) {
            // no items
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /** Data of a talk menu entry (item id = -talk id): the talk's row, its "Title" at least. */
    public static Bundle getMenuInfo(long itemId, Context context) {
        Bundle talk = getPublicTalk(Math.abs(itemId), context);
        Bundle bundle = talk != null ? talk : new Bundle();
        if (bundle.getString("Title") == null) {
            bundle.putString("Title", "");
        }
        return bundle;
    }

    // ---------------------------------------------------------------------------------------
    // Launchers

    static Intent intentFor(Context context, String activityName) {
        return new Intent().setClassName(context, PACKAGE + activityName);
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent withExtras(Intent intent, Bundle extras) {
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /** Person editor for an existing person. */
    public static void editStudent(Activity activity, long id, String fullName, int favorite, int requestCode) {
        Bundle person = loadPerson(id, activity);
        Intent intent = withExtras(intentFor(activity, "StudentDetailSaveActivity"), person);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", favorite);
        start(activity, intent, requestCode);
    }

    public static void editPerson(Activity activity, Bundle person, int requestCode) {
        start(activity, withExtras(intentFor(activity, "StudentDetailSaveActivity"), person), requestCode);
    }

    /** Person editor for a new person, with the privilege column fieldKey already checked. */
    public static void addStudent(Activity activity, int tabIndex, String fieldKey, int requestCode) {
        Intent intent = intentFor(activity, "StudentDetailSaveActivity");
        intent.putExtra("IdTab", tabIndex);
        if (isColumnName(fieldKey)) {
            intent.putExtra(fieldKey, 1);
        }
        start(activity, intent, requestCode);
    }

    public static void startNewStudent(Activity activity, int requestCode, String privilegeColumn, int tab) {
        addStudent(activity, tab, privilegeColumn, requestCode);
    }

    /**
     * Long click on a person field: a new person with the privilege when the field is empty,
     * else that person's editor.
     */
    public static void openSearch(Activity activity, long rowId, int kind, String column, int requestCode) {
        if (rowId == 0L) {
            addStudent(activity, kind, column, requestCode);
        } else {
            Bundle person = loadPerson(rowId, activity);
            if (person != null) {
                editStudent(activity, rowId, person.getString("FullName"), person.getInt("Favorite"), requestCode);
            }
        }
    }

    /** A new person (no privilege preset). */
    public static void openSearch(Activity activity, int requestCode) {
        addStudent(activity, 0, null, requestCode);
    }

    /** Detail screen of a person. */
    public static void openPublisher(Activity activity, long id, String fullName, int favorite, int requestCode) {
        Intent intent = withExtras(intentFor(activity, "StudentDetailActivity"), loadPerson(id, activity));
        intent.putExtra("_id", id);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", favorite);
        start(activity, intent, requestCode);
    }

    /** Detail screen of a person, opened on the tab mode, for the task taskId. */
    public static void openPublisher(Activity activity, long id, int mode, String name, long taskId, int requestCode) {
        Intent intent = withExtras(intentFor(activity, "StudentDetailActivity"), loadPerson(id, activity));
        intent.putExtra("_id", id);
        if (name != null) {
            intent.putExtra("FullName", name);
        }
        intent.putExtra("IdTab", mode);
        intent.putExtra("idTask", taskId);
        start(activity, intent, requestCode);
    }

    public static void showPerson(Activity activity, long id, CharSequence title, int mode, int requestCode) {
        openPublisher(activity, id, mode, title == null ? null : title.toString(), 0L, requestCode);
    }

    /** Person list of a service group. */
    public static void showGroup(Activity activity, long id, CharSequence title, int mode, int requestCode) {
        Intent intent = intentFor(activity, "StudentListActivity");
        intent.putExtra("IdParent", id);
        intent.putExtra("IdTab", mode);
        if (title != null) {
            intent.putExtra("Title", title.toString());
        }
        start(activity, intent, requestCode);
    }

    /** The group's person list with the group's row as extras. */
    public static void editGroup(Activity activity, Bundle group, int requestCode) {
        Intent intent = withExtras(intentFor(activity, "StudentListActivity"), group);
        if (group != null) {
            intent.putExtra("IdParent", group.getLong("_id"));
            intent.putExtra("Title", group.getString("Name"));
        }
        intent.putExtra("IdTab", 1);
        start(activity, intent, requestCode);
    }

    /** A speaker picked in a menu (first-level entries, group = Favorite): the speaker's detail. */
    public static void openPrimaryItem(Activity activity, long id, String title, int groupId, int requestCode) {
        openSpeaker(activity, id, title, groupId, requestCode);
    }

    /** A person picked in a menu: the person's detail screen. */
    public static void openSecondaryItem(Activity activity, long id, String title, int groupId, int requestCode) {
        openPublisher(activity, id, title, groupId, requestCode);
    }

    public static void openContextAction(Activity activity, long itemId, String title, int groupId, int requestCode) {
        openSecondaryItem(activity, itemId, title, groupId, requestCode);
    }

    /** A talk picked in a menu (group = -number): the talk's editor. */
    public static void openGroupItem(Activity activity, long id, int type, String title, int requestCode) {
        editPublicTalk(activity, id, type, title, requestCode);
    }

    public static void openPicker(Activity activity, Bundle data, int requestCode) {
        Intent intent = intentFor(activity, "StudentListActivity");
        intent.putExtra("ForSelection", true);
        if (data != null) {
            intent.putExtra("IdItem", data.getInt("Option"));
            intent.putExtra("Assistant", data);
        }
        start(activity, intent, requestCode);
    }

    public static void startStudentSelection(Activity activity, Bundle args, int requestCode) {
        openPicker(activity, args, requestCode);
    }

    public static void selectPerson(Activity activity, Bundle pickerArgs, int requestCode) {
        openPicker(activity, pickerArgs, requestCode);
    }

    public static void editAssignment(Activity activity, Bundle assignment, int requestCode) {
        start(activity, withExtras(intentFor(activity, "AssignmentDetailSave"), assignment), requestCode);
    }

    public static void openAssignmentEditor(Activity activity, Bundle args, int requestCode) {
        editAssignment(activity, args, requestCode);
    }

    public static void newAssignment(Activity activity, long studentId, String fullName, int requestCode) {
        Intent intent = intentFor(activity, "AssignmentDetailSave");
        intent.putExtra("idStudent", studentId);
        intent.putExtra("StudentName", fullName);
        start(activity, intent, requestCode);
    }

    /** Student's assignments: a new assignment for the student of the bundle. */
    public static void scheduleAssignments(Activity activity, Bundle student, int requestCode) {
        if (student != null) {
            newAssignment(activity, student.getLong("_id"), student.getString("FullName"), requestCode);
        }
    }

    public static void startAssignment(Activity activity, long studentId, String name, int requestCode, Intent intent) {
        intent.putExtra("idStudent", studentId);
        intent.putExtra("StudentName", name);
        start(activity, intent, requestCode);
    }

    /** Availability schedule editor for a stored row (also used for absences). */
    public static void editSchedule(Activity activity, Bundle schedule, int requestCode) {
        start(activity, withExtras(intentFor(activity, "PublisherScheduleDetailSave"), schedule), requestCode);
    }

    public static void newSchedule(Activity activity, long studentId, String fullName, int requestCode) {
        Intent intent = intentFor(activity, "PublisherScheduleDetailSave");
        intent.putExtra("idPublisher", studentId);
        intent.putExtra("PublisherName", fullName);
        start(activity, intent, requestCode);
    }

    /** Request code of the availability editor started from a person's editor. */
    static final int REQUEST_SCHEDULE = 530;

    public static void editSchedule(Activity activity, long studentId, String fullName, boolean isNew) {
        newSchedule(activity, studentId, fullName, REQUEST_SCHEDULE);
    }

    /**
     * The availability editor saved the schedule data's "_id": it is tied to the student when it
     * has no publisher yet, and with refresh the person's editor reports a change (its public
     * "actionBarRefresh" field) so the list behind it reloads.
     */
    public static void saveSchedule(Activity activity, long studentId, Intent data, boolean refresh) {
        long scheduleId = data == null ? 0L : data.getLongExtra("_id", 0L);
        if (scheduleId > 0 && studentId > 0) {
            ScheduleDatabase db = new ScheduleDatabase(activity, false);
            try {
                db.open();
                ContentValues values = new ContentValues();
                values.put("idPublisher", studentId);
                db.db.update("publishers_schedules", values, "_id = ? AND IFNULL(idPublisher, 0) <= 0",
                        new String[]{arg(scheduleId)});
            } finally {
                db.close();
            }
        }
        if (refresh) {
            try {
                activity.getClass().getField("actionBarRefresh").setBoolean(activity, true);
            } catch (ReflectiveOperationException e) {
                // not a person editor: nothing to report
            }
        }
    }

    /** The availability editor as the editor of an absence ("Absence"): it writes absences. */
    public static void addAbsence(Activity activity, int requestCode) {
        start(activity, intentFor(activity, "PublisherScheduleDetailSave").putExtra("Absence", true), requestCode);
    }

    public static void openAbsence(Activity activity, Bundle absence, int requestCode) {
        start(activity, withExtras(intentFor(activity, "PublisherScheduleDetailSave"), absence).putExtra("Absence", true), requestCode);
    }

    public static void launchEditor(Activity activity, Bundle specialEvent, int requestCode) {
        start(activity, withExtras(intentFor(activity, "SpecialEventsDetailSave"), specialEvent), requestCode);
    }

    public static void openSpecialEventEditor(Activity activity, Bundle args, int requestCode) {
        launchEditor(activity, args, requestCode);
    }

    /** New special event; the list's date-list mode travels as "Option". */
    public static void openSpecialOption(Activity activity, boolean noAssignmentsMode, int requestCode) {
        Intent intent = intentFor(activity, "SpecialEventsDetailSave");
        intent.putExtra("Option", noAssignmentsMode ? -11 : 0);
        start(activity, intent, requestCode);
    }

    public static void openMeetingEditor(Activity activity, Bundle args, int requestCode) {
        start(activity, withExtras(intentFor(activity, "MidweekAssignmentDetailSave"), args), requestCode);
    }

    public static void openNew(Activity activity, int requestCode) {
        start(activity, intentFor(activity, "MidweekAssignmentDetailSave"), requestCode);
    }

    public static void openWeekendEditor(Activity activity, Bundle args, int requestCode) {
        start(activity, withExtras(intentFor(activity, "WeekendAssignmentDetailSave"), args), requestCode);
    }

    public static void openWeekendSchedule(Activity activity, Bundle args, int requestCode) {
        openWeekendEditor(activity, args, requestCode);
    }

    public static void startAssignmentDetail(Activity activity, Bundle params, int requestCode) {
        openWeekendEditor(activity, params, requestCode);
    }

    /** The meeting editor on a midweek meeting row (or a new meeting on its date). */
    public static void startMeetingActivity(Activity activity, Bundle meeting, int requestCode) {
        openMeetingEditor(activity, meeting, requestCode);
    }

    /** Export settings screen. */
    public static void startExport(Activity activity, int requestCode) {
        Intent intent = intentFor(activity, "preferences.SettingsActivity");
        intent.putExtra("Screen", "export");
        start(activity, intent, requestCode);
    }

    /** Document picker for a file to import. */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        start(activity, intent, requestCode);
    }

    public static void startEditLocation(Activity activity, long locationId, String name, int requestCode) {
        Intent intent = withExtras(intentFor(activity, "LocationDetailActivity"), getLocationInfo(locationId, activity));
        intent.putExtra("_id", locationId);
        intent.putExtra("Name", name);
        start(activity, intent, requestCode);
    }

    public static void startNewLocation(Activity activity, long groupId, int requestCode) {
        Intent intent = intentFor(activity, "LocationDetailActivity");
        intent.putExtra("idGroup", groupId);
        start(activity, intent, requestCode);
    }

    public static void openSpeaker(Activity activity, long id, String fullName, int favorite, int requestCode) {
        Intent intent = withExtras(intentFor(activity, "SpeakerDetailActivity"), loadPerson(id, activity));
        intent.putExtra("_id", id);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", favorite);
        start(activity, intent, requestCode);
    }

    /**
     * New speaker, with the speaker list's current option (idOption, Congregation) as extras: an
     * option below talkIdFactor is his congregation, above it a talk he gives.
     */
    public static void addSpeaker(Activity activity, Object listMode, Bundle optionData, int requestCode) {
        Intent intent = withExtras(intentFor(activity, "SpeakerDetailSave"), optionData);
        long option = optionData == null ? 0L : optionData.getLong("idOption");
        if (option >= talkIdFactor) {
            intent.putExtra("idTalk", option / talkIdFactor);
        } else if (option > 0) {
            intent.putExtra("idCongregation", option);
        }
        start(activity, intent, requestCode);
    }

    /**
     * Long click on a speaker field: the speaker's editor, or a new speaker when the field is
     * empty; the symposium mode presets the symposium mark.
     */
    public static void editSpeaker(Activity activity, long id, Object listMode, int requestCode) {
        Intent intent = intentFor(activity, "SpeakerDetailSave");
        if (id != 0L) {
            withExtras(intent, getSpeaker(id, activity));
            intent.putExtra("_id", id);
        } else if (listMode instanceof Enum && "symposium".equals(((Enum<?>) listMode).name())) {
            intent.putExtra("Symposium", 1);
        }
        start(activity, intent, requestCode);
    }

    /** Talk editor for a new talk titled as typed (id 0), or for talk id. */
    public static void addPublicTalk(Activity activity, String title, long id, int requestCode) {
        Intent intent = intentFor(activity, "PublicTalkDetailActivity");
        intent.putExtra("Title", title);
        if (id != 0L) {
            intent.putExtra("_id", id);
        }
        start(activity, intent, requestCode);
    }

    public static void editPublicTalk(Activity activity, long talkId, int number, String title, int requestCode) {
        Intent intent = intentFor(activity, "PublicTalkDetailActivity");
        intent.putExtra("_id", talkId);
        intent.putExtra("Number", number);
        intent.putExtra("Title", title);
        start(activity, intent, requestCode);
    }

    /** Arrangement editor for a new arrangement of the group. */
    public static void launchGroupPicker(Activity activity, long groupId, int requestCode) {
        Intent intent = intentFor(activity, "ServiceAssignmentDetailSave");
        intent.putExtra("idGroup", groupId);
        start(activity, intent, requestCode);
    }

    public static void launchArrangementEditor(Activity activity, Bundle arrangement, int requestCode) {
        start(activity, withExtras(intentFor(activity, "ServiceAssignmentDetailSave"), arrangement), requestCode);
    }

    public static void createLocation(Activity activity, long parentGroup, int requestCode) {
        startNewLocation(activity, parentGroup, requestCode);
    }

    public static void editLocation(Activity activity, Bundle location, int requestCode) {
        start(activity, withExtras(intentFor(activity, "LocationDetailActivity"), location), requestCode);
    }

    /**
     * Result of a multi-selection started for a group (1016: people into the service group
     * IdParent) or a congregation (1025: speakers into congregation IdParent).
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String ids = data.getStringExtra("ListIds");
        long parent = data.getLongExtra("IdParent", 0L);
        if (ids == null || ids.length() == 0 || parent == 0L) {
            return;
        }
        String column = requestCode == 1025 ? "idCongregation" : "idGroup";
        ScheduleDatabase db = new ScheduleDatabase(activity, false);
        try {
            db.open();
            db.setFlag(column, (int) parent, ids);
        } catch (Exception e) {
            // nothing stored
        } finally {
            db.close();
        }
    }

    public static void onGroupsResult(int requestCode, int resultCode, Intent data, Activity activity) {
        handleActivityResult(requestCode, resultCode, data, activity);
    }

    /** Frequency choice position (0 = 0% .. 8 = 200%) stored for the person in itemData. */
    public static void handleDataItem(Object target, Bundle itemData, int position) {
        Context context = target instanceof Context ? (Context) target : null;
        if (context == null || itemData == null) {
            return;
        }
        updatePerson(context, itemData.getLong("_id"), "Frequency", position * 25);
        itemData.putInt("Frequency", position * 25);
    }

    /** Status choice stored for the person shown by target (a person detail screen). */
    public static void handleStatusItem(Object target, int currentStatus, int position) {
        if (!(target instanceof Activity) || currentStatus == position) {
            return;
        }
        Activity activity = (Activity) target;
        Bundle extras = activity.getIntent() == null ? null : activity.getIntent().getExtras();
        if (extras != null && extras.containsKey("_id")) {
            updatePerson(activity, extras.getLong("_id"), "Status", position);
        }
    }

    private static void updatePerson(Context context, long personId, String column, int value) {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        try {
            db.open();
            db.setFlag(column, value, String.valueOf(personId));
        } catch (Exception e) {
            // nothing stored
        } finally {
            db.close();
        }
    }

    /** PendingIntent request codes, unique while the app runs. */
    public static synchronized int nextRequestCode() {
        return ++requestCounter;
    }

    // ---------------------------------------------------------------------------------------
    // Text

    /** Frequency (0..200, 100 = normal) as "50%". */
    public static String formatPercent(int frequency) {
        return String.valueOf(frequency).concat("%");
    }

    /** "HH:MM - HH:MM" appended to sb. */
    public static StringBuilder appendHourRange(Context context, StringBuilder sb, String hourStart, String hourEnd,
                                                boolean use12h) {
        boolean hasStart = hourStart != null && hourStart.length() > 0;
        boolean hasEnd = hourEnd != null && hourEnd.length() > 0;
        if (hasStart) {
            sb.append(formatHour(context, hourStart, use12h));
        }
        if (hasEnd) {
            if (hasStart) {
                sb.append(" - ");
            }
            sb.append(formatHour(context, hourEnd, use12h));
        }
        return sb;
    }

    /** "HH:MM" (24 hours) as text, in 12 hours with am/pm when use12h. */
    static String formatHour(Context context, String hour, boolean use12h) {
        if (!use12h) {
            return hour;
        }
        String[] parts = hour.split(":");
        try {
            int h = Integer.parseInt(parts[0].trim());
            String minutes = parts.length > 1 ? parts[1].trim() : "00";
            String suffix = h < 12 ? "am" : "pm";
            int h12 = h % 12 == 0 ? 12 : h % 12;
            return h12 + ":" + minutes + " " + suffix;
        } catch (NumberFormatException e) {
            return hour;
        }
    }

    /** Part title with its length: "title (N min.)"; no length gives the title alone. */
    public static String formatWithTime(Context context, String title, int minutes) {
        if (minutes <= 0) {
            return title;
        }
        return title + " (" + minutes + " min.)";
    }

    /** Date of the Year/Month/Day columns with this prefix suffix, after its label; "" when unset. */
    public static String formatGroup(Context context, int labelRes, Cursor cursor, String prefix) {
        int year = cursor.getColumnIndex("Year" + prefix);
        int month = cursor.getColumnIndex("Month" + prefix);
        int day = cursor.getColumnIndex("Day" + prefix);
        if (year < 0 || month < 0 || day < 0 || cursor.isNull(year) || cursor.getInt(year) == 0) {
            return "";
        }
        CalendarDate date = new CalendarDate(cursor.getInt(year), cursor.isNull(month) ? 0 : cursor.getInt(month),
                cursor.isNull(day) ? 0 : cursor.getInt(day));
        String text = date.toDisplayName(context);
        return labelRes == 0 ? text : context.getString(labelRes) + " " + text;
    }

    // ---------------------------------------------------------------------------------------
    // Export names and settings

    /** Name of the S-89 workbook of a week and hall: "S89_<monday>_<hall>". */
    public static String buildSheetName(CalendarDate monday, int hall) {
        return "S89_" + monday.toFileString() + "_" + hall;
    }

    /** Name of the merged S-89 PDF of a week and hall; a selection adds its size. */
    public static String buildPdfName(CalendarDate monday, int hall, String idsCsv) {
        String name = buildSheetName(monday, hall);
        if (idsCsv != null && idsCsv.length() > 0) {
            name += "_" + idsCsv.split(",").length;
        }
        return name;
    }

    /** Name of one student's S-89 slip: "S89_<date>_<student>". */
    public static String buildFileTitle(long studentId, CalendarDate date) {
        return "S89_" + date.toFileString() + "_" + studentId;
    }

    /** Name of the import file of a person list: "students_<entity>_<menu>". */
    public static String exportFileName(MeetingListFragment.ListMode listMode, long entityId, int idMenu) {
        String mode = listMode == null ? "students" : listMode.toString().toLowerCase();
        return mode + "_" + entityId + "_" + idMenu;
    }

    /** Workbook template of a person-list export. */
    public static int getExportTemplate(MeetingListFragment.ListMode listMode, long listFilter, int idMenu,
                                        int templateType) {
        if (templateType != 0) {
            return templateType;
        }
        if (idMenu == -2000 || listMode == MeetingListFragment.ListMode.Students) {
            return TEMPLATE_FAMILY;
        } else if (listMode == MeetingListFragment.ListMode.Brothers) {
            return TEMPLATE_BROTHERS;
        } else if (listMode == MeetingListFragment.ListMode.Publishers) {
            return TEMPLATE_PUBLISHERS;
        }
        return TEMPLATE_SPEAKERS;
    }

    /** Template of the absences export: one publisher's or a list's. */
    public static int getExportId(long publisherId, long classId, int itemId) {
        return publisherId != 0L ? TEMPLATE_PUBLISHER_ABSENCES : TEMPLATE_ABSENCES;
    }

    /** Name of the absences import file. */
    public static String getImportId(long classId, int itemId) {
        return "absences_" + classId + "_" + itemId;
    }

    public static int getWeekExportId(int groupId, CalendarDate date) {
        return TEMPLATE_WEEKS;
    }

    private static String monthText(CalendarDate date) {
        if (date == null) {
            return "";
        }
        return String.format(java.util.Locale.US, "%04d%02d", date.year, date.month + 1);
    }

    public static String getSheetTitle(CalendarDate date, int option) {
        return "SCHEDULE_" + monthText(date) + "_" + option;
    }

    public static String getImportTitle(CalendarDate date, int option) {
        return "IMPORT_SCHEDULE_WEEKEND_MS_" + monthText(date);
    }

    public static String getExportSettings(CalendarDate date, int option) {
        return getSheetTitle(date, option);
    }

    public static String getInvitationSettings(CalendarDate date, int option) {
        return "INVITATIONS_" + monthText(date) + "_" + option;
    }

    /** File-name part of a period export: "2024-01_2024-02". */
    public static String getPeriodName(CalendarDate from, CalendarDate to) {
        return periodText(from) + "_" + periodText(to);
    }

    private static String periodText(CalendarDate date) {
        if (date == null) {
            return "";
        }
        return String.format(java.util.Locale.US, "%04d-%02d", date.year, date.month + 1);
    }

    /**
     * Settings of an exported sheet: the congregation name for its header, from the local
     * congregation settings.
     */
    public static Bundle getDefaultSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle settings = new Bundle();
        settings.putString("Congregation", prefs.getString("prefLocalCongregationName", ""));
        return settings;
    }

    public static Bundle getExportSettings(Activity activity) {
        return getDefaultSettings(activity);
    }

    public static Bundle getExportOptions(Activity activity) {
        return getDefaultSettings(activity);
    }

    public static Bundle getExportTitle(Activity activity) {
        return getDefaultSettings(activity);
    }

    /** Settings of the publishers-by-group export: the defaults plus the user's parts. */
    public static Bundle privilegeFlagsOf(Activity activity) {
        Bundle settings = getDefaultSettings(activity);
        PrivilegeFlags flags = new PrivilegeFlags(activity);
        settings.putBoolean("Midweek", flags.showMidweek);
        settings.putBoolean("Weekend", flags.showWeekend);
        settings.putBoolean("Tasks", flags.showTasks);
        settings.putBoolean("Attendants", flags.showAttendants);
        return settings;
    }

    /** Key of the speakers page of a schedule export: the local congregation. */
    public static String getGroupKey(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("prefLocalCongregationName", "");
    }
}
