/*
 * A checkable row that hides its subject text while it is checked or when the text is empty, and
 * shows it otherwise. The rule is applied again on every change of the checked state.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.service.common.widgets.RowCheckClickable;

import utils.StringUtils;

public class StudentRowClickable extends RowCheckClickable {

	private TextView name = null;
	
	public StudentRowClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		
		// find name view if not already found
        if (name == null) {
        	// Looked up on the first setChecked and then cached.
        	name = findViewById(R.id.subject);
        }
        
        setTextVisibility(name);
	}
	
	/**
	 * Protected so subclasses apply the same rule to their own text views, using the checked field
	 * of the base row.
	 */
	protected void setTextVisibility(TextView subject) {
        if (checked || StringUtils.isEmpty(subject)) {
        	// hidden while checked or when there is no text
        	subject.setVisibility(View.GONE);
        } else {
        	subject.setVisibility(View.VISIBLE);
        }
	}

}
