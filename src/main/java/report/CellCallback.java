package report;

import android.database.Cursor;

/**
 * Hooks of the sheet writer, each a no-op by default. Arguments: the sheet, the cursor (on the
 * record being written), the cursor column index of the layout column, the sheet column (or the
 * header cell) and the row.
 * <ul>
 * <li>Header cell, once per layout column: {@code onRowEnd}, {@code layoutCell},
 * {@code onCellStyle} and {@code onCell(.., Cell, ..)}.</li>
 * <li>Data cell, before the writer writes the cursor value: {@code onCell(.., int, ..)},
 * {@code shouldSkipCell}, {@code handleCell} and {@code writeCell}; true from any of them means
 * the cell is done and the value is not written.</li>
 * <li>After a data cell: {@code onRowStart}, {@code drawCell}, {@code onCellWritten} and
 * {@code afterCell}.</li>
 * </ul>
 */
public interface CellCallback {
    // header cell
    default void onRowEnd(TableBuilder.TableModel sheet, Cursor cursor, int colIndex,
                          TableBuilder.TableModel.CellContext cell, TableBuilder.TableModel.RowWriter row) {
    }

    default void layoutCell(TableBuilder.TableModel sheet, Cursor cursor, int colIndex,
                            TableBuilder.TableModel.CellContext cell, TableBuilder.TableModel.RowWriter row) {
    }

    default void onCellStyle(TableBuilder.TableModel sheet, Cursor cursor, int colIndex,
                             TableBuilder.TableModel.CellData cell, TableBuilder.TableModel.RowWriter row) {
    }

    default void onCell(TableBuilder.Sheet sheet, Cursor cursor, int colIndex,
                        TableBuilder.Sheet.Cell cell, TableBuilder.Sheet.Row row) {
    }

    // data cell, before it is written
    default boolean onCell(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, int column,
                           TableBuilder.TableModel.RowWriter row) {
        return false;
    }

    default boolean shouldSkipCell(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, int column,
                                   TableBuilder.TableModel.RowWriter row) {
        return false;
    }

    default boolean handleCell(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, int column,
                               TableBuilder.TableModel.RowWriter row) {
        return false;
    }

    default boolean writeCell(TableBuilder.Sheet sheet, Cursor cursor, int colIndex, int column,
                              TableBuilder.Sheet.Row row) {
        return false;
    }

    // data cell, after it is written
    default void onRowStart(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, int column,
                            TableBuilder.TableModel.RowWriter row) {
    }

    default void drawCell(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, int column,
                          TableBuilder.TableModel.RowWriter row) {
    }

    default void onCellWritten(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, int column,
                               TableBuilder.TableModel.RowWriter row) {
    }

    default void afterCell(TableBuilder.Sheet sheet, Cursor cursor, int colIndex, int column,
                           TableBuilder.Sheet.Row row) {
    }
}
