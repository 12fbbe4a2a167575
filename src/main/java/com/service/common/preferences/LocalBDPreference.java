package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** The local database: restoring it from a backup file the app was opened with. */
public class LocalBDPreference {

	private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

	/**
	 * When the screen was opened with a backup of the database (a .db file shown or sent to the
	 * app), asks whether to replace the data with it, does so and reloads the screen; returns true.
	 * Any other intent gives false.
	 */
	public static boolean RestoringFile(final Activity activity, Intent intent) {
		final Uri uri = backupUri(intent);
		if (uri == null) {
			return false;
		}
		new AlertDialog.Builder(activity)
			.setMessage(R.string.common_restore_backup_question)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				boolean restored = restore(activity, uri);
				Toast.makeText(activity, restored ? R.string.common_backup_restored : R.string.common_backup_invalid,
					Toast.LENGTH_LONG).show();
				if (restored) {
					activity.recreate();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		return true;
	}

	/** The file of a VIEW or SEND intent when it is named like a database file (.db), else null. */
	static Uri backupUri(Intent intent) {
		if (intent == null || !(Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction()))) {
			return null;
		}
		Uri uri = intent.getData();
		if (uri == null) {
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		String name = uri == null ? null : uri.getLastPathSegment();
		return name != null && name.toLowerCase(Locale.ROOT).endsWith(".db") ? uri : null;
	}

	/** Copies the file over the app's database when it is an SQLite database; false otherwise. */
	static boolean restore(Context context, Uri uri) {
		File copy = new File(context.getCacheDir(), "restore.db");
		try (InputStream input = context.getContentResolver().openInputStream(uri)) {
			if (input == null) {
				return false;
			}
			copy(input, copy);
			byte[] header = new byte[SQLITE_HEADER.length];
			try (InputStream check = new FileInputStream(copy)) {
				if (check.read(header) != header.length || !Arrays.equals(header, SQLITE_HEADER)) {
					return false;
				}
			}
			File database = context.getDatabasePath(ScheduleOpenHelper.DATABASE_NAME);
			File folder = database.getParentFile();
			if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
				return false;
			}
			for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
				new File(database.getPath() + suffix).delete();
			}
			try (InputStream restored = new FileInputStream(copy)) {
				copy(restored, database);
			}
			return true;
		} catch (IOException | SecurityException e) {
			return false;
		} finally {
			copy.delete();
		}
	}

	public static void copy(InputStream input, File target) throws IOException {
		try (OutputStream output = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) > 0; ) {
				output.write(buffer, 0, read);
			}
		}
	}
}
