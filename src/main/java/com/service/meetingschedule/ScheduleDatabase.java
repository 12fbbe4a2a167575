package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextDate;

import java.util.List;

/** The app's database: every query and write of the screens, over the tables of ScheduleOpenHelper. */
public class ScheduleDatabase {
    public static final String BIRTH_COLUMN = "YearBirth";
    public static final String BAPT_COLUMN = "YearBapt";
    public static final String FAMILY_HEAD_COLUMN = BIRTH_COLUMN;
    public static final String FAMILY_LINKS_COLUMN = BAPT_COLUMN;
    public static final String LAST_COLUMN = "YearLast";
    public static final String PREV_COLUMN = "YearPrev";
    public static final String NEXT_COLUMN = "YearNext";
    public static final String COLUMN_LAST = LAST_COLUMN;
    public static final String DATE_COLUMN = "YearIni";
    public static final String TIME_COLUMN = "Time";
    public static final String COLUMN_YEAR = "Year";
    public static final String COLUMN_MONTH = "Month";
    public static final String COLUMN_DAY = "Day";
    public static final String PRIOR_YEAR = "YearPrior";
    public static final String PRIOR_MONTH = "MonthPrior";
    public static final String PRIOR_DAY = "DayPrior";

    /** One row of MeetingCursor: a week of the main schedule with its special event. */
    public static class MeetingItem {
        /** A date as MeetingCursor reads it (Month 0-based, Year 0 = none). */
        public static class WeekDate {
            public int Year, Month, Day;

