package com.service.common.widgets;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;

import com.service.common.preferences.LanguagePreference;
import com.service.meetingschedule.R;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time field: its value is "HH:mm" (24 h, zero-padded, so that values compare as strings) or
 * empty. setText takes that form and shows it in 12 h or 24 h as LanguagePreference says. It
 * can't be typed into; a tap opens a time picker.
 */
public class EditTextHour extends AppCompatEditText implements View.OnClickListener,
		TimePickerDialog.OnTimeSetListener {

	private static final Pattern TIME = Pattern.compile("\\s*(\\d{1,2})[:.](\\d{2})\\s*(\\S+)?\\s*");

	/** "HH:mm", or null/"" when empty. Not initialised here: the super constructor sets it. */
	private String hour;

	public EditTextHour(Context context) {
		this(context, null);
	}

	public EditTextHour(Context context, AttributeSet attrs) {
		super(context, attrs);
		setKeyListener(null);
		setCursorVisible(false);
		setFocusableInTouchMode(false);
		setOnClickListener(this);
	}

	/** Takes "HH:mm" (or the shown 12 h form), keeps it as "HH:mm" and shows it formatted. */
	@Override
	public void setText(CharSequence text, BufferType type) {
		hour = parse(text);
		super.setText(hour.isEmpty() ? "" : format(getContext(), hour), type);
	}

	/** The value as "HH:mm", or "" when empty. */
	public String getHour() {
		return hour == null ? "" : hour;
	}

	/** The value as shown (12 h or 24 h), or "" when empty. */
	public String getHourFormated() {
		return isEmpty() ? "" : format(getContext(), hour);
	}

	public boolean isEmpty() {
		return hour == null || hour.isEmpty();
	}

	/** As EditTextDate.validate: an empty required field gets an error mark and gives false. */
	public boolean validate(boolean focus, boolean required) {
		if (required && isEmpty()) {
			setError(getContext().getString(R.string.common_required));
			if (focus) {
				setFocusableInTouchMode(true);
				requestFocus();
				setFocusableInTouchMode(false);
			}
			return false;
		}
		setError(null);
		return true;
	}

	public boolean checkValue(boolean focus, boolean required) {
		return validate(focus, required);
	}

	public void clearError() {
		setError(null);
	}

	@Override
	public void onClick(View view) {
		if (!isEnabled()) {
			return;
		}
		int h = 0, m = 0;
		if (!isEmpty()) {
			h = Integer.parseInt(hour.substring(0, 2));
			m = Integer.parseInt(hour.substring(3));
		}
		new TimePickerDialog(getContext(), this, h, m, !LanguagePreference.UseFormat12H(getContext())).show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
		setError(null);
	}

	/**
	 * "HH:mm" for "H:mm" or "HH.mm", also followed by the locale's AM/PM marker (or am/pm);
	 * "" for empty or unreadable text.
	 */
	static String parse(CharSequence text) {
		if (text == null) {
			return "";
		}
		Matcher matcher = TIME.matcher(text);
		if (!matcher.matches()) {
			return "";
		}
		int h = Integer.parseInt(matcher.group(1));
		int m = Integer.parseInt(matcher.group(2));
		String marker = matcher.group(3);
		if (marker != null) {
			String[] amPm = DateFormatSymbols.getInstance().getAmPmStrings();
			boolean pm = marker.equalsIgnoreCase(amPm[1]) || marker.equalsIgnoreCase("pm");
			boolean am = marker.equalsIgnoreCase(amPm[0]) || marker.equalsIgnoreCase("am");
			if ((!pm && !am) || h < 1 || h > 12) {
				return "";
			}
			h = h % 12 + (pm ? 12 : 0);
		}
		if (h > 23 || m > 59) {
			return "";
		}
		return String.format(Locale.US, "%02d:%02d", h, m);
	}

	/** "HH:mm" as shown: "h:mm AM/PM" when LanguagePreference asks for 12 h, else unchanged. */
	static String format(Context context, String value) {
		if (!LanguagePreference.UseFormat12H(context)) {
			return value;
		}
		int h = Integer.parseInt(value.substring(0, 2));
		String[] amPm = DateFormatSymbols.getInstance().getAmPmStrings();
		return (h % 12 == 0 ? 12 : h % 12) + value.substring(2) + " " + amPm[h < 12 ? 0 : 1];
	}
}
