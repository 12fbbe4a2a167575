/*
 * Presents a list of ScheduleDatabase.MeetingItem objects as an Android cursor with fourteen fixed
 * columns. The constructor fixes the column names in index order, and getType, getInt, getLong,
 * getString and isNull all switch on that same index, so names and switch cases must stay aligned.
 * Each of these reads the item at the inherited position and casts the raw list element. isNull
 * decides which cells count as empty, and getString checks it first, so empty cells read as null
 * rather than as a number.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;

import java.util.ArrayList;
import java.util.List;

import cursors.AbstractCursor;
import utils.StringUtils;

public class MeetingCursor extends AbstractCursor {

    /**
     * Raw list of row items; each element is cast to ScheduleDatabase.MeetingItem when read, so an
     * element of any other type fails with ClassCastException at that point.
     */
    private List meetingList;

    public MeetingCursor(List meetingList) {
        super(meetingList);
        this.meetingList = meetingList;
        // The position in this list is the column index used by every switch below: 0 _id, 1–2
        // week type and special event, 3–5 prior date, 6–8 current date, 9 Meeting, 10–13 text
        // fields.
        columnNames = new ArrayList<String>();
        columnNames.add("_id");
        columnNames.add("WeekType");
        columnNames.add("idSpecialEvent");
        // The prior date columns take their names from ScheduleDatabase constants, while the
        // current date uses the literal names Year, Month and Day.
        columnNames.add(ScheduleDatabase.PRIOR_YEAR);
        columnNames.add(ScheduleDatabase.PRIOR_MONTH);
        columnNames.add(ScheduleDatabase.PRIOR_DAY);
        columnNames.add("Year");
        columnNames.add("Month");
        columnNames.add("Day");
        columnNames.add("Meeting");
        columnNames.add("Caption");
        columnNames.add("Assignment");
        columnNames.add("Notes");
        columnNames.add("AttendantListIds");
    }

    @Override
    public byte[] getBlob(int i) {
        return new byte[0];
    }

    /**
     * Columns 0–9 report integer and 10–13 report string, matching the getter that carries their
     * data; any other index reports FIELD_TYPE_NULL. The type is fixed per column and ignores
     * isNull, so a row with WeekType 0 still reports integer for column 1.
     */
    @Override
    public int getType(int column) {
        switch (column) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return FIELD_TYPE_INTEGER;
            case 10:
            case 11:
            case 12:
            case 13:
                return FIELD_TYPE_STRING;
            default:
                return FIELD_TYPE_NULL;
        }
    }

    @Override
    public short getShort(int i) {
        return 0;
    }

    /**
     * Returns the field behind the column for the item at the current position; columns 10–13 and
     * out-of-range indexes match no case and return 0. It does not consult isNull, so check that
     * first for columns 3–8: a null prior or now makes these reads throw NullPointerException.
     */
    @Override
    public int getInt(int column) {
        int ret = 0;
        switch (column) {
            case 0:
                // _id and idSpecialEvent are narrowed with an int cast here; getLong returns them
                // without the cast.
                ret = (int) ((ScheduleDatabase.MeetingItem) meetingList.get(position))._id;
                break;
            case 1:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).WeekType;
                break;
            case 2:
                ret = (int) ((ScheduleDatabase.MeetingItem) meetingList.get(position)).idSpecialEvent;
                break;
            case 3:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Year;
                break;
            case 4:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Month;
                break;
            case 5:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Day;
                break;
            case 6:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Year;
                break;
            case 7:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Month;
                break;
            case 8:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Day;
                break;
            case 9:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).Meeting;
                break;
        }
        return ret;
    }

    /**
     * Same column mapping as getInt, widened to long; unmatched columns, including the text
     * columns 10–13, return 0L.
     */
    @Override
    public long getLong(int column) {
        long ret = 0L;
        switch (column) {
            case 0:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position))._id;
                break;
            case 1:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).WeekType;
                break;
            case 2:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).idSpecialEvent;
                break;
            case 3:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Year;
                break;
            case 4:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Month;
                break;
            case 5:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Day;
                break;
            case 6:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Year;
                break;
            case 7:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Month;
                break;
            case 8:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Day;
                break;
            case 9:
                ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).Meeting;
                break;
        }
        return ret;
    }

    @Override
    public float getFloat(int i) {
        return 0.0f;
    }

    @Override
    public double getDouble(int i) {
        return 0.0d;
    }

    /**
     * Returns null for any column that isNull reports as empty, before the item is read. For
     * example, with WeekType 0, getString(1) and getString(2) are null even though getInt gives
     * numbers for them. Numeric columns become text through String.valueOf, columns 10–13 are
     * returned as stored, and an index that isNull treats as non-null but no case matches stays
     * null.
     */
    @Override
    public String getString(int column) {
        String ret = null;
        if (isNull(column)) ret = null;
        else {
            switch (column) {
                case 0:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position))._id);
                    break;
                case 1:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).WeekType);
                    break;
                case 2:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).idSpecialEvent);
                    break;
                case 3:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Year);
                    break;
                case 4:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Month);
                    break;
                case 5:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.Day);
                    break;
                case 6:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Year);
                    break;
                case 7:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Month);
                    break;
                case 8:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.Day);
                    break;
                case 9:
                    ret = String.valueOf(((ScheduleDatabase.MeetingItem) meetingList.get(position)).Meeting);
                    break;
                case 10:
                    ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).Caption;
                    break;
                case 11:
                    ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).Assignment;
                    break;
                case 12:
                    ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).Notes;
                    break;
                case 13:
                    ret = ((ScheduleDatabase.MeetingItem) meetingList.get(position)).AttendantListIds;
                    break;
            }
        }
        return ret;
    }

    @Override
    public void copyStringToBuffer(int column, CharArrayBuffer buf) {
    }

    /**
     * Every case assigns the flag, so the initial true never survives: columns 0, 9 and any
     * unlisted index fall to default and are never null. Text columns 10–13 are null when
     * StringUtils.isNullOrEmpty reports their value as null or empty.
     */
    @Override
    public boolean isNull(int column) {
        // idSpecialEvent counts as null whenever WeekType is 0, whatever its own value. Columns
        // 3–5 are null when prior is null or empty. Columns 6–8 are null when now is null
        // or empty.
        boolean isNull = true;
        switch (column) {
            case 1:
            case 2:
                // Column 1 shares this test, so WeekType itself reads as null when it is 0.
                isNull = (((ScheduleDatabase.MeetingItem) meetingList.get(position)).WeekType == 0);
                break;
            case 3:
            case 4:
            case 5:
                isNull = (((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior != null && !((ScheduleDatabase.MeetingItem) meetingList.get(position)).prior.isEmpty()) ? false : true;
                break;
            case 6:
            case 7:
            case 8:
                isNull = (((ScheduleDatabase.MeetingItem) meetingList.get(position)).now != null && !((ScheduleDatabase.MeetingItem) meetingList.get(position)).now.isEmpty()) ? false : true;
                break;
            case 10:
                isNull = StringUtils.isNullOrEmpty(((ScheduleDatabase.MeetingItem) meetingList.get(position)).Caption);
                break;
            case 11:
                isNull = StringUtils.isNullOrEmpty(((ScheduleDatabase.MeetingItem) meetingList.get(position)).Assignment);
                break;
            case 12:
                isNull = StringUtils.isNullOrEmpty(((ScheduleDatabase.MeetingItem) meetingList.get(position)).Notes);
                break;
            case 13:
                isNull = StringUtils.isNullOrEmpty(((ScheduleDatabase.MeetingItem) meetingList.get(position)).AttendantListIds);
                break;
            default:
                isNull = false;
                break;
        }
        return isNull;
    }

}
