/*
 * Extends the subject rule to two date views: after the parent handles the subject, each date is
 * hidden while checked or when empty.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StudentRowDatesClickable extends StudentRowClickable {

	private TextView firstDate = null, secondDate = null;
	
	public StudentRowDatesClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		
		// find date views if not already found
        if (firstDate == null) {
        	// Each date view is looked up once on first use and then cached, like the subject
        	// view.
        	firstDate = findViewById(R.id.firstDate);
        }
        setTextVisibility(firstDate);
        if (secondDate == null) {
        	secondDate = findViewById(R.id.secondDate);
        }
        setTextVisibility(secondDate);
	}
}
