package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Root of a list row in a multiple-choice list: the ListView checks the row itself, the row shows
 * the checked state (state_checked and activated for its background) and passes it on to a
 * CheckBox inside it, if it has one.
 */
public class RowCheckClickable extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

	protected boolean checked;

	public RowCheckClickable(Context context) {
		super(context);
	}

	public RowCheckClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			setActivated(checked);
			refreshDrawableState();
		}
		checkChildren(this, checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE);
		}
		return state;
	}

	private static void checkChildren(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			} else if (child instanceof ViewGroup) {
				checkChildren((ViewGroup) child, checked);
			}
		}
	}
}
