package data;

import android.content.Context;

import java.util.List;

/**
 * The choice-dialog adapter under the name some callers use: the same as {@link ModeAdapter};
 * its rows are {@link ModeAdapter.ModeState}.
 */
public class ScheduleMode extends ModeAdapter {
    public ScheduleMode(Context context, List<? extends ModeState> items) {
        super(context, items);
    }
}
