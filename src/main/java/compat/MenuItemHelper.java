package compat;

import android.view.MenuItem;
import android.view.View;

/** Menu item calls of the action bar. */
public class MenuItemHelper {
    protected MenuItemHelper() {
    }

    /** Expands the item's action view (the search field); true when it expanded. */
    public static boolean expand(MenuItem item) {
        return item != null && item.expandActionView();
    }

    public static void setShowAsAction(MenuItem item, int flags) {
        item.setShowAsAction(flags);
    }

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }
}
