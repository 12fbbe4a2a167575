package data;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/** SQL helpers of the lists. */
public final class SqlHelper {
    /** Preference: persons are sorted by last name first (default: first name first). */
    public static final String PREF_SORT_LAST_NAME_FIRST = "SortByLastName";

    private SqlHelper() {
    }

    /** Whether the user sorts persons by last name first. */
    public static boolean isLastNameFirst(Context context) {
        return context != null
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SORT_LAST_NAME_FIRST, false);
    }

    /**
     * Builds the terms of an ORDER BY clause (without the keywords), returned by {@link #toString()}.
     * A term is [table.]column and its direction; a null or empty table gives no prefix. Terms
     * added without a direction take the builder's.
     */
    public static class OrderBuilder {
        protected final String table;
        protected boolean ascending;
        /** Whether terms of the default direction are written with it. */
        protected boolean directionSet = true;
        private final List<Object[]> terms = new ArrayList<>();

        public OrderBuilder(String table, boolean ascending) {
            this.table = table;
            this.ascending = ascending;
        }

        /** Adds a term; {@code asc} null = the builder's direction. */
        protected void add(String table, String column, Boolean asc) {
            String name = table == null || table.isEmpty() ? column : table + "." + column;
            terms.add(new Object[]{name, asc});
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Object[] t : terms) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(t[0]);
                Boolean asc = (Boolean) t[1];
                if (asc != null) {
                    sb.append(asc ? " ASC" : " DESC");
                } else if (directionSet) {
                    sb.append(ascending ? " ASC" : " DESC");
                }
            }
            return sb.toString();
        }

        // ---- one column ----

        public void orderBy(String column) {
            add(null, column, null);
        }

        public void thenBy(String table, String column) {
            add(table, column, null);
        }

        public void addColumn(String column) {
            add(null, column, null);
        }

        public void addColumn(String table, String column) {
            add(table, column, null);
        }

        public void addQualifiedColumn(String table, String column) {
            add(table, column, null);
        }

        public void addField(String column) {
            add(null, column, null);
        }

        public void addField(String table, String column) {
            add(table, column, null);
        }

        public void addField(String column, boolean asc) {
            add(null, column, asc);
        }

        public void addOrder(String table, String column) {
            add(table, column, null);
        }

        public void addOrder(String table, String column, boolean asc) {
            add(table, column, asc);
        }

        public void addSortedColumn(String table, String column, boolean asc) {
            add(table, column, asc);
        }

        public void addJoinedColumn(String table, String column, boolean asc) {
            add(table, column, asc);
        }

        /** A frequency or sum column (or expression) in the builder's direction. */
        public void addSumField(String column) {
            add(null, column, null);
        }

        /** A column against the builder's direction. */
        public void addDescendingColumn(String table, String column) {
            add(table, column, !ascending);
        }

        /** A 0/1 flag column: the rows where it is set come first. */
        public void addFlagOnly(String table, String column) {
            add(table, column, false);
        }

        /** The Year, Month and Day columns of a date stored as YearX, MonthX, DayX. */
        public void addDateColumn(String name) {
            add(null, "Year" + name, null);
            add(null, "Month" + name, null);
            add(null, "Day" + name, null);
        }

        /** Terms of the default direction are written with the direction given to the builder. */
        public void setAscending() {
            directionSet = true;
        }

        // ---- person names ----

        private void names(boolean lastNameFirst, boolean reverse) {
            boolean asc = reverse != ascending;
            add(null, lastNameFirst ? "LastName" : "FirstName", asc);
            add(null, lastNameFirst ? "FirstName" : "LastName", asc);
        }

        /** First name, then last name; {@code reverse} turns the builder's direction round. */
        public void addFirstName(boolean reverse) {
            names(false, reverse);
        }

        public void addLastName(boolean reverse) {
            names(true, reverse);
        }

        public void addLastNameOrder(boolean reverse) {
            names(true, reverse);
        }

        /** The names in the order the user chose. */
        public void addFullName(Context context, boolean reverse) {
            names(isLastNameFirst(context), reverse);
        }

        public void addNameColumns(Context context, boolean reverse) {
            names(isLastNameFirst(context), reverse);
        }

        public void finish(Context context, boolean reverse) {
            names(isLastNameFirst(context), reverse);
        }

        /** The default order: first name, then last name. */
        public void addDefault(boolean reverse) {
            names(false, reverse);
        }

        public void addDefaultOrder(boolean reverse) {
            names(false, reverse);
        }

        /** The last tie-breaker: the row id. */
        public void addTerminal(boolean reverse) {
            add(null, "_id", reverse != ascending);
        }
    }

    /** The ORDER BY builder under the name some callers use. */
    public static class OrderBy extends OrderBuilder {
        public OrderBy(String table, boolean ascending) {
            super(table, ascending);
        }
    }

    /** The ORDER BY builder under the name some callers use. */
    public static class QueryBuilder extends OrderBuilder {
        public QueryBuilder(String table, boolean ascending) {
            super(table, ascending);
        }
    }
}
