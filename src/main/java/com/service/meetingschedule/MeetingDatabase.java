package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.MeetingDates.CalendarDate;

/**
 * The database as the meeting editors call it: the midweek meeting rows (insertRecord and
 * updateRecord write the meetings table here), the weekend rows, speakers, talks and locations.
 */
public class MeetingDatabase extends ScheduleDatabase {
    private static final String SPEAKER_COLUMNS = "s._id AS _id, " + FULL_NAME + " AS FullName, s.FirstName, s.LastName,"
            + " s.idCongregation, (SELECT Name FROM congregation WHERE _id=s.idCongregation) AS Congregation, s.Symposium,"
            + " s.PhoneMobile, s.Email, s.Favorite, s.Notes";

    public MeetingDatabase(Context context, boolean readOnly) {
        super(context, readOnly);
    }

    public static boolean isValidWeekType(int weekType, CalendarDate date) {
        return isWeekTypeActive(weekType, date);
    }

    public static boolean isWeekTypeAllowed(int weekType, CalendarDate date) {
        return isWeekTypeActive(weekType, date);
    }

    @Override
    public long insertRecord(ContentValues v) {
        return insert("meetings", v);
    }

    @Override
    public boolean updateRecord(long id, ContentValues v) {
        return update("meetings", id, v);
    }

    public ContentValues buildRecordValues(CalendarDate date, long idChairman, long idPrayerO, long idTreasures, long idGems,
            long idCounselor1, long idCounselor2, long idLiving1, long idLiving2, long idLiving3, long idCongregationBS,
            long idReaderBS, long idPrayerC, int halls, int livings, int songStart, int songMiddle, int songEnd,
            int living1Time, int living2Time, int living3Time, String titleBibleReading, String titleTreasures,
            String titleLiving1, String titleLiving2, String titleLiving3, String notes) {
        ContentValues v = new ContentValues();
        putDate(v, "", date);
        long[] ids = {idChairman, idPrayerO, idTreasures, idGems, idCounselor1, idCounselor2, idLiving1, idLiving2,
                idLiving3, idCongregationBS, idReaderBS, idPrayerC};
        for (int i = 0; i < ids.length; i++) putId(v, MEETING_ROLES[i], ids[i]);
        v.put("halls", halls);
        v.put("livings", livings);
        v.put("SongS", songStart);
        v.put("SongM", songMiddle);
        v.put("SongE", songEnd);
        v.put("living1Time", living1Time);
        v.put("living2Time", living2Time);
        v.put("living3Time", living3Time);
        v.put("titleBibleReading", titleBibleReading);
        v.put("titleTreasures", titleTreasures);
        v.put("titleLiving1", titleLiving1);
        v.put("titleLiving2", titleLiving2);
        v.put("titleLiving3", titleLiving3);
        v.put("Notes", notes);
        return v;
    }

    @Override
    public boolean deleteRecord(long id) {
        return delete("meetings", id);
    }

    public boolean existsRecord(long id) {
        return longValue("SELECT COUNT(*) FROM meetings WHERE _id=?", 0, args(id)) > 0;
    }

    /** Privilege column and the meeting columns that hold each role picked by option. */
    private static String[] roleOf(int option) {
        switch (option) {
            case -250: return new String[]{"Prayers", "meetings", "idPrayerO", "idPrayerC"};
            case -260: return new String[]{"ChairmanLAMM", "meetings", "idChairmanLAMM"};
            case -270: return new String[]{"Treasures", "meetings", "idTreasures"};
            case -280: return new String[]{"Gems", "meetings", "idGems"};
            case -290: return new String[]{"Counselor", "meetings", "idCounselor1", "idCounselor2"};
            case -400: return new String[]{"Living", "meetings", "idLiving1", "idLiving2", "idLiving3"};
            case -410: return new String[]{"CongregationBS", "meetings", "idCongregationBS"};
            case -420: return new String[]{"ReaderBS", "meetings", "idReaderBS"};
            case -430: return new String[]{"Chairman", "publictalks_assignments", "idChairman"};
            case -440: return new String[]{"ReaderW", "publictalks_assignments", "idReader"};
            default: return null;
        }
    }

