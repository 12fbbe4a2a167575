/*
 * Checks the ORDER BY text built by three order builders, including table prefixes, directions and
 * the order of name columns, and shows that SortQuery.Builder writes a direction only after
 * setAscending.
 */
package data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import schedule.DbHandle;

public class SqlHelperTest {

    @Test
    public void orderTermsTakeTableDirectionAndNameOrder() {
        SqlHelper.OrderBy speakers = new SqlHelper.OrderBy("students", true);
        // Passing a table name prefixes the column, while null leaves it bare.
        speakers.addSortedColumn("students", "Rating", false);
        speakers.addColumn(null, "Congregation");
        speakers.addDescendingColumn(null, "Last");
        // With false, FirstName comes before LastName, whereas addLastName(true) below puts
        // LastName first.
        speakers.addNameColumns(null, false);
        assertEquals("students.Rating DESC, Congregation ASC, Last DESC, FirstName ASC, LastName ASC",
                speakers.toString());

        DbHandle.QueryBuilder students = new DbHandle.QueryBuilder("students", false);
        // The flag column is sorted descending.
        students.addFlagOnly(null, "AssignmentAssistant");
        students.addOrder(null, "MIN(TimeNext, TimePrev)", true);
        students.addLastName(true);
        assertEquals("AssignmentAssistant DESC, MIN(TimeNext, TimePrev) ASC, LastName ASC, FirstName ASC",
                students.toString());

        DbQuery.OrderBy dates = new DbQuery.OrderBy("publishers_schedules", true);
        // A date column expands into its Year, Month and Day parts, each taking the given suffix.
        dates.addDateColumn("Ini");
        assertEquals("YearIni ASC, MonthIni ASC, DayIni ASC", dates.toString());
    }

    @Test
    public void sortQueryBuilderWritesItsDirectionOnlyAfterSetAscending() {
        SortQuery.Builder plain = new SortQuery.Builder("specialweeks", false);
        plain.orderBy("WeekType");
        assertEquals("WeekType", plain.toString());
        // Before this call the column stands with no direction; afterwards DESC is appended.
        plain.setAscending();
        assertEquals("WeekType DESC", plain.toString());
    }
}
