/*
 * Formats the cells of the invitation export. onCell compares its row argument with column indices
 * of the cursor: true means the cell was written here or left empty on purpose, and false leaves
 * the cell to the caller's default writing. onRowEnd prepares the state that onCell reads, so
 * idColumn and the three styles exist only after onRowEnd has been called with the StudentName
 * column index. Rows whose _id is 0 act as heading rows: the date cell gets a short label, and the
 * other columns checked here are left empty in hintStyle.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import com.service.common.MeetingDates;

import report.CellCallback;
import report.TableBuilder;
import utils.StringUtils;

class InvitationRowCallback implements CellCallback {
    /**
     * Index of the _id column, assigned in onRowEnd; until then it holds 0.
     */
    int idColumn;
    /**
     * The three styles are created together in onRowEnd and are null before that.
     */
    TableBuilder.CellSpan textStyle;
    TableBuilder.CellSpan hintStyle;
    TableBuilder.CellSpan titleStyle;
    final InvitationExportTask task;

    @Override
    public void onRowStart(TableBuilder.TableModel sheet, Cursor cursor, int row, int col,
                           TableBuilder.TableModel.RowWriter first) {
    }

    InvitationRowCallback(InvitationExportTask task) {
        this.task = task;
    }

    @Override
    public void onRowEnd(TableBuilder.TableModel sheet, Cursor cursor, int row, TableBuilder.TableModel.CellContext last,
                         TableBuilder.TableModel.RowWriter first) {
        // On the StudentName match the styles and idColumn are created again each time this branch
        // runs, replacing any earlier ones.
        if (row == cursor.getColumnIndex("StudentName")) {
            idColumn = cursor.getColumnIndex("_id");
            textStyle = sheet.newCell();
            textStyle.font = sheet.styles.newFont();
            textStyle.font.bold = true;
            textStyle.alignment = new TableBuilder.CellAlignment();
            textStyle.alignment.wrap = 1;
            titleStyle = sheet.newCell();
            titleStyle.alignment = new TableBuilder.CellAlignment(TableBuilder.CellAlignment.VerticalAlignment.Left);
            titleStyle.alignment.wrap = 1;
            hintStyle = sheet.newCell();
            hintStyle.font = sheet.styles.newDefaultFont();
        } else if (row == cursor.getColumnIndex("Title")) {

            // Joins the cell at last.column with the one just before it in row first.index, so
            // Number and Title, which carry the same heading text, span one cell there.
            sheet.merge(last.column - 1, first.index, last.column, first.index);

        }
    }

    @Override
    public boolean onCell(TableBuilder.TableModel sheet, Cursor cursor, int row, int col,
                          TableBuilder.TableModel.RowWriter r) {
        if (row == cursor.getColumnIndex("Year")) {
            MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(cursor);
            // Reads _id by name rather than through idColumn, so the date cell does not depend on
            // onRowEnd having run. A heading row is made taller and gets the short label; a data
            // row gets the long label indented by four spaces.
            if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                r.height(4.0f);
                r.text(col, date.toLabel(task.activity)).style(hintStyle);
            } else r.text(col, "    " + date.toLongLabel(task.activity));
            return true;
        } else if (row == cursor.getColumnIndex("Congregation")) {
            if (cursor.getLong(idColumn) == 0) {
                r.empty(col).style(hintStyle);
                return true;
            } else if (cursor.getLong(cursor.getColumnIndex("idCongregation")) == 0) {
                r.text(col, task.activity.getString(R.string.no_confirmation_received)).style(textStyle);
                return true;
            }
        } else if (row == cursor.getColumnIndex("Coordinator")) {
            if (cursor.getLong(idColumn) == 0) {
                r.empty(col).style(hintStyle);
                return true;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no Contact
            // column; otherwise the coordinator and contact values are joined by
            // StringUtils.combine.
            r.text(col, StringUtils.combine(cursor.getString(row), cursor.getString(cursor.getColumnIndexOrThrow("Contact"))));
            return true;
        } else if (row == cursor.getColumnIndex("Number")) {
            if (cursor.getLong(idColumn) == 0) {
                r.empty(col).style(hintStyle);
                return true;
            } else if (cursor.getInt(row) == 0) {
                return true;
            } else return false;
        } else if (row == cursor.getColumnIndex("Title")) {
            if (cursor.getLong(idColumn) == 0) {
                r.empty(col).style(hintStyle);
                return true;
            } else if (cursor.isNull(row)) {
                r.text(col, task.activity.getString(R.string.cancelled)).style(textStyle);
                return true;
            } else {
                r.text(col, cursor.getString(row)).style(titleStyle);
                return true;
            }
        } else if (row == cursor.getColumnIndex("StudentName")) {
            if (cursor.getLong(idColumn) == 0) {
                r.empty(col).style(hintStyle);
                return true;
            } else if (cursor.getInt(cursor.getColumnIndex("Confirmed")) == 0) {
                r.text(col, StringUtils.formatLabelValue(task.activity, task.activity.getString(R.string.schedule_uncertain),
                        cursor.getString(row))).style(textStyle);
                return true;
            }
        }
        // Columns not matched above, such as Notes, are written by the caller.
        return false;
    }
}
