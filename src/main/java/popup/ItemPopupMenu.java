package popup;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/** A popup menu on an anchor view, filled from a menu resource. */
public class ItemPopupMenu extends PopupMenu {

    /** Told when an item of the menu is clicked. */
    public interface MenuItemSelectListener extends PopupMenu.OnMenuItemClickListener {
        @Override
        boolean onMenuItemClick(MenuItem item);
    }

    public ItemPopupMenu(Context context, View anchor, int menuRes, int gravity) {
        super(context, anchor, gravity);
        getMenuInflater().inflate(menuRes, getMenu());
    }
}
