package cursors;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the cursors over a list of rows: the subclass fills {@link #columnNames} and reads the
 * row at {@link #position}.
 */
public abstract class AbstractCursor extends android.database.AbstractCursor {
    protected final List<?> rows;
    protected ArrayList<String> columnNames = new ArrayList<>();
    /** Index of the current row. */
    protected int position = -1;

    public AbstractCursor(List<?> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames.toArray(new String[0]);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        position = newPosition;
        return true;
    }
}
