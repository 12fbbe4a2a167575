package data;

/** Holder of the ORDER BY builder under the name some callers use. */
public final class SortQuery {
    private SortQuery() {
    }

    /**
     * The same as {@link SqlHelper.OrderBuilder}, except that its terms carry no direction (SQL's
     * ascending) until {@link #setAscending()} applies the builder's.
     */
    public static class Builder extends SqlHelper.OrderBuilder {
        public Builder(String table, boolean ascending) {
            super(table, ascending);
            directionSet = false;
        }
    }
}
