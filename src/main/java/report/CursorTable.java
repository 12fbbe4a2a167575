package report;

import android.app.Activity;
import android.database.Cursor;

/** The column layout under the name some callers use: the same as {@link ColumnLayout}. */
public class CursorTable extends ColumnLayout {
    public CursorTable(Activity activity, Cursor cursor) {
        super(activity, cursor);
    }

    public void addColumn(String column, String title, float width) {
        addColumnText(column, title, width);
    }
}
