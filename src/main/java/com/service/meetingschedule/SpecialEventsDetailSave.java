/*
 * Edits one special-week row: onCreate fills the type spinner, date and notes from the launching
 * intent's extras, and the menu saves, deletes or shares the entry. Saving checks the type, the
 * date and that the date is unique in the specialweeks table, then inserts when eventId is -1 or
 * updates otherwise. On success the row id goes back to the caller as a RESULT_OK extra. Only the
 * spinner position and date go into the saved instance state, and onRestoreInstanceState reads
 * them back through restoreState.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.service.common.CommonUtils;
import com.service.common.ExportDialog;
import com.service.common.widgets.EditTextDate;
import utils.ErrorLogger;
import export.ExportFileHelper.ExportCallback;

public class SpecialEventsDetailSave extends androidx.appcompat.app.AppCompatActivity {

	private EditTextDate dateField;
	private boolean isNew = false;
	/**
	 * Stays -1 until an insert succeeds; isNew is derived from it once in onCreate.
	 */
	private long eventId = -1;
	private Bundle extras;
	private EditText notesField;
	private Spinner typeSpinner;

	private void confirmDelete() {
		CommonUtils.showDeleteConfirm(this, getEventLabel(), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Deletes row eventId; the screen closes with RESULT_OK only when the delete
				// reports success.
				if (checkEventExists()) {
					finishWithResult();
				}
			}
		});
	}

	private boolean save() {
		// A handle is opened per call and closed in finally, also when validation returns early.
		ScheduleDatabase handle = new ScheduleDatabase(this, false);
		boolean success = false;
		try {
			handle.open();

			// A failed validation returns false here without the generic save error, since
			// validate has already shown its own message.
			if (!validate(handle))
				return false;

			ContentValues values = handle.getSpecialWeekValues(dateField.getDateValue(), typeSpinner
					.getSelectedItemPosition(), notesField.getText().toString());

			if (isNew) {
				eventId = handle.insertSpecialWeek(values);
				// An insert result of -1 counts as not saved.
				success = eventId != -1;
			} else {
				success = handle.updateSpecialWeek(eventId, values);
			}

		} catch (Exception e) {
			ErrorLogger.showException(e, this);
		} finally {
			handle.close();
		}

		// An exception or a false insert or update result falls through to the generic save error.
		if (success)
			return true;

		ErrorLogger.showSaveError(this);
		return false;
	}

	/**
	 * Serves both the intent extras of an existing row and a saved instance state, so both must
	 * carry the WeekType key and the date keys setDate reads.
	 */
	private void restoreState(Bundle savedInstanceState) {
		typeSpinner
				.setSelection(savedInstanceState.getInt("WeekType",
						0));
		dateField.setDate(savedInstanceState);
	}

	private boolean validate(ScheduleDatabase handle) {
		boolean valid = true;

		// Position 0 of the type list counts as no type chosen, which is why the list screen never
		// passes a WeekType of 0.
		if (typeSpinner.getSelectedItemPosition() == 0) {
			ErrorLogger.showMessage(this, R.string.specialEvents_type);
			typeSpinner.requestFocus();
			valid = false;
		}

		if (!dateField.isValid(valid, true))
			valid = false;

		// Runs even when earlier checks failed, and a duplicate returns false at once; eventId is
		// passed too, -1 for a new row.
		boolean duplicate = !handle.isUnique("specialweeks", dateField,
				"Week", eventId);
		if (duplicate) {
			ErrorLogger.showMessage(this, R.string.duplicate_error);
			return false;
		}
		return valid;
	}

	private String getEventLabel() {
		return getString(R.string.specialEvents);
	}

	private void loadWeekTypes() {
		typeSpinner.setAdapter(CommonUtils.createArrayAdapter(this,
				R.array.specialeventtype));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing extras bundle becomes an empty one so the containsKey calls below need no null
		// checks.
		this.extras = getIntent().getExtras();
		if (this.extras == null)
			this.extras = new Bundle();

		super.onCreate(savedInstanceState);

		CommonUtils.setupActivity(this, R.string.scheduleGroupWeekTabText);
		setContentView(R.layout.simple_service_specialistdetailsave);

		dateField = findViewById(R.id.sc_specialist_detail_week_of);
		typeSpinner = findViewById(R.id.sc_spinner_week_type);
		loadWeekTypes();
		notesField = findViewById(R.id.sc_specialist_detail_notes);

		if (extras.containsKey("_id")) {
			eventId = extras.getLong("_id");
		}
		// No "_id" extra leaves eventId at -1, making this a new entry.
		isNew = eventId == -1;

		// On recreation the fields are left to onRestoreInstanceState instead of being reset from
		// the intent.
		if (savedInstanceState == null) {
			if (isNew) {
				if (extras.containsKey("WeekType")) {
					typeSpinner.setSelection(extras.getInt(
							"WeekType", 0));
				}
			} else {
				restoreState(extras);
				notesField
						.setText(extras.getString("Notes"));

				CommonUtils.hideSoftKeyboard(this);
			}
		}

		if (isNew) {
			getSupportActionBar().setTitle(R.string.event_new);
		} else {
			getSupportActionBar().setTitle(
					getResources().getString(R.string.edit, ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.menu_save_share, menu);

		MenuItem menuShareItem = menu
				.findItem(R.id.menuShare);
		menuShareItem.setVisible(true);
		MenuItem menuSendItem = menu
				.findItem(R.id.menuEditorSendEmail);
		menuSendItem.setVisible(true);

		MenuItem item = menu.findItem(R.id.menuEditorDelete);
		// A new entry has no row to delete, so Delete is hidden; otherwise its title names the
		// entry type.
		if (isNew)
			item.setVisible(false);
		else
			item.setTitle(getString(R.string.delete_format,
					getString(R.string.specialEvents)));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.menuEditorCancel:
			cancel();
			return true;
		case R.id.menuEditorSave:
			// A failed save keeps the editor open; on success the caller gets the row id,
			// including a freshly inserted one.
			if (save()) {
				Intent intent = new Intent();
				intent.putExtra("_id", eventId);
				setResult(RESULT_OK, intent);
				finish();
			}
			return true;
		case R.id.menuEditorDelete:
			confirmDelete();
			return true;
		case R.id.menuShare:
			shareEvent(ExportCallback.Share);
			return true;
		case R.id.menuEditorSendEmail:
			shareEvent(ExportCallback.Send);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("WeekType", typeSpinner
				.getSelectedItemPosition());
		dateField.saveState(outState);
	}

	private boolean checkEventExists() {
		ScheduleDatabase handle = new ScheduleDatabase(this,
				false);
		try {
			handle.open();
			return handle.deleteSpecialWeek(eventId);
		} catch (Exception e) {
			ErrorLogger.showException(e, this);
		} finally {
			handle.close();
		}
		return false;
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void shareEvent(ExportCallback callback) {
		ExportDialog dialog = new ExportDialog(this);
		// Uses the spinner's visible label and the date field's text, so unsaved edits are shared
		// as shown.
		dialog.addField(R.string.specialEvents,
				typeSpinner.getSelectedItem().toString(), dateField.toString());
		dialog.addNotes(notesField.getText().toString());
		dialog.show(callback, getEventLabel());
	}

	private void finishWithResult() {
		// Unlike a save, a delete returns no _id.
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
