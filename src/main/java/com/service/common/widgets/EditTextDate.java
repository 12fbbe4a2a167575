package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatEditText;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.meetingschedule.R;

/**
 * A date field: it shows its CalendarDate as text and can't be typed into; a tap opens a date
 * picker. The value may be empty (a new CalendarDate()). Each change, from the picker or from
 * setDate/setToday, is reported to the OnChangedListener. In a Bundle the value is stored as
 * Year/Month/Day plus an optional suffix, like CalendarDate itself.
 */
public class EditTextDate extends AppCompatEditText implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {

	private CalendarDate date;
	private CommonUtils.OnChangedListener changedListener;

	public EditTextDate(Context context) {
		this(context, null);
	}

	public EditTextDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		setKeyListener(null);
		setCursorVisible(false);
		setFocusableInTouchMode(false);
		setOnClickListener(this);
		date = new CalendarDate();
	}

	/** A copy of the value; an empty date when none is set, never null. */
	public CalendarDate getDate() {
		return date == null ? new CalendarDate() : date.copy();
	}

	public CalendarDate getCalendarDate() {
		return getDate();
	}

	public CalendarDate getDateValue() {
		return getDate();
	}

	/** Sets the value (null means empty), shows it and tells the listener. */
	public void setDate(CalendarDate value) {
		date = value == null || value.isEmpty() ? new CalendarDate() : value.copy();
		setText(date.isEmpty() ? "" : date.format(getContext()));
		setError(null);
		if (changedListener != null) {
			changedListener.onChanged(this);
		}
	}

	/** Sets the value stored in the bundle as Year/Month/Day; no bundle means empty. */
	public void setDate(Bundle bundle) {
		setDate(bundle == null ? new CalendarDate() : new CalendarDate(bundle));
	}

	public void setToday() {
		setDate(MeetingDates.today());
	}

	/** Clears the error mark; the value stays. */
	public void reset() {
		setError(null);
	}

	public boolean isEmpty() {
		return date == null || date.isEmpty();
	}

	public boolean isUnset() {
		return isEmpty();
	}

	/** A disabled field keeps its date: the picker does not open. */
	public boolean isLocked() {
		return !isEnabled();
	}

	/**
	 * An empty required field is marked with an error (and takes the focus when focus is true)
	 * and gives false; otherwise the mark is cleared and the result is true.
	 */
	public boolean validate(boolean focus, boolean required) {
		if (required && isEmpty()) {
			setError(getContext().getString(R.string.common_required));
			if (focus) {
				setFocus();
			}
			return false;
		}
		setError(null);
		return true;
	}

	public boolean validateDate(boolean focus, boolean required) {
		return validate(focus, required);
	}

	public boolean checkValue(boolean focus, boolean required) {
		return validate(focus, required);
	}

	public boolean isValid(boolean focus, boolean required) {
		return validate(focus, required);
	}

	/** Brings the field into view and gives it the focus. */
	public void setFocus() {
		setFocusableInTouchMode(true);
		requestFocus();
		setFocusableInTouchMode(false);
		requestRectangleOnScreen(new android.graphics.Rect(0, 0, getWidth(), getHeight()));
	}

	public void setOnChangedListener(CommonUtils.OnChangedListener listener) {
		changedListener = listener;
	}

	public void saveState(Bundle bundle) {
		saveState(bundle, "");
	}

	public void saveState(Bundle bundle, String suffix) {
		getDate().saveTo(bundle, suffix);
	}

	public void saveDate(Bundle bundle) {
		saveState(bundle, "");
	}

	public void saveToBundle(Bundle bundle) {
		saveState(bundle, "");
	}

	public void saveToBundle(Bundle bundle, String suffix) {
		saveState(bundle, suffix);
	}

	/** Reads the value saved with the same suffix; missing keys give an empty date. */
	public void restoreState(Bundle bundle, String suffix) {
		setDate(bundle == null ? new CalendarDate() : new CalendarDate(bundle, suffix));
	}

	public void loadFromBundle(Bundle bundle, String suffix) {
		restoreState(bundle, suffix);
	}

	@Override
	public void onClick(View view) {
		if (isLocked()) {
			return;
		}
		CalendarDate shown = isEmpty() ? MeetingDates.today() : date;
		DatePickerDialog dialog = new DatePickerDialog(getContext(), this, shown.year, shown.month, shown.day);
		if (!isEmpty()) {
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.common_clear),
				(d, which) -> setDate(new CalendarDate()));
		}
		dialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		setDate(new CalendarDate(year, month, dayOfMonth));
	}

	/** The date as shown; empty text when there is no date. */
	@Override
	public String toString() {
		return getText() == null ? "" : getText().toString();
	}
}