    /**
     * Active local brothers with the privilege of a meeting role whose name contains the text,
     * those who held the role longest ago (or never) first; Last is that date.
     */
    public Cursor filterPersons(CharSequence constraint, int option, Bundle pickerArgs) {
        String[] role = roleOf(option);
        if (role == null) return searchStudents(constraint);
        StringBuilder last = new StringBuilder();
        for (int i = 2; i < role.length; i++)
            last.append(last.length() == 0 ? "" : " UNION ALL ").append("SELECT ").append(key("", "")).append(" AS k FROM ")
                    .append(role[1]).append(" WHERE ").append(role[i]).append("=s._id");
        return query("SELECT *, kLast/10000 AS YearLast, (kLast/100)%100 AS MonthLast, kLast%100 AS DayLast FROM (SELECT " + STUDENT_COLUMNS + ", s.Chairman, "
                + FULL_NAME + " AS FullName, " + FULL_NAME + " AS Name, (SELECT MAX(k) FROM ("
                + last + ")) AS kLast FROM students s WHERE s." + role[0] + "=1 AND s.SexMF=1 AND s.Disabled=0 AND s.idCongregation IS NULL AND "
                + FULL_NAME + " LIKE ?) ORDER BY kLast IS NOT NULL, kLast, FullName", like(constraint));
    }

    public Cursor searchBrothers(CharSequence constraint, int option, Bundle pickerArgs) {
        return filterPersons(constraint, option, pickerArgs);
    }

    public ContentValues getWeekendValues(CalendarDate date, long idChairman, int song, long idTalk, String title, long idStudent,
            String studentName, long idSymposium, int prayer, int confirmed, long idReader, long idPrayerC, int substituteEnabled,
            String substituteName, String notes) {
        ContentValues v = getAssignmentValues(idTalk, title, idStudent, studentName, idSymposium, confirmed, prayer, idPrayerC,
                song, substituteEnabled, substituteName);
        putDate(v, "", date);
        putDate(v, "Week", date == null || date.year == 0 ? null : mondayOf(date));
        putId(v, "idChairman", idChairman);
        putId(v, "idReader", idReader);
        v.putNull("idCongregation");
        v.put("Notes", notes);
        return v;
    }

    /** The talk part of a weekend row (the values two weeks swap). */
    public ContentValues getAssignmentValues(long idTalk, String title, long idStudent, String studentName, long idSymposium,
            int confirmed, int prayer, long idPrayer, int song, int substituteEnabled, String substituteName) {
        ContentValues v = new ContentValues();
        putId(v, "idTalk", idTalk);
        v.put("Title", title);
        putId(v, "idStudent", idStudent);
        v.put("StudentName", studentName);
        putId(v, "idSymposium", idSymposium);
        v.put("Confirmed", confirmed);
        v.put("Prayer", prayer);
        putId(v, "idPrayerC", idPrayer);
        v.put("Song", song);
        v.put("WatchtowerSubstituteEnabled", substituteEnabled);
        v.put("WatchtowerSubstituteName", substituteName);
        return v;
    }

    /** An outgoing talk: our speaker giving a talk in another congregation. */
    public ContentValues getCongregationValues(long idCongregation, CalendarDate date, int confirmed, long idStudent, long idTalk, String notes) {
        ContentValues v = new ContentValues();
        putId(v, "idCongregation", idCongregation);
        putDate(v, "", date);
        putDate(v, "Week", date == null || date.year == 0 ? null : mondayOf(date));
        v.put("Confirmed", confirmed);
        putId(v, "idStudent", idStudent);
        putId(v, "idTalk", idTalk);
        v.put("Notes", notes);
        return v;
    }

    public boolean deleteWeekend(long id) {
        return delete("publictalks_assignments", id);
    }

    public Cursor getPerson(long id) {
        return query("SELECT s.*, " + FULL_NAME + " AS FullName, c.Name AS Congregation FROM students s"
                + " LEFT JOIN congregation c ON c._id=s.idCongregation WHERE s._id=?", args(id));
    }

    /** The _id of the row of the table with that Name; 0 when there is none. */
    public long findIdByName(String table, String name) {
        checkTable(table);
        return longValue("SELECT _id FROM " + table + " WHERE Name=? ORDER BY _id LIMIT 1", 0, name);
    }

    /** The speaker of that name in the congregation (any congregation when it is 0 or less). */
    public Cursor findSpeaker(String fullName, long congregationId) {
        return query("SELECT " + SPEAKER_COLUMNS + " FROM students s WHERE " + FULL_NAME + "=? AND (CAST(? AS INTEGER)<=0 OR s.idCongregation=?)"
                + " ORDER BY s._id LIMIT 1", fullName, String.valueOf(congregationId), String.valueOf(congregationId));
    }

    /** The id of the person of that name (a symposium speaker when symposium is set); 0 when there is none. */
    public long findSymposiumId(String name, boolean symposium) {
        return longValue("SELECT s._id FROM students s WHERE " + FULL_NAME + "=? AND (CAST(? AS INTEGER)=0 OR s.Symposium=1) ORDER BY s._id LIMIT 1",
                0, name, symposium ? "1" : "0");
    }

