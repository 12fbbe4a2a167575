package schedule;

import data.SqlHelper;

/** Listener interfaces of the database screens, and the ORDER BY builder under another name. */
public final class DbHandle {
    private DbHandle() {
    }

    /** Told when the data shown changed. */
    public interface DataListener {
    }

    /** The same as {@link SqlHelper.OrderBuilder}. */
    public static class QueryBuilder extends SqlHelper.OrderBuilder {
        public QueryBuilder(String table, boolean ascending) {
            super(table, ascending);
        }
    }
}
