package schedule;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/** Holder of {@link ModeState}, an entry of the navigation drawer and the filter mode of a list. */
public final class ScheduleMode {
    private ScheduleMode() {
    }

    /**
     * A drawer entry or filter mode: an id (negative ids are the app's filter codes), a label, an
     * optional subtitle and icon, and the option value currently chosen among {@link #setOptions}.
     * An entry without id and label is a separator; one made from a label alone is a header.
     */
    public static class ModeState implements Cloneable {
        static final String KEY_ID = "ModeId";
        static final String KEY_VALUE = "ModeValue";
        static final String KEY_LABEL = "ModeLabel";

        private int id;
        private String label;
        private String subtitle;
        private int iconRes;
        private Drawable icon;
        private boolean header;
        private boolean separator;
        private int value;
        private int[] options;
        private String key;
        private Object tag;

        /** A separator. */
        public ModeState() {
            separator = true;
        }

        /** A header. */
        public ModeState(String label) {
            this(label, true);
        }

        public ModeState(String label, boolean header) {
            this.label = label;
            this.header = header;
        }

        public ModeState(int id, String label) {
            this.id = id;
            this.value = id;
            this.label = label;
        }

        public ModeState(int id, String label, int iconRes) {
            this(id, label);
            this.iconRes = iconRes;
        }

        public ModeState(int id, String label, Drawable icon) {
            this(id, label);
            this.icon = icon;
        }

        public ModeState(int id, String label, String subtitle, int iconRes) {
            this(id, label, iconRes);
            this.subtitle = subtitle;
        }

        /** The mode {@code def} with the value saved under {@code key}, if any. */
        public ModeState(SharedPreferences prefs, String key, ModeState def) {
            copyFrom(def);
            this.key = key;
            this.value = prefs.getInt(key, def.value);
        }

        /** The mode {@code def} with the value saved under its default key, if any. */
        public ModeState(SharedPreferences prefs, ModeState def) {
            this(prefs, def.getDefaultKey(), def);
        }

        /** The mode saved by {@link #saveState(Bundle)}. */
        public ModeState(Bundle state) {
            this.id = state.getInt(KEY_ID);
            this.value = state.getInt(KEY_VALUE, id);
            this.label = state.getString(KEY_LABEL);
        }

        private void copyFrom(ModeState o) {
            id = o.id;
            label = o.label;
            subtitle = o.subtitle;
            iconRes = o.iconRes;
            icon = o.icon;
            header = o.header;
            separator = o.separator;
            value = o.value;
            options = o.options;
            key = o.key;
            tag = o.tag;
        }

        private String getDefaultKey() {
            return key != null ? key : "Mode" + id;
        }

        public int getId() {
            return id;
        }

        public int getCode() {
            return id;
        }

        public int getType() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getTitle() {
            return label;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getContact() {
            return label;
        }

        public int getIconRes() {
            return iconRes;
        }

        public Drawable getImage() {
            return icon;
        }

        public void setImage(Drawable icon) {
            this.icon = icon;
        }

        public boolean isHeader() {
            return header;
        }

        public boolean isSeparator() {
            return separator;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        /** The option chosen for this mode; its id until another is chosen. */
        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int[] getOptions() {
            return options;
        }

        /** The values this mode can take; a current value outside them becomes the first. */
        public void setOptions(int... values) {
            options = values;
            for (int v : values) {
                if (v == value) {
                    return;
                }
            }
            if (values.length > 0) {
                value = values[0];
            }
        }

        public void save(SharedPreferences prefs, String key) {
            prefs.edit().putInt(key, value).apply();
        }

        public void savePreference(SharedPreferences prefs, String key) {
            save(prefs, key);
        }

        public void saveDefaultPreference(SharedPreferences prefs) {
            save(prefs, getDefaultKey());
        }

        public void saveState(Bundle state) {
            state.putInt(KEY_ID, id);
            state.putInt(KEY_VALUE, value);
            state.putString(KEY_LABEL, label);
        }

        public void addToIntent(Intent intent) {
            intent.putExtra(KEY_ID, id);
            intent.putExtra(KEY_VALUE, value);
            intent.putExtra(KEY_LABEL, label);
        }

        @Override
        public ModeState clone() {
            try {
                return (ModeState) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