    /** The talk whose number starts the text ("12 - Title" or "12"), else whose title is the text; 0 when none. */
    public long findTalkId(String text) {
        String t = text == null ? "" : text.trim();
        int end = 0;
        while (end < t.length() && Character.isDigit(t.charAt(end))) end++;
        if (end > 0) return longValue("SELECT _id FROM publictalks WHERE Number=? LIMIT 1", 0, t.substring(0, end));
        return longValue("SELECT _id FROM publictalks WHERE Title=? LIMIT 1", 0, t);
    }

    /** Speakers (people of another congregation, or of the given one when it is above 0) whose name contains the text. */
    public Cursor searchSpeakers(String column, String constraint, long congregationId, int a, int mode, boolean b, boolean c) {
        return query("SELECT " + SPEAKER_COLUMNS + " FROM students s WHERE (s.idCongregation IS NOT NULL OR s.Talk=1 OR s.Symposium=1)"
                + " AND (CAST(? AS INTEGER)<=0 OR s.idCongregation=?) AND " + FULL_NAME + " LIKE ? ORDER BY FullName",
                String.valueOf(congregationId), String.valueOf(congregationId), like(constraint));
    }

    /** The speakers invited for the week of the date (for that talk when talkId is above 0), name containing the text. */
    public Cursor searchVisitingSpeakers(String column, String constraint, CalendarDate date, long talkId) {
        int[] w = weekRange(date);
        return query("SELECT " + SPEAKER_COLUMNS + " FROM students s WHERE s._id IN (SELECT i.idStudent FROM invitations i"
                + " JOIN invitations_dates d ON d.idInvitation=i._id WHERE " + key("d.", "") + ">=CAST(? AS INTEGER) AND " + key("d.", "") + "<CAST(? AS INTEGER)"
                + " AND (CAST(? AS INTEGER)<=0 OR EXISTS(SELECT 1 FROM invitations_talks t WHERE t.idInvitation=i._id AND t.idTalk=?)))"
                + " AND " + FULL_NAME + " LIKE ? ORDER BY FullName",
                args(w[0], w[1], talkId, talkId, like(constraint)));
    }

    /** Talks whose number or title contains the text. */
    public Cursor searchTalks(String column, String constraint, long id, int a, boolean b) {
        return query("SELECT _id, Number, Title, CAST(Number AS TEXT)||' - '||IFNULL(Title,'') AS FullName FROM publictalks"
                + " WHERE CAST(Number AS TEXT) LIKE ? OR Title LIKE ? ORDER BY Number", like(constraint), like(constraint));
    }

    public Cursor searchCongregations(String constraint) {
        return query("SELECT _id, Name, Coordinator, Contact, Favorite FROM congregation WHERE Name LIKE ? ORDER BY Name", like(constraint));
    }

    public Cursor getCongregations() {
        return query("SELECT _id, Name, Coordinator, Contact, Favorite FROM congregation ORDER BY Name");
    }

    public boolean deleteLocation(long id) {
        String[] a = args(id);
        db.execSQL("UPDATE arrangements SET idLocation=NULL WHERE idLocation=?", a);
        return delete("locations", id);
    }

    public boolean removeLocation(long id) {
        return deleteLocation(id);
    }

