/*
 * Passes layout inflation, colors and icons on to CommonUtils, and declares a refresh callback and
 * a holder of the selected section index that screens can share.
 */
package com.service.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class UiUtils {
    public interface Refresher {
        void refresh();
    }

    /** Holder of the selected section index. */
    public static class SettingsStore {
        /**
         * Public and mutable; callers read and write it directly.
         */
        public long index;
    }

    public static View inflate(Context c, int layoutRes) {
        return CommonUtils.inflate(c, layoutRes);
    }

    public static int getColor(Context c, int colorRes) {
        return CommonUtils.getColor(c, colorRes);
    }

    public static Drawable getAlertIcon(Context c) {
        return CommonUtils.getAlertIcon(c);
    }

    public static Drawable getIcon(Context c, int drawableRes) {
        return CommonUtils.getIcon(c, drawableRes);
    }
}
