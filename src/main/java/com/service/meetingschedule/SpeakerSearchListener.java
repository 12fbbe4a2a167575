/*
 * Passes each change in the search query to the speaker list fragment as its filter text.
 */
package com.service.meetingschedule;

import base.BaseListActivity;

class SpeakerSearchListener extends BaseListActivity.SearchListener {

	final SpeakerListActivity activity;

	SpeakerSearchListener(SpeakerListActivity listActivity) {
		// The qualified super call binds the inner base class to this activity instance.
		listActivity.super();
		activity = listActivity;
	}

	@Override
	public void onQueryChanged(String queryText) {
		SpeakerListActivity.getListFragment(
				activity).setFilter(queryText);
	}

}