    /**
     * The speakers list (mode 0: people of other congregations or giving talks, 1: symposium
     * speakers, 2: speakers invited for the week of the date). option: a congregation id, or a
     * talk id times GroupActivityHelper.talkIdFactor (speakers giving it), 0 for all. filter: the
     * drawer entry (7 with a talk to come, 8 phone and e-mail, 9 phone, 10 e-mail, 11-14 rating
     * A-D). The rows come from students itself, so that the sort terms can name its columns.
     */
    public Cursor querySpeakers(String search, long option, int filter, CalendarDate date, int mode, String sortOrder) {
        java.util.List<String> a = new java.util.ArrayList<>();
        String self = "(SELECT " + key("p.", "") + " FROM publictalks_assignments p WHERE (p.idStudent=students._id OR p.idSymposium=students._id)";
        a.add(String.valueOf(key(date == null || date.year == 0 ? today() : date)));
        String ref = "(SELECT k FROM r)";
        StringBuilder sql = new StringBuilder("WITH r(k) AS (SELECT CAST(? AS INTEGER)) SELECT students._id AS _id, TRIM(IFNULL(FirstName,'')||' '||IFNULL(LastName,'')) AS FullName,"
                + " FirstName, LastName, idCongregation, IFNULL((SELECT Name FROM congregation WHERE _id=students.idCongregation),'') AS Congregation,"
                + " CASE WHEN idCongregation IS NULL THEN 0 ELSE 1 END AS GroupSort, Status, Rating, Symposium, Talk, PhoneMobile, Email, Favorite, Notes, IdContact,"
                + " (SELECT COUNT(*) FROM invitations i WHERE i.idStudent=students._id) AS Invitations,"
                + " " + self + " ORDER BY 1 DESC LIMIT 1) AS Last,"
                + " CAST(" + julian(self + " AND " + key("p.", "") + ">=" + ref + " ORDER BY 1 LIMIT 1)") + "-" + julian(ref) + " AS INTEGER) AS TimeNext,"
                + " CAST(" + julian(ref) + "-" + julian(self + " AND " + key("p.", "") + "<" + ref + " ORDER BY 1 DESC LIMIT 1)") + " AS INTEGER) AS TimePrev"
                + " FROM students WHERE ");
        if (mode == 2) {
            int[] w = weekRange(date);
            sql.append("_id IN (SELECT i.idStudent FROM invitations i JOIN invitations_dates d ON d.idInvitation=i._id WHERE ")
                    .append(key("d.", "")).append(">=CAST(? AS INTEGER) AND ").append(key("d.", "")).append("<CAST(? AS INTEGER))");
            a.add(String.valueOf(w[0]));
            a.add(String.valueOf(w[1]));
        } else {
            sql.append(mode == 1 ? "Symposium=1" : "(idCongregation IS NOT NULL OR Talk=1 OR Symposium=1)");
        }
        if (option >= GroupActivityHelper.talkIdFactor) {
            sql.append(" AND _id IN (SELECT idStudent FROM students_talks WHERE idTalk=?)");
            a.add(String.valueOf(option / GroupActivityHelper.talkIdFactor));
        } else if (option > 0) {
            sql.append(" AND idCongregation=?");
            a.add(String.valueOf(option));
        }
        if (search != null && !search.isEmpty()) {
            sql.append(" AND TRIM(IFNULL(FirstName,'')||' '||IFNULL(LastName,'')) LIKE ?");
            a.add(like(search));
        }
        if (filter == 7) sql.append(" AND ").append(self).append(" AND ").append(key("p.", "")).append(">=").append(ref).append(") IS NOT NULL");
        else if (filter >= 8 && filter <= 10) sql.append(filter == 10 ? "" : " AND IFNULL(PhoneMobile,'')<>''").append(filter == 9 ? "" : " AND IFNULL(Email,'')<>''");
        else if (filter >= 11 && filter <= 14) {
            sql.append(" AND Rating=?");
            a.add(String.valueOf(filter - 10));
        }
        return query(sql + orderBy(sortOrder, "FullName"), args(a));
    }

    /** The talks a speaker gives (_id, Number, Title). */
    public Cursor getSpeakerTalks(long idStudent) {
        return query("SELECT t._id, t.Number, t.Title FROM publictalks t JOIN students_talks st ON st.idTalk=t._id"
                + " WHERE st.idStudent=? ORDER BY t.Number", args(idStudent));
    }

    /** Records that the speaker gives the talk, once. */
    public void addSpeakerTalk(long idStudent, long idTalk) {
        db.execSQL("INSERT INTO students_talks (idStudent, idTalk) SELECT ?, ? WHERE NOT EXISTS"
                + " (SELECT 1 FROM students_talks WHERE idStudent=? AND idTalk=?)", args(idStudent, idTalk, idStudent, idTalk));
    }

    /** The talk of that number (_id, Number, Title). */
    public Cursor getTalkByNumber(int number) {
        return query("SELECT _id, Number, Title FROM publictalks WHERE Number=? LIMIT 1", args(number));
    }

    /** A new talk (id 0) or the talk id with this number and title; its id, -1 when it fails. */
    public long saveTalk(long id, int number, String title) {
        ContentValues v = new ContentValues();
        v.put("Number", number);
        v.put("Title", title);
        return id == 0 ? insert("publictalks", v) : update("publictalks", id, v) ? id : -1;
    }

    /** The dates of the weekend meetings where the talk was given (Year, Month, Day, StudentName), latest first. */
    public Cursor getTalkDates(long idTalk) {
        return query("SELECT _id, Year, Month, Day, IFNULL(" + nameOf("idStudent") + ", StudentName) AS StudentName"
                + " FROM publictalks_assignments WHERE idTalk=? ORDER BY Year DESC, Month DESC, Day DESC", args(idTalk));
    }
}
