package base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the record fragments: it keeps the host as {@link #context}, the arguments as
 * {@link #extras} and the record's "_id" as {@link #recordId} (0 or less for a new record), and
 * calls {@link #initialize()} once the fragment's view exists.
 */
public abstract class DetailFragment extends Fragment {

    protected Context context;
    protected Bundle extras = new Bundle();
    protected long recordId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            extras = args;
            recordId = args.getLong("_id", 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialize();
    }

    /** Called when the view has been created; subclasses set up what needs their views. */
    protected void initialize() {
    }

    /** The record is not stored yet: it has no id. */
    public boolean isNewRecord() {
        return recordId <= 0;
    }

    /** The plain fragment base of the meeting pages: only the Fragment API is used. */
    public abstract static class BaseFragment extends Fragment {
    }

    /**
     * A read-only record view: {@link #itemData} holds the loaded record and
     * {@link #populateViews()} fills the views from it.
     */
    public abstract static class BaseDetailFragment extends DetailFragment {

        protected Bundle itemData;

        /** (Re)loads {@link #itemData} and fills the views. */
        protected abstract void populateViews();
    }
}
