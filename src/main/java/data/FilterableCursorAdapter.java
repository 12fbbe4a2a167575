package data;

import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * A cursor adapter that fills an AutoCompleteTextView: the callers set the query that runs for
 * the typed text and the text that a chosen row puts in the field. {@link ListAdapterBase}
 * implements it; the names below are the ones its callers declare their variables with.
 */
public interface FilterableCursorAdapter extends ListAdapter, Filterable {

    void setFilterQueryProvider(FilterQueryProvider filterQueryProvider);

    void setCursorToStringConverter(SimpleCursorAdapter.CursorToStringConverter cursorToStringConverter);

    interface SuggestionAdapter extends FilterableCursorAdapter {
    }

    interface StudentsAdapter extends FilterableCursorAdapter {
    }
}
