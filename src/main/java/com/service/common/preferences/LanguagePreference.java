package com.service.common.preferences;

import android.content.Context;
import android.text.format.DateFormat;

/** Language and format settings that the screens read. */
public class LanguagePreference {

	/** True when times are shown in 12 h form (h:mm AM/PM): when the device does not use 24 h. */
	public static boolean UseFormat12H(Context context) {
		return !DateFormat.is24HourFormat(context);
	}
}
