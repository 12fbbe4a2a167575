package report;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/** The columns of a sheet export: cursor column name, header title and width, in order. */
public class ColumnLayout {
    /** Sheet title line. */
    public String title;
    /** An empty line between the title rows and the table (set by the caller). */
    public boolean header;
    /** Import format: no title rows, header row with the column titles as the import reads them. */
    public boolean forImport;
    /** Same as {@link #forImport}. */
    public boolean importMode;

    final Context context;
    final Cursor cursor;
    final List<Column> columns = new ArrayList<>();

    static final class Column {
        final String name;
        final String title;
        final float width;

        Column(String name, String title, float width) {
            this.name = name;
            this.title = title;
            this.width = width;
        }
    }

    public ColumnLayout(Activity activity, Cursor cursor) {
        this.context = activity;
        this.cursor = cursor;
    }

    public void addColumnText(String column, String title, float width) {
        columns.add(new Column(column, title, width));
    }

    public void addColumn(String column, String title, float width) {
        addColumnText(column, title, width);
    }

    public void column(String column, String title, float width) {
        addColumnText(column, title, width);
    }

    public void addColumn(String column, int titleRes, float width) {
        addColumnText(column, context.getString(titleRes), width);
    }

    public void columnKey(String column, int titleRes, float width) {
        addColumn(column, titleRes, width);
    }

    /** Layout column widths are weights; this many characters per unit. */
    static final float WIDTH_CHARS = 8f;

    public boolean isImport() {
        return forImport || importMode;
    }

    public boolean withHeader() {
        return header;
    }

    /**
     * Writes the cursor into the sheet from the sheet's next row: a header row of the column
     * titles, then one row per record, through the callback's hooks (see {@link CellCallback}).
     */
    public void writeTo(TableBuilder.Sheet sheet, Cursor cursor, CellCallback callback) {
        TableBuilder.TableModel model = (TableBuilder.TableModel) sheet;
        int size = columns.size();
        int[] colIdx = new int[size];
        TableBuilder.CellSpan headerStyle = model.getTextFormat();
        TableBuilder.TableModel.RowWriter header = model.newRow(model.getNextRow());
        model.setNextRow(header.index + 1);
        for (int i = 0; i < size; i++) {
            Column column = columns.get(i);
            colIdx[i] = cursor == null ? -1 : cursor.getColumnIndex(column.name);
            if (!model.widths.containsKey(i)) {
                model.setColumnWidth(i, column.width * WIDTH_CHARS);
            }
            header.text(i, column.title).style(headerStyle);
            if (callback != null) {
                TableBuilder.TableModel.CellData cell = new TableBuilder.TableModel.CellData(i, headerStyle);
                callback.onRowEnd(model, cursor, colIdx[i], cell, header);
                callback.layoutCell(model, cursor, colIdx[i], cell, header);
                callback.onCellStyle(model, cursor, colIdx[i], cell, header);
                callback.onCell((TableBuilder.Sheet) model, cursor, colIdx[i], cell, header);
            }
        }
        // a callback may have moved the header row or the row counter down
        model.setNextRow(Math.max(model.getNextRow(), header.index + 1));
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        do {
            TableBuilder.TableModel.RowWriter row = model.newRow(model.getNextRow());
            model.setNextRow(row.index + 1);
            for (int i = 0; i < size; i++) {
                boolean handled = callback != null
                        && (callback.onCell(model, cursor, colIdx[i], i, row)
                        || callback.shouldSkipCell(model, cursor, colIdx[i], i, row)
                        || callback.handleCell(model, cursor, colIdx[i], i, row)
                        || callback.writeCell(model, cursor, colIdx[i], i, row));
                if (!handled && colIdx[i] >= 0) {
                    writeValue(cursor, colIdx[i], row, i);
                }
                if (callback != null) {
                    callback.onRowStart(model, cursor, colIdx[i], i, row);
                    callback.drawCell(model, cursor, colIdx[i], i, row);
                    callback.onCellWritten(model, cursor, colIdx[i], i, row);
                    callback.afterCell(model, cursor, colIdx[i], i, row);
                }
            }
        } while (cursor.moveToNext());
    }

    /** Writes the cursor value as it is stored: numbers as numbers, text as text, null as nothing. */
    static void writeValue(Cursor cursor, int colIdx, TableBuilder.Sheet.Row row, int col) {
        switch (cursor.getType(colIdx)) {
            case Cursor.FIELD_TYPE_INTEGER:
                row.number(col, (double) cursor.getLong(colIdx));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                row.number(col, cursor.getDouble(colIdx));
                break;
            case Cursor.FIELD_TYPE_NULL:
                break;
            default:
                row.text(col, cursor.getString(colIdx));
                break;
        }
    }
}
