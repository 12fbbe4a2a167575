package compat;

/** The menu item calls under the name some callers use: the same as {@link MenuItemHelper}. */
public final class SearchMenuHelper extends MenuItemHelper {
    private SearchMenuHelper() {
    }
}
