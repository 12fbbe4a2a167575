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
    /** Write a title row above the header (set by the caller). */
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

    boolean isImport() {
        return forImport || importMode;
    }

    boolean withHeader() {
        return header;
    }

    public int size() {
        return columns.size();
    }
}
