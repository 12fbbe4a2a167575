package com.service.common.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.service.meetingschedule.R;

/**
 * A name field with suggestions. Besides its text it holds the row id of the chosen person, talk,
 * congregation or group (0 = none, free text). A search icon at its end reports a tap to the
 * search listener and a long press to the long-search listener. `modified` tells whether the
 * value changed since it was loaded.
 */
public class EditTextAutoComplete extends AppCompatAutoCompleteTextView implements TextWatcher {

	public boolean modified;

	private long rowId;
	private View.OnClickListener searchListener;
	private View.OnLongClickListener longSearchListener;
	private long iconDownTime = -1;

	public EditTextAutoComplete(Context context) {
		this(context, null);
	}

	public EditTextAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(1);
		addTextChangedListener(this);
	}

	public long getRowId() {
		return rowId;
	}

	public boolean hasRowId() {
		return rowId != 0;
	}

	/** Sets the id while a record is loaded: not a change. */
	public void setRowId(long id) {
		rowId = id;
	}

	/** Sets the id the user chose: clears the error mark and marks a change. */
	public void selectRowId(long id) {
		if (rowId != id) {
			modified = true;
		}
		rowId = id;
		setError(null);
	}

	public void updateRowId(long id) {
		selectRowId(id);
	}

	public void clearRowId() {
		selectRowId(0);
	}

	public void clearSelection() {
		clearRowId();
	}

	/** Empties the text without filtering or showing suggestions. */
	public void clearText() {
		setText("", false);
	}

	public void reset() {
		setError(null);
	}

	public void resetError() {
		setError(null);
	}

	/** Runs the validator on the current text, so that the id follows the text. */
	public void refresh() {
		performValidation();
	}

	public void prepareValidation() {
		performValidation();
		setError(null);
	}

	/** Empty is valid; text without a row id is an unknown name. */
	public boolean checkValid(boolean focus) {
		return check(focus, isTextEmpty() || hasRowId(), R.string.common_unknown_name);
	}

	/** A known name is required. */
	public boolean checkRequired(boolean focus) {
		return checkRequired(focus, rowId);
	}

	/** A name is required, and the caller's id for it must be set. */
	public boolean checkRequired(boolean focus, long id) {
		if (isTextEmpty()) {
			return check(focus, false, R.string.common_required);
		}
		return check(focus, id != 0, R.string.common_unknown_name);
	}

	/** Empty is valid; other text is validated and kept, with or without an id. */
	public boolean checkOptional(boolean focus) {
		if (!isTextEmpty()) {
			performValidation();
		}
		setError(null);
		return true;
	}

	/** Some text is required; it need not be a known name. */
	public boolean checkText(boolean focus) {
		return check(focus, !isTextEmpty(), R.string.common_required);
	}

	/** Empty is valid; typed text must have given the caller an id. */
	public boolean checkSelected(boolean focus, long id) {
		return check(focus, isTextEmpty() || id != 0, R.string.common_unknown_name);
	}

	public boolean checkSelection(boolean focus, long id) {
		return checkSelected(focus, id);
	}

	public boolean validateId(boolean focus, long id) {
		return checkSelected(focus, id);
	}

	private boolean check(boolean focus, boolean valid, int errorRes) {
		if (valid) {
			setError(null);
			return true;
		}
		setError(getContext().getString(errorRes));
		if (focus) {
			requestFocus();
		}
		return false;
	}

	private boolean isTextEmpty() {
		return getText() == null || TextUtils.isEmpty(getText().toString().trim());
	}

	public void setOnClickSearchListener(View.OnClickListener listener) {
		searchListener = listener;
		showSearchIcon();
	}

	public void setOnLongClickSearchListener(View.OnLongClickListener listener) {
		longSearchListener = listener;
		showSearchIcon();
	}

	private void showSearchIcon() {
		Drawable[] drawables = getCompoundDrawablesRelative();
		if (drawables[2] == null) {
			setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1],
				getContext().getDrawable(R.drawable.common_ic_search), drawables[3]);
		}
	}

	/** A touch on the search icon goes to the search listeners, not to the text. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (searchListener == null && longSearchListener == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (isOnIcon(event)) {
					iconDownTime = SystemClock.uptimeMillis();
					return true;
				}
				iconDownTime = -1;
				break;
			case MotionEvent.ACTION_UP:
				if (iconDownTime >= 0) {
					boolean longPress = SystemClock.uptimeMillis() - iconDownTime >= ViewConfiguration.getLongPressTimeout();
					iconDownTime = -1;
					if (isEnabled() && isOnIcon(event)) {
						if (longPress && longSearchListener != null) {
							longSearchListener.onLongClick(this);
						} else if (searchListener != null) {
							searchListener.onClick(this);
						}
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (iconDownTime >= 0) {
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				iconDownTime = -1;
				break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isOnIcon(MotionEvent event) {
		Drawable icon = getCompoundDrawablesRelative()[2];
		if (icon == null) {
			return false;
		}
		int width = icon.getBounds().width() + getCompoundDrawablePadding() + getPaddingEnd();
		if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
			return event.getX() <= width;
		}
		return event.getX() >= getWidth() - width;
	}

	/** Saves id, text and the modified flag under keys made from the view id. */
	public void saveState(Bundle bundle) {
		String key = "EditTextAutoComplete" + getId();
		bundle.putLong(key + "RowId", rowId);
		bundle.putString(key + "Text", getText() == null ? "" : getText().toString());
		bundle.putBoolean(key + "Modified", modified);
	}

	public void restoreState(Bundle bundle) {
		String key = "EditTextAutoComplete" + getId();
		if (bundle == null || !bundle.containsKey(key + "RowId")) {
			return;
		}
		setText(bundle.getString(key + "Text"), false);
		rowId = bundle.getLong(key + "RowId");
		modified = bundle.getBoolean(key + "Modified");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/** The suggestions are filtered with the typed text as a String, as the screens' filters read it. */
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		super.performFiltering(text == null ? null : text.toString(), keyCode);
	}

	/** Typing (the field has the focus) is a change; text set by the screen is not. */
	@Override
	public void afterTextChanged(Editable s) {
		if (isFocused()) {
			modified = true;
		}
	}
}
