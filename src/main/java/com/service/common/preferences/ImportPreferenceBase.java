package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.service.meetingschedule.R;
import com.service.meetingschedule.preferences.ImportPreference;

import export.ExportFileHelper.ExportSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Import of a "ready to import" workbook the app was opened with: the parts (sheets) of the file
 * that the app can import are listed, the user picks some, and the listener stores the rows of
 * each picked sheet. The list of parts survives a rotation in the screen's saved state.
 */
public class ImportPreferenceBase {

	/** Request code of the storage permission asked before the file can be read. */
	public static final int REQUEST_READ_IMPORT_FILE = 2874;

	private static final String KEY_SIZE = "itemsDialogSize";
	private static final String KEY_ITEMS = "itemsDialog";

	/** Keeps the parts offered for import. */
	public static void SaveInstanceState(Bundle outState, List items) {
		ArrayList<String> names = new ArrayList<>();
		for (Object item : items) {
			names.add(String.valueOf(item));
		}
		outState.putInt(KEY_SIZE, names.size());
		outState.putStringArrayList(KEY_ITEMS, names);
	}

	/** Puts the saved parts (at most size of them) back into items. */
	public static void RestoreInstanceState(Bundle savedState, int size, List items) {
		ArrayList<String> names = savedState.getStringArrayList(KEY_ITEMS);
		if (names != null) {
			items.addAll(names.subList(0, Math.min(size, names.size())));
		}
	}

	/**
	 * Lists into items the sheets of the file that are among those the app imports (all). With
	 * confirm the user picks among them, else all are imported. When the file can't be read yet,
	 * every importable sheet is offered and the storage permission is asked with
	 * REQUEST_READ_IMPORT_FILE; the screen calls ConfirmDialogImport once it is granted.
	 */
	public static void CheckReadyToImport(Activity activity, List items, ExportSession session, List<String> all,
			ImportPreference.ImportListener listener, boolean confirm) {
		items.clear();
		File file = session.getLocation();
		if (file == null || !file.canRead()) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				items.addAll(all);
				ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_IMPORT_FILE);
			} else {
				Toast.makeText(activity, R.string.common_import_unreadable, Toast.LENGTH_LONG).show();
			}
			return;
		}
		try (Workbook workbook = open(file)) {
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				String name = workbook.getSheetName(i);
				if (all.contains(name) && !items.contains(name)) {
					items.add(name);
				}
			}
		} catch (IOException | RuntimeException e) {
			Toast.makeText(activity, R.string.common_import_unreadable, Toast.LENGTH_LONG).show();
			return;
		}
		if (items.isEmpty()) {
			Toast.makeText(activity, R.string.common_import_nothing, Toast.LENGTH_LONG).show();
		} else if (confirm) {
			ConfirmDialogImport(activity, items, session, listener);
		} else {
			importSheets(activity, session, items, listener);
		}
	}

	/** Lets the user pick among the parts (all picked at first); OK imports the picked ones. */
	public static void ConfirmDialogImport(final Activity activity, List items, final ExportSession session,
			final ImportPreference.ImportListener listener) {
		if (items == null || items.isEmpty()) {
			return;
		}
		final String[] names = new String[items.size()];
		final boolean[] checked = new boolean[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = String.valueOf(items.get(i));
			checked[i] = true;
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.common_import_title)
			.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				List<String> picked = new ArrayList<>();
				for (int i = 0; i < names.length; i++) {
					if (checked[i]) {
						picked.add(names[i]);
					}
				}
				importSheets(activity, session, picked, listener);
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/** Hands the rows (the header row first, cells as shown text) of each sheet to the listener; reloads the screen when rows were stored. */
	static int importSheets(Activity activity, ExportSession session, List sheets, ImportPreference.ImportListener listener) {
		int stored = 0;
		try (Workbook workbook = open(session.getLocation())) {
			DataFormatter formatter = new DataFormatter();
			for (Object name : sheets) {
				Sheet sheet = workbook.getSheet(String.valueOf(name));
				if (sheet == null) {
					continue;
				}
				List<String[]> rows = new ArrayList<>();
				for (Row row : sheet) {
					String[] cells = new String[Math.max(row.getLastCellNum(), 0)];
					for (int c = 0; c < cells.length; c++) {
						Cell cell = row.getCell(c);
						cells[c] = cell == null ? null : formatter.formatCellValue(cell);
					}
					rows.add(cells);
				}
				stored += listener.onImport(sheet.getSheetName(), rows);
			}
		} catch (IOException | RuntimeException e) {
			Toast.makeText(activity, R.string.common_import_unreadable, Toast.LENGTH_LONG).show();
			return stored;
		}
		Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.common_import_rows, stored, stored),
			Toast.LENGTH_LONG).show();
		if (stored > 0) {
			activity.recreate();
		}
		return stored;
	}

	private static Workbook open(File file) throws IOException {
		try (InputStream input = new FileInputStream(file)) {
			return WorkbookFactory.create(input);
		}
	}
}
