package analytics;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import menu.MenuEntry;

/** The action menu of the navigation drawer: a vertical list of rows with icon and text. */
public class AnalyticsTracker extends LinearLayout {

    /** Told when a row is clicked. */
    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(MenuEntry item);
    }

    private OnMenuItemSelectedListener listener;

    public AnalyticsTracker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** Appends a clickable row. */
    public void addItem(int id, int titleRes, int iconRes) {
        final MenuEntry entry = new MenuEntry(id, titleRes, iconRes);
        TextView row = new TextView(getContext());
        row.setTag(entry);
        row.setText(titleRes);
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        row.setCompoundDrawablePadding(dp(16));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(48));
        row.setPadding(dp(16), 0, dp(16), 0);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entry.isEnabled() && listener != null) {
                    listener.onMenuItemSelected(entry);
                }
            }
        });
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Appends a divider line. */
    public void addSeparator() {
        View line = new View(getContext());
        line.setBackgroundColor(0x1F000000);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        lp.setMargins(0, dp(4), 0, dp(4));
        addView(line, lp);
    }

    /** Enables or greys out the row added with {@code id}. */
    public void setEnabled(int id, boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row.getTag() instanceof MenuEntry && ((MenuEntry) row.getTag()).getId() == id) {
                ((MenuEntry) row.getTag()).setEnabled(enabled);
                row.setEnabled(enabled);
                row.setAlpha(enabled ? 1f : 0.4f);
            }
        }
    }
}
