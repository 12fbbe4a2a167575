package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.MeetingDates.CalendarDate;

import java.util.List;

/** The database as the meeting editors call it: the midweek meeting table, weekend and field-service helpers. */
public class MeetingDatabase extends ScheduleDatabase {
    public MeetingDatabase(Context context, boolean readOnly) {
        super(context, readOnly);
    }

    public static boolean isEmptyWeek(int weekType) {
        // SKELETON
        return false;
    }

    public static boolean isEditableWeek(int weekType, CalendarDate date) {
        // SKELETON
        return false;
    }

    public static boolean isValidWeekType(int weekType, CalendarDate date) {
        // SKELETON
        return false;
    }

    public static boolean isWeekTypeAllowed(int weekType, CalendarDate date) {
        // SKELETON
        return false;
    }

    public static boolean requiresConfirm(int weekType) {
        // SKELETON
        return false;
    }

    public ContentValues buildRecordValues(CalendarDate date, long idChairman, long idPrayerO, long idTreasures, long idGems, long idCounselor1, long idCounselor2, long idLiving1, long idLiving2, long idLiving3, long idCongregationBS, long idReaderBS, long idPrayerC, int halls, int livings, int songStart, int songMiddle, int songEnd, int living1Time, int living2Time, int living3Time, String titleBibleReading, String titleTreasures, String titleLiving1, String titleLiving2, String titleLiving3, String notes) {
        // SKELETON
        return null;
    }

    @Override
    public long insertRecord(ContentValues v) {
        // SKELETON
        return -1;
    }

    @Override
    public boolean updateRecord(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean existsRecord(long id) {
        // SKELETON
        return false;
    }

    public ContentValues meetingValues(CalendarDate date, long chairman, long prayerO, long treasures, long gems, long counselor1, long counselor2, long living1, long living2, long living3, long congregationBS, long readerBS, long prayerC) {
        // SKELETON
        return null;
    }

    public boolean updateMeeting(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public Cursor getMeetings(int type, CalendarDate from, int scope, boolean a, boolean b, boolean c, boolean d, boolean e) {
        // SKELETON
        return null;
    }

    public Cursor filterPersons(CharSequence constraint, int option, Bundle pickerArgs) {
        // SKELETON
        return null;
    }

    public Cursor searchBrothers(CharSequence constraint, int option, Bundle pickerArgs) {
        // SKELETON
        return null;
    }

    public Cursor getPerson(long id) {
        // SKELETON
        return null;
    }

    public long findIdByName(String table, String name) {
        // SKELETON
        return 0;
    }

    public Cursor findSpeaker(String fullName, long congregationId) {
        // SKELETON
        return null;
    }

    public long findSymposiumId(String name, boolean symposium) {
        // SKELETON
        return 0;
    }

    public long findTalkId(String text) {
        // SKELETON
        return 0;
    }

    public Cursor searchSpeakers(String column, String constraint, long congregationId, int a, int mode, boolean b, boolean c) {
        // SKELETON
        return null;
    }

    public Cursor searchVisitingSpeakers(String column, String constraint, CalendarDate date, long talkId) {
        // SKELETON
        return null;
    }

    public Cursor searchTalks(String column, String constraint, long id, int a, boolean b) {
        // SKELETON
        return null;
    }

    public Cursor searchCongregations(String constraint) {
        // SKELETON
        return null;
    }

    public Cursor getCongregations() {
        // SKELETON
        return null;
    }

    public ContentValues getAssignmentValues(long idTalk, String title, long idStudent, String studentName, long idSymposium, int confirmed, int prayer, long idPrayer, int song, int substituteEnabled, String substituteName) {
        // SKELETON
        return null;
    }

    public ContentValues getWeekendValues(CalendarDate date, long idChairman, int song, long idTalk, String title, long idStudent, String studentName, long idSymposium, int prayer, int confirmed, long idReader, long idPrayerC, int substituteEnabled, String substituteName, String notes) {
        // SKELETON
        return null;
    }

    public ContentValues getCongregationValues(long idCongregation, CalendarDate date, int confirmed, long idStudent, long idTalk, String notes) {
        // SKELETON
        return null;
    }

    public boolean deleteWeekend(long id) {
        // SKELETON
        return false;
    }

    public Cursor queryWeek(CalendarDate week, int hall) {
        // SKELETON
        return null;
    }

    public Cursor getServiceMeetings(Object option, CalendarDate from, int scope, boolean a, boolean b, boolean c, boolean d, boolean e) {
        // SKELETON
        return null;
    }

    public Cursor getShifts(long arrangementId) {
        // SKELETON
        return null;
    }

    public void saveShifts(long arrangementId, List<?> slots, boolean replace) {
        // SKELETON
    }

    public ContentValues serviceMeetingValues(long idLocation, long idGroup, CalendarDate date, String hourStart, String hourEnd, int publishers, long idConductor, String notes) {
        // SKELETON
        return null;
    }

    public long insertServiceMeeting(ContentValues v) {
        // SKELETON
        return -1;
    }

    public boolean updateServiceMeeting(long id, ContentValues v) {
        // SKELETON
        return false;
    }

    public boolean deleteLocation(long id) {
        // SKELETON
        return false;
    }

    public boolean removeLocation(long id) {
        // SKELETON
        return false;
    }
}
