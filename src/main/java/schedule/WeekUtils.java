package schedule;

/** Rules on the rows of the week lists. */
public final class WeekUtils {
    private WeekUtils() {
    }

    /** Whether a row id is that of a special-event week: those rows have negative ids. */
    public static boolean isSpecialWeek(long id) {
        return id < 0;
    }
}
