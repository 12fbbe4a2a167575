/*
 * Supplies the rows of a choice dialog from a list of ModeState items, in which header rows are
 * shown but cannot be picked. Each row is drawn with the platform's one-line list layout, and
 * header rows are bold and dimmed. Each option carries an int type, which serves as the row id,
 * plus an optional object tag.
 */
package data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter of a choice dialog (AlertDialog.Builder.setAdapter): option rows, and header rows that
 * cannot be chosen.
 */
public class ModeAdapter extends BaseAdapter {
    private final Context context;
    private final List<? extends ModeState> items;

    public ModeAdapter(Context context, List<? extends ModeState> items) {
        this.context = context;
        this.items = items;
    }

    /** A row of the dialog: a header ({@code new ModeState(label)}) or an option with its type. */
    public static class ModeState {
        private final int type;
        private final String label;
        private final boolean header;
        private Object tag;

        /** A header row. */
        public ModeState(String label) {
            // Headers get type 0, so their item id is 0 as well.
            this(0, label, true);
        }

        /** An option row. */
        public ModeState(int type, String label) {
            this(type, label, false);
        }

        private ModeState(int type, String label, boolean header) {
            this.type = type;
            this.label = label;
            this.header = header;
        }

        public boolean isHeader() {
            return header;
        }

        public int getType() {
            return type;
        }

        /**
         * Same value as getType and getItemId.
         */
        public int getId() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        /** The text of the row (an address or a phone number in the contact dialogs). */
        public String getValue() {
            // getValue, getContact and toString all return the label.
            return label;
        }

        public String getContact() {
            return label;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        /**
         * getData and getTag read one field, so setData replaces any tag that was set earlier.
         */
        public Object getData() {
            return tag;
        }

        public void setData(String data) {
            this.tag = data;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ModeState getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids repeat when two options share a type, and every header has id 0.
        return items.get(position).getType();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled header rows cannot be clicked or chosen in the dialog.
        return !items.get(position).isHeader();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Separate view types keep a bold, dimmed header view from being recycled as an option
        // row, which is never reset to normal style.
        return items.get(position).isHeader() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModeState item = items.get(position);
        // The cast holds because simple_list_item_1 is a single TextView, and views recycled by
        // this adapter come from that layout.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(item.getLabel());
        if (item.isHeader()) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setAlpha(0.7f);
        }
        return view;
    }
}
