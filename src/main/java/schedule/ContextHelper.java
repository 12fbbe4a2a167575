package schedule;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/** Helpers of the context menus of the schedule lists. */
public final class ContextHelper {
    private ContextHelper() {
    }

    /**
     * Whether the long-pressed row is a heading of the list (row id 0, or a row its adapter does
     * not enable); headings get no context menu.
     */
    public static boolean isHeader(ContextMenu.ContextMenuInfo menuInfo) {
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info.id == 0) {
            return true;
        }
        View row = info.targetView;
        if (row != null && row.getParent() instanceof AdapterView) {
            Object adapter = ((AdapterView<?>) row.getParent()).getAdapter();
            if (adapter instanceof ListAdapter && info.position >= 0
                    && info.position < ((ListAdapter) adapter).getCount()) {
                return !((ListAdapter) adapter).isEnabled(info.position);
            }
        }
        return false;
    }
}
