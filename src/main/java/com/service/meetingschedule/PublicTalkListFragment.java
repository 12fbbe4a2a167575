package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.ListAdapter;

import java.util.Arrays;

import data.FilterableCursorAdapter.SuggestionAdapter;
import data.ListAdapterBase;

/** The adapters that list public talks as their number and title. */
public final class PublicTalkListFragment {
    private PublicTalkListFragment() {
    }

    /** Suggestions for a talk field; the caller sets the query. */
    public static SuggestionAdapter createAdapter(Context context) {
        return talkAdapter(context, null);
    }

    /** The talks of the cursor, for a chooser dialog. */
    public static ListAdapter createTalkAdapter(Activity activity, Cursor talks) {
        return talkAdapter(activity, talks);
    }

    private static ListAdapterBase talkAdapter(Context context, Cursor talks) {
        return new ListAdapterBase(context, android.R.layout.simple_list_item_2, talks, Arrays.asList("Number", "Title"),
                Arrays.asList(android.R.id.text1, android.R.id.text2));
    }
}
