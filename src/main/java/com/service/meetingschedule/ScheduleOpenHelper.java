/*
 * Defines the app's whole SQLite schema as a list of CREATE statements and runs them when the
 * database file is first made. The helper is built with a fixed file name and version. When a
 * database is requested and the file has no schema yet, onCreate runs each statement of SCHEMA in
 * array order. Most of the array is fixed text. The person_dates view, however, splices in a
 * string that roleDates builds when the class loads, so its per-role meeting branches come from
 * one table of role columns and Kind codes.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite schema, created on first open. Dates are three INTEGER columns Year/Month/Day
 * (Month 0-based, as MeetingDates.CalendarDate keeps it), with a suffix for a second date of the
 * row (YearBirth, YearIni...). Flags are 0/1; every table has an _id key.
 */
public class ScheduleOpenHelper extends SQLiteOpenHelper {
    /**
     * File name that SQLiteOpenHelper opens or creates in the app's databases directory.
     */
    public static final String DATABASE_NAME = "meetingschedule.db";
    /**
     * The helper compares this with the version stored in the file. A file without a schema gets
     * onCreate, and a stored version below this one gets onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Must stay declared above SCHEMA. Static fields initialize in textual order, so if it came
     * later, SCHEMA would be built while it is still null and the view text would contain the word
     * null.
     */
    private static final String MEETING_ROLE_DATES = roleDates();

    /**
     * Builds the meeting-role branches of person_dates, one per role column of meetings. Each
     * branch begins with UNION ALL, so the string only fits after a first SELECT. Its nine columns
     * line up with the view's first branch: person id, Year, Month, Day, Kind, row id, Assistant
     * 0, HourStart NULL, Hall 0. For idGems it appends UNION ALL SELECT idGems, Year, Month, Day,
     * -280, _id, 0, NULL, 0 FROM meetings WHERE idGems IS NOT NULL.
     */
    private static String roleDates() {
        // Pairs of role column and Kind code. Several columns share a code: both counselor columns
        // are -290, all three living columns are -400, and the opening and closing prayers are
        // both -250. For those roles, Kind alone does not tell which column a row came from.
        String[][] roles = {{"idChairmanLAMM", "-260"}, {"idPrayerO", "-250"}, {"idTreasures", "-270"}, {"idGems", "-280"},
                {"idCounselor1", "-290"}, {"idCounselor2", "-290"}, {"idLiving1", "-400"}, {"idLiving2", "-400"},
                {"idLiving3", "-400"}, {"idCongregationBS", "-410"}, {"idReaderBS", "-420"}, {"idPrayerC", "-250"}};
        // The branches are appended in the order of the array, so the role list fixes their order
        // in the view text.
        StringBuilder sb = new StringBuilder();
        // The WHERE clause drops meetings with no one in that role, so every row of a branch has a
        // person id. Each role of a meeting gives its own row.
        for (String[] role : roles)
            sb.append(" UNION ALL SELECT ").append(role[0]).append(", Year, Month, Day, ").append(role[1])
                    .append(", _id, 0, NULL, 0 FROM meetings WHERE ").append(role[0]).append(" IS NOT NULL");
        // Built once, when the class is initialized, and reused as plain text by the view
        // statement below.
        return sb.toString();
    }

