package data;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.List;

import lists.BaseListFragment;

/**
 * The app's list adapter: a SimpleCursorAdapter built from lists of column names and view ids.
 * A row that starts a section of a {@link BaseListFragment.SectionCursor} also shows the group
 * header layout above it (the header's views are bound like the row's). With a section column,
 * the adapter indexes the rows by that column's first letter for the fast scroller.
 */
public class ListAdapterBase extends SimpleCursorAdapter implements SectionIndexer,
        FilterableCursorAdapter.SuggestionAdapter, FilterableCursorAdapter.StudentsAdapter {

    private static final int VIEW_ROW = 0;
    private static final int VIEW_SECTION_START = 1;

    private final int groupLayout;
    private final String sectionColumn;
    private AlphabetIndexer indexer;

    public ListAdapterBase(Context context, int layout, int groupLayout, Cursor cursor, List<String> from,
                           List<Integer> to, int flags, String sectionColumn) {
        super(context, layout, cursor, toArray(from), toIds(to), flags);
        this.groupLayout = groupLayout;
        this.sectionColumn = sectionColumn;
        updateIndexer(cursor);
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

    private boolean startsSection(int position) {
        Cursor cursor = getCursor();
        return groupLayout != 0 && cursor instanceof BaseListFragment.SectionCursor
                && ((BaseListFragment.SectionCursor) cursor).isSectionStart(position);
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
        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(inflater.inflate(groupLayout, box, false));
        box.addView(newView(mContext, getCursor(), box));
        return box;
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
