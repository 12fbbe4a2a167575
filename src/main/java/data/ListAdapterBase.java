package data;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lists.BaseListFragment;

/**
 * The app's list adapter: a SimpleCursorAdapter built from lists of column names and view ids.
 * With a group header layout, the columns bound into views of that layout are the group: a row
 * whose group differs from the row before it starts a section and shows the header above it,
 * and rows show their group columns only there. With a section column, the adapter indexes the
 * rows by that column's first letter for the fast scroller.
 */
public class ListAdapterBase extends SimpleCursorAdapter implements SectionIndexer,
        FilterableCursorAdapter.SuggestionAdapter, FilterableCursorAdapter.StudentsAdapter {

    private static final int VIEW_ROW = 0;
    private static final int VIEW_SECTION_START = 1;

    private final int groupLayout;
    private final String sectionColumn;
    private AlphabetIndexer indexer;
    /** Per bound column: it belongs to the group header (null until the header layout is read). */
    private boolean[] headerColumns;
    private final Set<Integer> sectionStarts = new HashSet<>();

    public ListAdapterBase(Context context, int layout, int groupLayout, Cursor cursor, List<String> from,
                           List<Integer> to, int flags, String sectionColumn) {
        super(context, layout, cursor, toArray(from), toIds(to), flags);
        this.groupLayout = groupLayout;
        this.sectionColumn = sectionColumn;
        updateIndexer(cursor);
        findSections(cursor);
    }

    public ListAdapterBase(Context context, int layout, Cursor cursor, List<String> from, List<Integer> to) {
        this(context, layout, 0, cursor, from, to, 0, null);
    }

    static String[] toArray(List<String> from) {
        return from == null ? null : from.toArray(new String[0]);
    }

    static int[] toIds(List<Integer> to) {
        if (to == null) {
            return null;
        }
        int[] ids = new int[to.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = to.get(i);
        }
        return ids;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor old = super.swapCursor(cursor);
        updateIndexer(cursor);
        findSections(cursor);
        return old;
    }

    private void updateIndexer(Cursor cursor) {
        if (indexer != null) {
            indexer.setCursor(cursor);
        } else if (cursor != null && sectionColumn != null && cursor.getColumnIndex(sectionColumn) >= 0) {
            indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(sectionColumn),
                    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
    }

    /** The group columns are those whose view is in the header layout. */
    private boolean[] headerColumns() {
        if (headerColumns == null) {
            View header = LayoutInflater.from(mContext).inflate(groupLayout, null, false);
            headerColumns = new boolean[mTo.length];
            for (int i = 0; i < mTo.length; i++) {
                headerColumns[i] = header.findViewById(mTo[i]) != null;
            }
        }
        return headerColumns;
    }

    /** Marks the rows whose group columns differ from the previous row's. */
    private void findSections(Cursor cursor) {
        sectionStarts.clear();
        if (groupLayout == 0 || cursor == null || mFrom == null) {
            return;
        }
        if (cursor instanceof BaseListFragment.SectionCursor) {
            BaseListFragment.SectionCursor sections = (BaseListFragment.SectionCursor) cursor;
            for (int i = 0; i < cursor.getCount(); i++) {
                if (sections.isSectionStart(i)) {
                    sectionStarts.add(i);
                }
            }
            return;
        }
        boolean[] group = headerColumns();
        int position = cursor.getPosition();
        String previous = null;
        for (int row = 0; cursor.moveToPosition(row); row++) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < mFrom.length; i++) {
                if (group[i]) {
                    key.append(cursor.getString(mFrom[i])).append('\u0000');
                }
            }
            if (row == 0 || !key.toString().equals(previous)) {
                sectionStarts.add(row);
            }
            previous = key.toString();
        }
        cursor.moveToPosition(position);
    }

    private boolean startsSection(int position) {
        return sectionStarts.contains(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return startsSection(position) ? VIEW_SECTION_START : VIEW_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View view = convertView;
        if (view == null) {
            view = startsSection(position) ? newSectionView(parent) : newView(mContext, cursor, parent);
        }
        bindView(view, mContext, cursor);
        return view;
    }

    private View newSectionView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        SectionView box = new SectionView(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(inflater.inflate(groupLayout, box, false));
        box.addView(newView(mContext, getCursor(), box));
        return box;
    }

    /** Binds the group columns into the header of a section's first row, the others into the row. */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (groupLayout == 0) {
            super.bindView(view, context, cursor);
            return;
        }
        boolean[] group = headerColumns();
        View header = view instanceof SectionView ? ((SectionView) view).getChildAt(0) : null;
        View row = view instanceof SectionView ? ((SectionView) view).getChildAt(1) : view;
        ViewBinder binder = getViewBinder();
        for (int i = 0; i < mTo.length; i++) {
            if (group[i]) {
                View copy = row.findViewById(mTo[i]);
                if (copy != null) {
                    copy.setVisibility(View.GONE);
                }
            }
            View target = group[i] ? header : row;
            View v = target == null ? null : target.findViewById(mTo[i]);
            if (v == null) {
                continue;
            }
            if (binder == null || !binder.setViewValue(v, cursor, mFrom[i])) {
                String text = cursor.getString(mFrom[i]);
                if (v instanceof TextView) {
                    setViewText((TextView) v, text == null ? "" : text);
                } else if (v instanceof ImageView) {
                    setViewImage((ImageView) v, text == null ? "" : text);
                } else {
                    throw new IllegalStateException(v.getClass().getName() + " is not a view that can be bound by this SimpleCursorAdapter");
                }
            }
        }
    }

    /** The first row of a section: the group header above the row. */
    private static final class SectionView extends LinearLayout {
        SectionView(Context context) {
            super(context);
        }
    }

    @Override
    public Object[] getSections() {
        return indexer == null || getCursor() == null ? new Object[0] : indexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return indexer == null || getCursor() == null ? 0 : indexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer == null || getCursor() == null ? 0 : indexer.getSectionForPosition(position);
    }

    /** Rows of one layout; {@code sectionColumn} indexes them for the fast scroller. */
    public static class SimpleListAdapter extends ListAdapterBase {
        public SimpleListAdapter(Context context, int layout, Cursor cursor, List<String> from, List<Integer> to,
                                 int flags, String sectionColumn) {
            super(context, layout, 0, cursor, from, to, flags, sectionColumn);
        }
    }

    /** Rows that start a group show the group header layout above them. */
    public static class GroupedListAdapter extends ListAdapterBase {
        public GroupedListAdapter(Context context, int layout, int groupLayout, Cursor cursor, List<String> from,
                                  List<Integer> to) {
            super(context, layout, groupLayout, cursor, from, to, 0, null);
        }
    }

    /** The common type of the people-list adapters (with or without group headers). */
    public static class BaseCursorAdapter extends ListAdapterBase {
        public BaseCursorAdapter(Context context, int layout, int groupLayout, Cursor cursor, List<String> from,
                                 List<Integer> to, int flags, String sectionColumn) {
            super(context, layout, groupLayout, cursor, from, to, flags, sectionColumn);
        }
    }

    public static class ContactCursorAdapter extends BaseCursorAdapter {
        public ContactCursorAdapter(Context context, int layout, int groupLayout, Cursor cursor, List<String> from,
                                    List<Integer> to) {
            super(context, layout, groupLayout, cursor, from, to, 0, null);
        }
    }

    public static class StatusCursorAdapter extends BaseCursorAdapter {
        public StatusCursorAdapter(Context context, int layout, Cursor cursor, List<String> from, List<Integer> to,
                                   int flags, String sectionColumn) {
            super(context, layout, 0, cursor, from, to, flags, sectionColumn);
        }
    }

    public static class ScheduleAdapter extends ListAdapterBase {
        public ScheduleAdapter(Context context, int layout, int groupLayout, Cursor cursor, List<String> from,
                               List<Integer> to) {
            super(context, layout, groupLayout, cursor, from, to, 0, null);
        }
    }

    public static class ListCursorAdapter extends ListAdapterBase {
        public ListCursorAdapter(Context context, int layout, Cursor cursor, List<String> from, List<Integer> to) {
            super(context, layout, cursor, from, to);
        }
    }

    /** Holder of the row-to-text converter type of the suggestion fields. */
    public static final class FilterCursorAdapter {
        private FilterCursorAdapter() {
        }

        public interface CursorConverter extends SimpleCursorAdapter.CursorToStringConverter {
        }
    }
}
