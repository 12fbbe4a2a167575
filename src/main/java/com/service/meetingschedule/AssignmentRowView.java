/*
 * Shows one assignment time slot as a row inflated from a layout, with a title line and a status
 * line. setData stores the slot, gives the row an id derived from the slot index and fills both
 * texts through refreshView, which can be called again after the slot changes. Click listeners set
 * on the row and clicks performed on it are both routed to the inner container view, so the
 * container is the part that reacts.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AssignmentRowView extends RelativeLayout {

	private final Context context;
	private ServiceAssignmentDetailSave.TimeSlot assignment;
	private final RelativeLayout container;
	// display for description (title, time etc.)
	private final TextView titleView, statusView;
	/**
	 * Passed to getPublisherText so the title text can differ for a selected row.
	 */
	boolean selected;
	
	/**
	 * Rebuilds both texts from the current slot, so setData must have run first.
	 */
	public void refreshView() {
		titleView.setText(assignment.getPublisherText(context, selected));
		
		// set the status text
		if (assignment.publishers != null && assignment.publishers.hasName()) {
			statusView.setText(assignment.publishers.names);
		} else {
			// With no publisher object or no name, a fixed string resource is shown instead of
			// names.
			statusView.setText(2131755833);
		}
	}
	
	public ServiceAssignmentDetailSave.TimeSlot getAssignment() {
		return assignment;
	}
	
	@Override
	public boolean performClick() {
		super.performClick();
		// The row's own click handling runs first, then the container's click, whose result is
		// returned.
		return container.performClick();
	}
	
	public void setData(ServiceAssignmentDetailSave.TimeSlot assignment) {
		this.assignment = assignment;
		// The id is the negated slot index, for example index 3 gives id -3.
		setId(-assignment.index);
		refreshView();
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Listeners go to the container rather than to this row, matching performClick above.
		container.setOnClickListener(l);
	}
	
	public AssignmentRowView(Context context, boolean selected) {
		super(context);
		
		this.context = context;
		this.selected = selected;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(2131493001, this, true);

        // find views
        container = findViewById(R.id.container);
		titleView = findViewById(R.id.title);
		statusView = findViewById(R.id.statusText);
	}
}
