/*
 * Header fragment of the schedule activity that picks a meeting date, showing the date, its
 * number, a spinner of meetings and two option checkboxes. The back and forward buttons move the
 * meeting in place by one step, look up its new index, hand it to the activity and select the
 * matching pager page. A spinner selection only selects the pager page. The meeting and its index
 * survive recreation through the saved state bundle. refreshViews does nothing until onCreateView
 * has found the views and a meeting is set, so setMeeting may be called before the view exists.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.service.common.MeetingDates;

import base.DetailFragment.BaseFragment;

public class MeetingFragment extends BaseFragment {

	/**
	 * Set in onAttach and cleared in onDetach; the listeners and preference access go through it.
	 */
	private  ScheduleActivity scheduleActivity;
	private MeetingDates.CalendarDate meeting;
	private int meetingIndex;
	private TextView titleView = null, numberView;
	private Spinner spinner;
	private CheckBox optionCheckBox, titlesCheckBox;
	
	/**
	 * Guarded so calls before onCreateView or before setMeeting are ignored.
	 */
	private void refreshViews() {
		if (titleView != null && meeting != null) {
			// set title according to new meeting
			titleView.setText(MeetingDates.formatDate(scheduleActivity, meeting.date));
			// also update text in second subtitle
			numberView.setText(String.valueOf(meeting.number));
			// update spinner position as well
			spinner.setSelection(meetingIndex);
			// reset titles checkbox if not week with assignments
			if (AssignmentDetailSave.hasAssignments(meeting)) {
				titlesCheckBox.setEnabled(true);
			} else {
				// Unchecking here fires the checked-change listener if it is set, so the stored
				// titles preference also becomes false.
				titlesCheckBox.setChecked(false);
				titlesCheckBox.setEnabled(false);
			}
		}
	}
	
	/**
	 * The index is found for the already moved meeting before the activity and pager are told.
	 * refreshViews then sets the spinner to that same index, so the spinner listener sees no
	 * change and does not select the page again.
	 */
	private void updateMeetingPosition() {
		meetingIndex = ScheduleActivity.findMeetingIndex(scheduleActivity, meeting);
		scheduleActivity.setMeeting(meeting);
		// force the pager to synchronize with the new fragment
		scheduleActivity.selectPage(meetingIndex);
		refreshViews();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (meeting != null) {
			meeting.saveState(outState);
		}
		// Read back under the same key in onCreate.
		outState.putInt("MeetingIndex", meetingIndex);
	}
	
	public void setMeeting(MeetingDates.CalendarDate date, int index) {
		meeting = date;
		meetingIndex = index;
		refreshViews();
	}
	
	public boolean isOptionChecked() {
		return optionCheckBox.isChecked();
	}
	
	public boolean isTitlesChecked() {
		return titlesCheckBox.isChecked();
	}
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		scheduleActivity = (ScheduleActivity) activity;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// restore meeting date
    	if (savedInstanceState != null) {
    		// Rebuilds the meeting from the fields that saveState wrote into the bundle.
    		meeting = new MeetingDates.CalendarDate(savedInstanceState);
        	meetingIndex = savedInstanceState.getInt("MeetingIndex");
    	}
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(2131492994, container, false);
		
		titleView = rootView.findViewById(R.id.date);
		numberView = rootView.findViewById(R.id.number);
		spinner = rootView.findViewById(R.id.meetings);
		optionCheckBox = rootView.findViewById(R.id.optionCheckBox);
		titlesCheckBox = rootView.findViewById(R.id.titlesCheckBox);
		// Preferences come from the activity, so the titles checkbox is only restored and watched
		// while attached.
		if (scheduleActivity != null) {
			SharedPreferences prefs = scheduleActivity.getPreferences(Context.MODE_PRIVATE);
			boolean titlesOnly =  prefs.getBoolean("titles", false);
			titlesCheckBox.setChecked(titlesOnly);
			titlesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each toggle is stored at once under titles and becomes the starting state
					// the next time the view is created.
					scheduleActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("titles", isChecked).apply();
				}
				
			});
		}
		// Called after the views are found, so a meeting set earlier through setMeeting is shown
		// now.
		refreshViews();
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Skips positions equal to the current index, such as the selection refreshViews
				// makes, so the pager is only moved for a real change.
				if (meetingIndex != position) {
					meetingIndex = position;
					// force the pager to synchronize with the new fragment 
					scheduleActivity.selectPage(meetingIndex);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			
		});
		
		Button back = rootView.findViewById(R.id.metDateBackButton);
		Button fwd = rootView.findViewById(R.id.metDateFwdButton);
		
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves the shared meeting object itself, so the activity sees the same changed
				// date.
				meeting.move(-1);
				updateMeetingPosition();
			}
			
		});
		fwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				meeting.move(1);
				updateMeetingPosition();
			}
			
		});
		
		return rootView;
	}
	
    @Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment keeps no reference to an activity it has left.
		scheduleActivity = null;
	}
}
