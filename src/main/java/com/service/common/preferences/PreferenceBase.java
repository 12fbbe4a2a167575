package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * Base of the helpers behind a settings screen. The helper is made by the screen's fragment or
 * activity once the screen's preferences are added: it finds them, fills their summaries, handles
 * their clicks and saves what the user chose into the default shared preferences. The host passes
 * on its activity results and calls close() when it goes away.
 */
public abstract class PreferenceBase {

	protected Activity mActivity;
	protected Context mContext;
	private PreferenceFragment fragment;
	private PreferenceActivity activity;

	public PreferenceBase(PreferenceFragment fragment) {
		this.fragment = fragment;
		mActivity = fragment.getActivity();
		mContext = mActivity;
	}

	@SuppressWarnings("deprecation")
	public PreferenceBase(PreferenceActivity activity) {
		this.activity = activity;
		mActivity = activity;
		mContext = activity;
	}

	/** The host screen's preference with this key, or null. */
	@SuppressWarnings("deprecation")
	public Preference findPreference(String key) {
		if (fragment != null) {
			return fragment.findPreference(key);
		}
		return activity == null ? null : activity.findPreference(key);
	}

	public void saveSettings(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public void saveSettings(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/** Lets go of the host screen. */
	public void dispose() {
		fragment = null;
		activity = null;
		mActivity = null;
		mContext = null;
	}

	/** Called by the host when its screen closes. */
	public void close() {
		dispose();
	}

	/** The host's activity results; a helper that starts activities for a result handles them. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
