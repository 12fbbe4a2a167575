package com.service.common.security;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

/**
 * Base of the app's top-level screens: an AppCompatActivity (support action bar and fragment
 * manager) with short forms for the screen's loaders. The loaders live in the activity's
 * LoaderManager, so they survive a rotation and are reconnected to the new instance.
 */
public class SecureActivity extends AppCompatActivity {

	/** Starts the loader with this id, or reconnects the running one to the callbacks. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
		LoaderManager.getInstance(this).initLoader(id, args, callbacks);
	}

	/** Drops the loader with this id, if any, and starts it again with the new arguments. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
		LoaderManager.getInstance(this).restartLoader(id, args, callbacks);
	}

	/** Stops and drops the loader with this id. */
	public void destroyLoader(int id) {
		LoaderManager.getInstance(this).destroyLoader(id);
	}
}