            public WeekDate(CalendarDate date) {
                if (date != null) {
                    Year = date.year;
                    Month = date.month;
                    this.Day = date.day;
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

    public static boolean isNoMeetingWeek(int weekType) {
        // SKELETON
        return false;
    }

    public static boolean isSpecialEventWeek(int weekType) {
        // SKELETON
        return false;
    }

    public static boolean isWeekTypeActive(int weekType, CalendarDate date) {
        // SKELETON
        return false;
    }

    public static int getMeetingType(CalendarDate date) {
        // SKELETON
        return 0;
    }

    public static String buildQuery(String table, String column, boolean ascending) {
        // SKELETON
        return null;
    }

    public ContentValues createStudentValues(String firstName, String lastName, String contactUri, String thumbnailUri, boolean male, Integer disabled, int bibleReading, int assistant, int initialCall, int returnVisits, int bibleStudy, int explaining, int talk, int frequency, int prayers, int chairmanLAMM, int treasures, int gems, int discussion, int counselor, int living, int congregationBS, int readerBS, int chairman, int readerW, int prayersFreq, int chairmanLAMMFreq, int treasuresFreq, int gemsFreq, int discussionFreq, int counselorFreq, int livingFreq, int congregationBSFreq, int readerBSFreq, int chairmanFreq, int readerWFreq, int status, CalendarDate birth, CalendarDate baptism, int pioneer, long idGroup, int fieldServiceMeeting, int fieldServiceMeetingFreq, int publicWitnessing, int publicWitnessingFreq, int publicMetropolitan, int transport, int favorite, String phone, String email, String notes) {
        // SKELETON
        return null;
    }

    public long insertStudent(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateStudent(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean deleteStudent(long id) {
        // SKELETON
        return false;
    }

    public boolean removeStudent(long id) {
        // SKELETON
        return false;
    }

    public boolean canDeleteStudent(long id) {
        // SKELETON
        return false;
    }

    public boolean copyAssignments(long fromStudentId, long toStudentId, boolean move) {
        // SKELETON
        return false;
    }

    public boolean setStudentFavorite(long id, int favorite) {
        // SKELETON
        return false;
    }

    public boolean setFlag(String column, int value, String idsCsv) {
        // SKELETON
        return false;
    }

    public boolean addTask(int taskId, String idsCsv) {
        // SKELETON
        return false;
    }

    public Cursor getStudentById(long id) {
        // SKELETON
        return null;
    }

    public Cursor getStudentsByIds(String idsCsv) {
        // SKELETON
        return null;
    }

    public Cursor getStudentAttributesByIds(String idsCsv) {
        // SKELETON
        return null;
    }

    public int getSexMf(long id) {
        // SKELETON
        return -1;
    }

    public Cursor getContactColumn(String idsCsv, String column) {
        // SKELETON
        return null;
    }

    public Cursor searchStudents(CharSequence constraint) {
        // SKELETON
        return null;
    }

    public Cursor searchPublishers(String constraint) {
        // SKELETON
        return null;
    }

    public Cursor getPublishers(CharSequence constraint, int participantType, Bundle args) {
        // SKELETON
        return null;
    }

    public Cursor getPublishersByIds(String idsCsv) {
        // SKELETON
        return null;
    }

    public Cursor getPersonsCursor() {
        // SKELETON
        return null;
    }

    public Cursor queryStudents(String search, String sortOrder, long entityId, int idMenu, boolean groupBy) {
        // SKELETON
        return null;
    }

    public Cursor queryStudents(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        // SKELETON
        return null;
    }

    public Cursor queryStudents(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport) {
        // SKELETON
        return null;
    }

    public Cursor queryStudentsForExport(String search, String sortOrder, CommonUtils.QueryArgs args, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean full) {
        // SKELETON
        return null;
    }

    public Cursor queryBrothers(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        // SKELETON
        return null;
    }

    public Cursor queryBrothers(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport, boolean full) {
        // SKELETON
        return null;
    }

    public Cursor queryBrothersForExport(String search, String sortOrder, CommonUtils.QueryArgs args, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport, boolean full) {
        // SKELETON
        return null;
    }

    public Cursor queryPublishers(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        // SKELETON
        return null;
    }

    public Cursor queryPublishers(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport, boolean full) {
        // SKELETON
        return null;
    }

    public Cursor queryPublishersForExport(String search, String sortOrder, CommonUtils.QueryArgs args, int idMenu, boolean groupBy, Bundle assignmentArgs, boolean forExport, boolean full) {
        // SKELETON
        return null;
    }

    public Cursor queryAssignments(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        // SKELETON
        return null;
    }

    public Cursor queryAssignments(CalendarDate monday, int hall, String idsCsv) {
        // SKELETON
        return null;
    }

    public Cursor queryAssignments(long personId) {
        // SKELETON
        return null;
    }

    public Cursor queryFamilyRows(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, long familyId, boolean filerParent, boolean editingMode) {
        // SKELETON
        return null;
    }

    public Cursor queryFamilies(String search, String sortOrder, long entityId, int idMenu, boolean groupBy, long familyId, boolean forExport, boolean filerParent, boolean editingMode) {
        // SKELETON
        return null;
    }

    public Cursor queryByFilter(String search, String filter, Object listMode, boolean forExport, boolean full) {
        // SKELETON
        return null;
    }

    public Cursor queryByPublisher(long publisherId) {
        // SKELETON
        return null;
    }

    public Cursor queryFullNames(long personId) {
        // SKELETON
        return null;
    }

    public Cursor query(String selection, String[] selectionArgs, long entityId, int idMenu, boolean groupBy, Bundle assignmentArgs) {
        // SKELETON
        return null;
    }

    public Cursor getGroups() {
        // SKELETON
        return null;
    }

    public Cursor getServiceGroups() {
        // SKELETON
        return null;
    }

    public Cursor getServiceGroups(long taskId, CalendarDate date, String exceptIdsCsv, CharSequence constraint) {
        // SKELETON
        return null;
    }

    public long insertGroup(String name) {
        // SKELETON
        return -1;
    }

    public boolean updateGroup(long id, String name) {
        // SKELETON
        return false;
    }

    public boolean deleteGroup(long id) {
        // SKELETON
        return false;
    }

    public boolean removeFromGroup(long arrangementId) {
        // SKELETON
        return false;
    }

    public ContentValues buildValues(long idStudent, long idAssistant, CalendarDate week, String time, String studyPoint, String studyPointTxt, String number, int absent, int assignment, String otherTxt, int video, int hall, String notes) {
        // SKELETON
        return null;
    }

    public ContentValues buildValues(long idPublisher, CalendarDate ini, CalendarDate end, int availability, String notes) {
        // SKELETON
        return null;
    }

    public long insertRecord(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateRecord(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean hasRecord(long id) {
        // SKELETON
        return false;
    }

    public void updateAssignment(long id, ContentValues v) {
        // SKELETON
    }

    public Cursor getEmptyAssignments(CalendarDate from, List<Integer> assignmentCodes) {
        // SKELETON
        return null;
    }

    public void updateStudentParts(CalendarDate from, int scope, List<Integer> assignmentCodes, ContentValues v) {
        // SKELETON
    }

    public Cursor getWeekendMeetings(CalendarDate from, int scope, boolean a, boolean b) {
        // SKELETON
        return null;
    }

    public long insertWeekend(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateWeekend(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public void updateMeetings(CalendarDate from, int scope, ContentValues v) {
        // SKELETON
    }

    public void updateConductors(CalendarDate from, int scope, ContentValues v) {
        // SKELETON
    }

    public void updatePublishers(CalendarDate from, int scope, ContentValues v) {
        // SKELETON
    }

    public void updateTasks(CalendarDate from, int scope, long taskId, ContentValues v) {
        // SKELETON
    }

    public Cursor queryMeetings(CalendarDate month, int option, boolean showAll, boolean withDetails) {
        // SKELETON
        return null;
    }

    public Cursor queryNoAssignments(CalendarDate month, int option, boolean showAll, boolean withDetails) {
        // SKELETON
        return null;
    }

    public Cursor queryInvitations(CalendarDate month, int option, boolean showAll) {
        // SKELETON
        return null;
    }

    public Cursor getTaskWeeks(int type, CalendarDate from, int scope, boolean a, boolean b) {
        // SKELETON
        return null;
    }

    public ContentValues getSpecialWeekValues(CalendarDate date, int weekType, String notes) {
        // SKELETON
        return null;
    }

    public long insertSpecialWeek(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateSpecialWeek(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean deleteSpecialWeek(long id) {
        // SKELETON
        return false;
    }

    public boolean isUnique(String table, EditTextDate dateField, String column, long excludeId) {
        // SKELETON
        return false;
    }

    public Cursor queryWeeks(int groupId, CalendarDate date, String filter, String query) {
        // SKELETON
        return null;
    }

    public CalendarDate.Weekday getWeekday(CalendarDate date) {
        // SKELETON
        return null;
    }

    public ContentValues buildMeetingTimeValues(boolean weekend, CalendarDate from, int dayOfWeek, String hour, String notes) {
        // SKELETON
        return null;
    }

    public long insertMeetingTime(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateMeetingTime(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean deleteMeetingTime(long id) {
        // SKELETON
        return false;
    }

    public Cursor getMeetingTimes(boolean weekend) {
        // SKELETON
        return null;
    }

    public Cursor findMeetingTimesFrom(CalendarDate date, boolean weekend) {
        // SKELETON
        return null;
    }

    public Cursor fetchMeetingTime(CalendarDate date, boolean weekend) {
        // SKELETON
        return null;
    }

    public Cursor fetchTalks(String idsCsv, String extraFilter) {
        // SKELETON
        return null;
    }

    public Cursor fetchInvitations(long dateValue) {
        // SKELETON
        return null;
    }

    public Cursor fetchInvitationDates(long invitationId) {
        // SKELETON
        return null;
    }

    public Cursor fetchInvitationTalks(long invitationId) {
        // SKELETON
        return null;
    }

    public long insertInvitation(long studentId, List<CalendarDate> dates, String talkIdsCsv) {
        // SKELETON
        return -1;
    }

    public boolean deleteInvitation(long id) {
        // SKELETON
        return false;
    }

    public long resolveStudentId(long id) {
        // SKELETON
        return id;
    }

    public Cursor getSpeakerInvitations(long speakerId) {
        // SKELETON
        return null;
    }

    public Cursor getSpeakerColumn(String idsCsv, String column) {
        // SKELETON
        return null;
    }

    public boolean deleteSpeaker(long id) {
        // SKELETON
        return false;
    }

    public boolean unlinkSpeaker(long id) {
        // SKELETON
        return false;
    }

    public List<CommonUtils.Option> getCongregationOptions() {
        // SKELETON
        return null;
    }

    public boolean deleteAbsence(long id) {
        // SKELETON
        return false;
    }

    public Cursor getParticipantTasks(long studentId) {
        // SKELETON
        return null;
    }

    public ContentValues createParticipantTaskValues(long taskId, long studentId, int frequency) {
        // SKELETON
        return null;
    }

    public long insertParticipantTask(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateParticipantTaskFrequency(long taskId, long studentId, int frequency) {
        // SKELETON
        return false;
    }

    public boolean deleteParticipantTask(long taskId, long studentId) {
        // SKELETON
        return false;
    }

    public int countTaskParticipants(long taskAssignmentId, long taskId) {
        // SKELETON
        return 0;
    }

    public void addTaskParticipant(long taskAssignmentId, long taskId, boolean serviceGroups, long participantId) {
        // SKELETON
    }

    public ContentValues buildTaskAssignmentValues(CalendarDate date, int type, String notes) {
        // SKELETON
        return null;
    }

    public long insertTaskAssignment(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateTaskAssignment(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean deleteTaskAssignment(long id) {
        // SKELETON
        return false;
    }

    public long insertTaskAssignee(long taskAssignmentId, long taskId, boolean isGroup, long assignedId) {
        // SKELETON
        return -1;
    }

    public void deleteTaskAssignees(long taskAssignmentId, long taskId) {
        // SKELETON
    }

    public Cursor getTaskAssignmentDetails(long taskAssignmentId) {
        // SKELETON
        return null;
    }

    public boolean isWeekAvailable(String table, EditTextDate dateField, String weekColumn, long excludeId) {
        // SKELETON
        return false;
    }

    public boolean isDateAvailable(String table, EditTextDate dateField, long excludeId) {
        // SKELETON
        return false;
    }

    public Cursor filterLocations(CharSequence constraint) {
        // SKELETON
        return null;
    }

    public Cursor getLocationByName(String name) {
        // SKELETON
        return null;
    }

    public Cursor filterConductors(String constraint, Bundle locationArgs) {
        // SKELETON
        return null;
    }

    public ContentValues getServiceAssignmentValues(long idLocation, long idGroup, CalendarDate date, String hourStart, String hourEnd, int publishers, long idConductor, String notes) {
        // SKELETON
        return null;
    }

    public long insertServiceAssignment(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateServiceAssignment(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean deleteServiceAssignment(long id) {
        // SKELETON
        return false;
    }

    public boolean deleteRow(long arrangementId) {
        // SKELETON
        return false;
    }

    public Cursor getAssignmentGroups(long arrangementId) {
        // SKELETON
        return null;
    }

    public Cursor getArrangementConductors(long arrangementId) {
        // SKELETON
        return null;
    }

    public void deleteAssignmentGroups(long arrangementId) {
        // SKELETON
    }

    public void saveConductorAssignment(long arrangementId, Object state, boolean rewriteGroups) {
        // SKELETON
    }

    public Cursor getAssignmentSlots(long arrangementId) {
        // SKELETON
        return null;
    }

    public void deleteAssignmentSlots(long arrangementId) {
        // SKELETON
    }

    public void saveSlotAssignments(long arrangementId, List<?> slots, boolean replace) {
        // SKELETON
    }

    public Cursor getGroupRequirements(long idLocation, CalendarDate date, String hourStart, String hourEnd) {
        // SKELETON
        return null;
    }

    public long insertSchedule(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateSchedule(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean deleteById(long scheduleId) {
        // SKELETON
        return false;
    }

    public boolean deleteSchedule(long scheduleId) {
        // SKELETON
        return false;
    }

    public Cursor getScheduleSlots(long scheduleId) {
        // SKELETON
        return null;
    }

    public void saveSlots(long scheduleId, List<?> slots, boolean timesChanged) {
        // SKELETON
    }
}
