/*
 * Holds one menu row: a fixed id plus title and icon resource ids set once by the constructor, and
 * an enabled flag that starts true and is the only mutable state.
 */
package menu;

/** A row of the drawer's action menu ({@code analytics.AnalyticsTracker}). */
public class MenuEntry {
    private final int id;
    private final int titleRes;
    private final int iconRes;
    private boolean enabled = true;

    public MenuEntry(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
