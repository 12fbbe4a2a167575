package com.service.pdf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.service.meetingschedule.R;

/** Dialogs around the PDF form exports. */
public class PdfDialogs {

	public interface RecommendedFormCallback {
		/** The user goes on without the recommended form. */
		void onConfirm();
	}

	/**
	 * Tells the user which form is recommended for this export (the message) before going on
	 * without it. Continue goes on; "Don't show again" goes on and skips the message from then on
	 * for this form key; cancel stops. When the message was turned off, it goes on at once.
	 */
	public static void CheckDialogRecommendedForm(Activity activity, int messageRes, String formKey,
			RecommendedFormCallback callback) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		final String key = "hideRecommendedForm_" + formKey;
		if (preferences.getBoolean(key, false)) {
			callback.onConfirm();
			return;
		}
		new AlertDialog.Builder(activity)
			.setMessage(messageRes)
			.setPositiveButton(R.string.common_continue, (dialog, which) -> callback.onConfirm())
			.setNeutralButton(R.string.common_dont_show_again, (dialog, which) -> {
				preferences.edit().putBoolean(key, true).apply();
				callback.onConfirm();
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
