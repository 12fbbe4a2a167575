package data;

/** Holder of the ORDER BY builder under the name some callers use. */
public final class DbQuery {
    private DbQuery() {
    }

    /** The same as {@link SqlHelper.OrderBuilder}. */
    public static class OrderBy extends SqlHelper.OrderBuilder {
        public OrderBy(String table, boolean ascending) {
            super(table, ascending);
        }
    }
}
