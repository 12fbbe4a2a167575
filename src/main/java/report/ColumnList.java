package report;

import android.app.Activity;
import android.database.Cursor;

/** The column layout under the name some callers use: the same as {@link ColumnLayout}. */
public class ColumnList extends ColumnLayout {
    /** Same as {@link #header}. */
    public boolean headerEnabled;

    public ColumnList(Activity activity, Cursor cursor) {
        super(activity, cursor);
    }

    public void addTextColumn(String column, String title, float width) {
        addColumnText(column, title, width);
    }

    @Override
    public boolean withHeader() {
        return header || headerEnabled;
    }
}