    /**
     * Statements run in array order, so the view comes after every table it reads. In
     * person_dates, the output names come from the first SELECT (idPerson, Kind, idRow, Assistant,
     * HourStart, Hall), and k packs the date into one sortable number. UNION ALL keeps every row,
     * so a person with two roles in one meeting gets two rows. Weekend chairman, reader and prayer
     * rows are taken only where idCongregation IS NULL, while the speaker row (-300) has no such
     * filter. A task row's Kind is -1000 minus the task id, so task 7 gives -1007.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL)",
        "CREATE TABLE congregation (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL,"
            + " Favorite INTEGER DEFAULT 0, Coordinator TEXT, Contact TEXT, Notes TEXT)",
        "CREATE TABLE students (_id INTEGER PRIMARY KEY AUTOINCREMENT, FirstName TEXT, LastName TEXT,"
            + " IdContact TEXT, thumbnailUri TEXT, SexMF INTEGER DEFAULT 1, Status INTEGER DEFAULT 0,"
            + " Disabled INTEGER DEFAULT 0, Favorite INTEGER DEFAULT 0, Approved INTEGER DEFAULT 0,"
            + " Pioneer INTEGER DEFAULT 0, Transport INTEGER DEFAULT 0,"
            + " BibleReading INTEGER DEFAULT 0, Assistant INTEGER DEFAULT 0, InitialCall INTEGER DEFAULT 0,"
            + " ReturnVisits INTEGER DEFAULT 0, BibleStudy INTEGER DEFAULT 0, Explaining INTEGER DEFAULT 0,"
            + " Talk INTEGER DEFAULT 0, Frequency INTEGER DEFAULT 100,"
            + " Prayers INTEGER DEFAULT 0, ChairmanLAMM INTEGER DEFAULT 0, Treasures INTEGER DEFAULT 0,"
            + " Gems INTEGER DEFAULT 0, discussion INTEGER DEFAULT 0, Counselor INTEGER DEFAULT 0,"
            + " Living INTEGER DEFAULT 0, CongregationBS INTEGER DEFAULT 0, ReaderBS INTEGER DEFAULT 0,"
            + " Chairman INTEGER DEFAULT 0, ReaderW INTEGER DEFAULT 0,"
            + " PrayersFrequency INTEGER, ChairmanLAMMFrequency INTEGER, TreasuresFrequency INTEGER,"
            + " GemsFrequency INTEGER, DiscussionFrequency INTEGER, CounselorFrequency INTEGER,"
            + " LivingFrequency INTEGER, CongregationBSFrequency INTEGER, ReaderBSFrequency INTEGER,"
            + " ChairmanFrequency INTEGER, ReaderWFrequency INTEGER,"
            + " FieldServiceMeeting INTEGER DEFAULT 0, FieldServiceMeetingFrequency INTEGER,"
            + " PublicWitnessing INTEGER DEFAULT 0, PublicWitnessingFrequency INTEGER,"
            + " PublicMetropolitan INTEGER DEFAULT 0,"
            + " YearBirth INTEGER, MonthBirth INTEGER, DayBirth INTEGER,"
            + " YearBapt INTEGER, MonthBapt INTEGER, DayBapt INTEGER,"
            + " idGroup INTEGER REFERENCES groups(_id), idFamily INTEGER REFERENCES students(_id),"
            + " idCongregation INTEGER REFERENCES congregation(_id), Symposium INTEGER DEFAULT 0, Rating INTEGER DEFAULT 0,"
            + " PhoneMobile TEXT, Email TEXT, Notes TEXT)",
        "CREATE TABLE publictalks (_id INTEGER PRIMARY KEY AUTOINCREMENT, Number INTEGER, Title TEXT)",
        "CREATE TABLE students_talks (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idStudent INTEGER REFERENCES students(_id), idTalk INTEGER REFERENCES publictalks(_id))",
        "CREATE TABLE specialweeks (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER, Month INTEGER,"
            + " Day INTEGER, WeekType INTEGER NOT NULL, Notes TEXT)",
        "CREATE TABLE meetingtimes (_id INTEGER PRIMARY KEY AUTOINCREMENT, Weekend INTEGER NOT NULL,"
            + " Year INTEGER, Month INTEGER, Day INTEGER, DayOfWeek INTEGER, Hour TEXT, Notes TEXT)",
        "CREATE TABLE meetings (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER, Month INTEGER, Day INTEGER,"
            + " idChairmanLAMM INTEGER, idPrayerO INTEGER, idTreasures INTEGER, idGems INTEGER,"
            + " idCounselor1 INTEGER, idCounselor2 INTEGER, idLiving1 INTEGER, idLiving2 INTEGER,"
            + " idLiving3 INTEGER, idCongregationBS INTEGER, idReaderBS INTEGER, idPrayerC INTEGER,"
            + " halls INTEGER DEFAULT 1, livings INTEGER DEFAULT 1, SongS INTEGER, SongM INTEGER, SongE INTEGER,"
            + " living1Time INTEGER, living2Time INTEGER, living3Time INTEGER, titleBibleReading TEXT,"
            + " titleTreasures TEXT, titleLiving1 TEXT, titleLiving2 TEXT, titleLiving3 TEXT, Notes TEXT)",
        "CREATE TABLE assignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER, Month INTEGER, Day INTEGER,"
            + " idStudent INTEGER REFERENCES students(_id), idAssistant INTEGER REFERENCES students(_id),"
            + " Assignment INTEGER, Number INTEGER, Time INTEGER, StudyPoint INTEGER, StudyPointTxt TEXT, OtherTxt TEXT,"
            + " Absent INTEGER DEFAULT 0, Video INTEGER DEFAULT 0, Hall INTEGER DEFAULT 0, Notes TEXT)",
        "CREATE TABLE publictalks_assignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER,"
            + " Month INTEGER, Day INTEGER, idChairman INTEGER, Song INTEGER,"
            + " idTalk INTEGER REFERENCES publictalks(_id), Title TEXT, idStudent INTEGER REFERENCES students(_id),"
            + " StudentName TEXT, YearWeek INTEGER, MonthWeek INTEGER, DayWeek INTEGER, idSymposium INTEGER, Prayer INTEGER DEFAULT 0, Confirmed INTEGER DEFAULT 0,"
            + " idReader INTEGER, idPrayerC INTEGER, WatchtowerSubstituteEnabled INTEGER DEFAULT 0,"
            + " WatchtowerSubstituteName TEXT, idCongregation INTEGER REFERENCES congregation(_id), Notes TEXT)",
        "CREATE TABLE invitations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idStudent INTEGER REFERENCES students(_id), Notes TEXT)",
        "CREATE TABLE invitations_dates (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idInvitation INTEGER REFERENCES invitations(_id), Year INTEGER, Month INTEGER, Day INTEGER)",
        "CREATE TABLE invitations_talks (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idInvitation INTEGER REFERENCES invitations(_id), idTalk INTEGER REFERENCES publictalks(_id))",
        "CREATE TABLE absences (_id INTEGER PRIMARY KEY AUTOINCREMENT, idPublisher INTEGER REFERENCES students(_id),"
            + " YearIni INTEGER, MonthIni INTEGER, DayIni INTEGER, YearEnd INTEGER, MonthEnd INTEGER, DayEnd INTEGER,"
            + " Time INTEGER, Notes TEXT)",
        "CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, Number INTEGER, Task TEXT,"
            + " Participants INTEGER DEFAULT 1, ServiceGroups INTEGER DEFAULT 0, Disabled INTEGER DEFAULT 0,"
            + " Midweek INTEGER DEFAULT 1, Weekend INTEGER DEFAULT 1, Elders INTEGER DEFAULT 0,"
            + " Assistants INTEGER DEFAULT 0, BaptizedBrothers INTEGER DEFAULT 0, PublishersMale INTEGER DEFAULT 0,"
            + " BaptizedSisters INTEGER DEFAULT 0)",
        "CREATE TABLE participants_tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, idTask INTEGER REFERENCES tasks(_id),"
            + " idParticipant INTEGER REFERENCES students(_id), Frequency INTEGER DEFAULT 100)",
        "CREATE TABLE tasks_assignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER, Month INTEGER,"
            + " Day INTEGER, YearWeek INTEGER, MonthWeek INTEGER, DayWeek INTEGER, Type INTEGER DEFAULT 0,"
            + " Enabled INTEGER DEFAULT 1, Notes TEXT)",
        "CREATE TABLE tasks_assignees (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idTaskAssignment INTEGER REFERENCES tasks_assignments(_id), idTask INTEGER REFERENCES tasks(_id),"
            + " idAssigned INTEGER, idGroup INTEGER REFERENCES groups(_id))",
        "CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Street TEXT, City TEXT,"
            + " idGroup INTEGER REFERENCES groups(_id), IdParent INTEGER, Transport INTEGER DEFAULT 0,"
            + " Pioneer INTEGER DEFAULT 0, Elder INTEGER DEFAULT 0, Servant INTEGER DEFAULT 0,"
            + " BaptizedBrother INTEGER DEFAULT 0, Notes TEXT)",
        "CREATE TABLE arrangements (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER, Month INTEGER, Day INTEGER,"
            + " DayOfWeek INTEGER, HourStart TEXT, HourEnd TEXT, idLocation INTEGER REFERENCES locations(_id),"
            + " idGroup INTEGER REFERENCES groups(_id), Publishers INTEGER DEFAULT 0, Shifts INTEGER DEFAULT 0,"
            + " idConductor INTEGER REFERENCES students(_id), IdParent INTEGER, YearIni INTEGER, MonthIni INTEGER,"
            + " DayIni INTEGER, YearEnd INTEGER, MonthEnd INTEGER, DayEnd INTEGER, Notes TEXT)",
        "CREATE TABLE arrangements_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idArrangement INTEGER REFERENCES arrangements(_id), idGroup INTEGER REFERENCES groups(_id))",
        "CREATE TABLE arrangements_conductors (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idArrangement INTEGER REFERENCES arrangements(_id), idConductor INTEGER REFERENCES students(_id))",
        "CREATE TABLE arrangements_slots (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idArrangement INTEGER REFERENCES arrangements(_id), SlotIndex INTEGER, HourStart TEXT, HourEnd TEXT,"
            + " idPublisher INTEGER REFERENCES students(_id))",
        "CREATE TABLE publishers_schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idPublisher INTEGER REFERENCES students(_id), YearIni INTEGER, MonthIni INTEGER, DayIni INTEGER,"
            + " YearEnd INTEGER, MonthEnd INTEGER, DayEnd INTEGER, Availability INTEGER, Notes TEXT)",
        "CREATE TABLE publishers_schedules_slots (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " idSchedule INTEGER REFERENCES publishers_schedules(_id), DayOfWeek INTEGER, HourStart TEXT,"
            + " HourEnd TEXT)",
        // Every dated assignment of a person, whatever its table. Kind: the part code of a student
        // part (Assistant 1 for the assistant), the role code of a meeting role (-250 prayer, -260
        // chairman, -270 treasures, -280 gems, -290 counselor, -400 living, -410 congregation study,
        // -420 reader, -430 weekend chairman, -440 weekend reader), -300 weekend speaker, -500
        // field-service conductor, -510 field-service publisher, -1000 minus the task id for a task.
        "CREATE VIEW person_dates AS SELECT *, Year*10000+Month*100+Day AS k FROM ("
            + " SELECT idStudent AS idPerson, Year, Month, Day, Assignment AS Kind, _id AS idRow, 0 AS Assistant,"
            + " NULL AS HourStart, Hall FROM assignments WHERE idStudent IS NOT NULL"
            + " UNION ALL SELECT idAssistant, Year, Month, Day, Assignment, _id, 1, NULL, Hall FROM assignments"
            + " WHERE idAssistant IS NOT NULL"
            + MEETING_ROLE_DATES
            + " UNION ALL SELECT idChairman, Year, Month, Day, -430, _id, 0, NULL, 0 FROM publictalks_assignments"
            + " WHERE idChairman IS NOT NULL AND idCongregation IS NULL"
            + " UNION ALL SELECT idReader, Year, Month, Day, -440, _id, 0, NULL, 0 FROM publictalks_assignments"
            + " WHERE idReader IS NOT NULL AND idCongregation IS NULL"
            + " UNION ALL SELECT idPrayerC, Year, Month, Day, -250, _id, 0, NULL, 0 FROM publictalks_assignments"
            + " WHERE idPrayerC IS NOT NULL AND idCongregation IS NULL"
            + " UNION ALL SELECT idStudent, Year, Month, Day, -300, _id, 0, NULL, 0 FROM publictalks_assignments"
            + " WHERE idStudent IS NOT NULL"
            + " UNION ALL SELECT idConductor, Year, Month, Day, -500, _id, 0, HourStart, 0 FROM arrangements"
            + " WHERE idConductor IS NOT NULL AND Year IS NOT NULL"
            + " UNION ALL SELECT sl.idPublisher, a.Year, a.Month, a.Day, -510, a._id, 0, sl.HourStart, 0"
            + " FROM arrangements_slots sl JOIN arrangements a ON a._id=sl.idArrangement"
            + " WHERE sl.idPublisher IS NOT NULL AND a.Year IS NOT NULL"
            + " UNION ALL SELECT g.idAssigned, t.Year, t.Month, t.Day, -1000-g.idTask, t._id, 0, NULL, 0"
            + " FROM tasks_assignees g JOIN tasks_assignments t ON t._id=g.idTaskAssignment WHERE g.idAssigned IS NOT NULL)",
    };

    /**
     * Passes a null cursor factory, so cursors are the platform default. The file is neither
     * opened nor created until the helper is first asked for a database.
     */
    public ScheduleOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema yet, and inside its own
     * transaction. A statement that throws therefore rolls back the whole schema, and the open
     * fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One execSQL per statement with no bind arguments, since every string is fixed text built
        // at class load.
        for (String sql : SCHEMA) db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
