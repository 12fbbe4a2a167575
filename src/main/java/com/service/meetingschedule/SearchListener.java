/*
 * Sends each changed search query from the student list activity to its pager adapter's filter.
 */
package com.service.meetingschedule;

import base.BaseListActivity.SearchableActivity;

class SearchListener extends SearchableActivity.QueryTextListener {
	
	final StudentListActivity activity;
	
	SearchListener(StudentListActivity activity) {
		// QueryTextListener is an inner class, so it needs the activity as its enclosing instance.
		activity.super();
		this.activity = activity;			
	}
	
	@Override
	public void onQueryChanged(String newText) {
		activity.pagerAdapter.filter(newText);
	}
}
