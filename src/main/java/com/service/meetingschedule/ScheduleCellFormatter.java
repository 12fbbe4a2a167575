/*
 * Customizes header layout and cell output for exported tables of publisher and public-speaker
 * lists; ScheduleLoadTask passes it to the export as its cell callback. layoutCell receives a
 * CellContext per column and, in the Publishers list mode, builds an extra header row with merged
 * group captions. It stores that row, its style and a row index in fields. drawCell and
 * shouldSkipCell work per data cell from cursor values, covering flags, frequencies, sex and
 * status. Column 0 must be laid out first, because that call sets isPublisher, currentRow,
 * currentCell and nextColumn for the other columns.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import report.CellCallback;
import report.TableBuilder;

class ScheduleCellFormatter implements CellCallback {
    /**
     * Supplies the menu id, the list fragment and the activity used for strings and resources.
     */
    final ScheduleLoadTask loadTask;
    /**
     * Set during the column 0 layout for the four publisher and public-speaker menu ids. For any
     * other id it keeps its earlier value, which starts as false.
     */
    public boolean isPublisher;
    /**
     * Set to one past the row index at the end of the column 0 layout; drawCell passes it to
     * spanCell.
     */
    int nextColumn;
    /**
     * Caption style and caption row, created only in the publisher branch of the column 0 layout.
     * The later publisher branches write through them, so they stay null unless column 0 took that
     * path.
     */
    TableBuilder.CellSpan currentCell;
    TableBuilder.TableModel.RowWriter currentRow;

    ScheduleCellFormatter(ScheduleLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    /**
     * Cells are matched by cursor column index. For the assignment and privilege flag columns it
     * calls spanCell with nextColumn and the previous row index; any other cell past the first
     * only gets the model's cell style. A name that is absent from the cursor makes getColumnIndex
     * return -1, which never equals a real column, so names belonging to other list modes simply
     * do not match.
     */
    @Override
    public void drawCell(TableBuilder.TableModel model, Cursor values, int col, int cellIdx, TableBuilder.TableModel.RowWriter row) {
        // A person without a name shows the fixed "not assigned" text in the first column.
        if (cellIdx == 0 && utils.StringUtils.isEmpty(values.getString(col)))
            row.setText(cellIdx, this.loadTask.activity.getString(2131755590)).setStyle(model.getCellStyle());
        else if (col == values.getColumnIndex("BibleReading") || col == values.getColumnIndex("Assistant") || col == values.getColumnIndex("InitialCall")
                || col == values.getColumnIndex("ReturnVisits") || col == values.getColumnIndex("Explaining") || col == values.getColumnIndex("BibleStudy")
                || col == values.getColumnIndex("Talk") || col == values.getColumnIndex("Pioneer") || col == values.getColumnIndex("Prayers")
                || col == values.getColumnIndex("ChairmanLAMM") || col == values.getColumnIndex("Treasures") || col == values.getColumnIndex("Gems")
                || col == values.getColumnIndex("discussion") || col == values.getColumnIndex("Counselor") || col == values.getColumnIndex("Living")
                || col == values.getColumnIndex("CongregationBS") || col == values.getColumnIndex("ReaderBS") || col == values.getColumnIndex("Chairman")
                || col == values.getColumnIndex("ReaderW") || col == values.getColumnIndex("PublicWitnessing") || col == values.getColumnIndex("FieldServiceMeeting"))
            row.spanCell(cellIdx, this.nextColumn, row.index - 1).setStyle(model.getCellStyle());
        else
            row.getCell(cellIdx).setStyle(model.getCellStyle());
    }

    /**
     * Column 0 takes the first branch and sets the shared state. Later columns add captions or
     * merges only when isPublisher is true, and do nothing otherwise.
     */
    @Override
    public void layoutCell(TableBuilder.TableModel model, Cursor values, int col, TableBuilder.TableModel.CellContext ctx, TableBuilder.TableModel.RowWriter row) {
        if (ctx.column == 0) {
            switch (loadTask.menuItemId) {
                case R.id.export_publishers:
                case R.id.export_public_speakers:
                case R.id.share_publishers:
                case R.id.share_public_speakers:
                    isPublisher = MeetingListFragment.getListMode(this.loadTask.queryFactory) == MeetingListFragment.ListMode.Publishers;
                    break;
            }
            if (isPublisher) {
                // Publisher lists get an extra header row with bordered, centered group captions
                ctx.getStyle().borders.edge.style = TableBuilder.BorderStyles.BorderStyle.thin;
                currentCell = model.createStyle(ctx.getStyle());
                currentCell.borders = model.createBorders();
                currentCell.borders.edge.style = TableBuilder.BorderStyles.BorderStyle.thin;
                currentCell.alignment = new TableBuilder.CellAlignment(TableBuilder.CellAlignment.HorizontalAlignment.Center, TableBuilder.CellAlignment.VerticalAlignment.Center);
                // Example: with row.index 3, currentRow is created at row 3, column 0 is merged
                // from row 3 to row 4, and row.index and model.rowIndex both become 4. The regular
                // header therefore moves one row down, below the caption row.
                currentRow = model.createRow(row.index);
                model.mergeCells(ctx.column, currentRow.index, ctx.column, row.index = model.rowIndex = row.index + 1);
            } else {
                // Otherwise the header stays on one row, with height 12 and font style 1 on the
                // model's text format.
                row.setHeight(12.0f);
                model.getTextFormat().font.style = 1;
            }
            // Computed after any shift, so it is 5 in the publisher example above and row.index +
            // 1 otherwise.
            nextColumn = row.index + 1;
        } else if (col == values.getColumnIndex("PublicWitnessing")) {
            if (isPublisher) {
                // The caption spans PublicWitnessing and the next two columns, which
                // ScheduleLoadTask adds as PublicWitnessingFrequency and PublicMetropolitan;
                // reordering those columns changes what the caption covers.
                currentRow.setText(ctx.column, loadTask.queryFactory.context.getString(2131755496)).setStyle(currentCell);
                model.mergeCells(ctx.column, currentRow.index, ctx.column + 2, currentRow.index);
            }
        } else if (col == values.getColumnIndex("FieldServiceMeeting")) {
            if (isPublisher) {
                // Spans this column and the next, which is FieldServiceMeetingFrequency in the
                // layout order.
                currentRow.setText(ctx.column, loadTask.queryFactory.context.getString(2131755474)).setStyle(currentCell);
                model.mergeCells(ctx.column, currentRow.index, ctx.column + 1, currentRow.index);
            }
        } else if (col != values.getColumnIndex("FieldServiceMeetingFrequency") && col != values.getColumnIndex("PublicWitnessingFrequency") && col != values.getColumnIndex("PublicMetropolitan")) {
            if (isPublisher) {
                // All other columns are merged down from the caption row to the header row. The
                // three excluded columns sit under a group caption instead.
                model.mergeCells(ctx.column, currentRow.index, ctx.column, row.index);
            }
        }
    }

    /**
     * Returns true for the cells it fills itself (SexMF and Status) and for flag or frequency
     * cells whose value counts as empty. Flag columns return true only for 0, and non-zero flags
     * return false. Any column not listed also returns false.
     */
    @Override
    public boolean shouldSkipCell(TableBuilder.TableModel model, Cursor values, int col, int cellIdx, TableBuilder.TableModel.RowWriter row) {
        if (col == values.getColumnIndex("SexMF")) {
            // A value of 1 selects the first string resource, and any other value, including 0,
            // selects the second.
            row.setText(cellIdx, values.getInt(col) == 1 ? this.loadTask.activity.getString(2131755666) : this.loadTask.activity.getString(2131755664));
            return true;
        }
        else if (col == values.getColumnIndex("BibleReading") || col == values.getColumnIndex("Assistant") || col == values.getColumnIndex("InitialCall")
                || col == values.getColumnIndex("ReturnVisits") || col == values.getColumnIndex("Explaining") || col == values.getColumnIndex("BibleStudy") || col == values.getColumnIndex("Talk")
                || col == values.getColumnIndex("Pioneer")) {
            if (values.getInt(col) == 0) return true;
        } else if (col == values.getColumnIndex("Prayers") || col == values.getColumnIndex("ChairmanLAMM") || col == values.getColumnIndex("Treasures") || col == values.getColumnIndex("Gems")
                || col == values.getColumnIndex("discussion") || col == values.getColumnIndex("Counselor") || col == values.getColumnIndex("Living") || col == values.getColumnIndex("CongregationBS")
                || col == values.getColumnIndex("ReaderBS") || col == values.getColumnIndex("Chairman") || col == values.getColumnIndex("ReaderW")) {
            if (values.getInt(col) == 0) return true;
        } else if (col == values.getColumnIndex("FieldServiceMeeting") || col == values.getColumnIndex("PublicWitnessing") || col == values.getColumnIndex("PublicMetropolitan")) {
            if (values.getInt(col) == 0) return true;
        } else if (col == values.getColumnIndex("Frequency") || col == values.getColumnIndex("PublicWitnessingFrequency") || col == values.getColumnIndex("FieldServiceMeetingFrequency")) {
            // A frequency counts as empty when it is null or exactly 100: for example, 100 returns
            // true and 50 falls through to false.
            if (values.isNull(col) || values.getInt(col) == 100) return true;
        } else if (col == values.getColumnIndex("Status")) {
            // Status is an index into a string-array resource. An index outside 0 to length-1 sets
            // no text, but the method still returns true.
            int idx = values.getInt(col);
            String[] points = loadTask.activity.getResources().getStringArray(2130903181);
            if (idx >= 0 && idx < points.length)
                row.setText(cellIdx, points[idx]);
            return true;
        }

        return false;
    }
}
