/*
 * Edits one publisher's weekly availability schedule, or an absence, from a form with a publisher
 * name, start and end dates, an availability choice, notes and a list of time slots. The intent
 * extras fill the form for an existing record and also serve as the baseline that hasChanges
 * compares against. Slots are loaded in the background by SlotLoader. They live in the slots list
 * and, in the same order, as SlotView rows in slotContainer. The slot dialog adds, edits or
 * removes them and sets timesChanged. Saving validates the form, then inserts, updates or saves an
 * absence and writes the slots, while recreation round-trips everything through the instance-state
 * bundle.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.ShareDialogBuilder;
import com.service.common.preferences.LanguagePreference;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import utils.ErrorLogger;
import utils.StringUtils;
import export.ExportFileHelper;
import data.FilterableCursorAdapter.SuggestionAdapter;
import data.ContactImageLoader.SuggestionHelper;

import java.util.ArrayList;
import java.util.List;

public class PublisherScheduleDetailSave extends AppCompatActivity
		implements LoaderManager.LoaderCallbacks<List<PublisherScheduleDetailSave.TimeSlot>> {

	/**
	 * Set to the activity itself in onCreate; inner views, listeners and the loader use it for
	 * strings and lookups.
	 */
	private Context appContext;
	/**
	 * -1 marks a new record; replaced by the id returned from insertSchedule or saveAbsence and
	 * sent back in the result intent.
	 */
	private long scheduleId;
	/**
	 * 0 means no publisher is matched; the autocomplete converter, validator, filter provider and
	 * selection results all overwrite it.
	 */
	private long publisherId;
	/**
	 * Opened lazily by getScheduleDb for publisher searches and closed by releaseScheduleDb in
	 * onDestroy.
	 */
	private ScheduleDatabase scheduleDb;
	private boolean use12HourFormat;
	private Bundle intentExtras;

	private EditTextAutoComplete nameField;
	private EditTextDate iniDateField;
	private EditTextDate endDateField;
	private RadioGroup availabilityGroup;
	private EditText notesField;

	/**
	 * Holds one SlotView per entry of slots; addSlot, removeSlot and restoreSlots change both
	 * together.
	 */
	private LinearLayout slotContainer;
	private Button addSlotButton;
	/**
	 * Shared by every slot row; it receives the row's body layout, not the row itself.
	 */
	private View.OnClickListener slotClickListener;

	private LoaderManager.LoaderCallbacks<List<TimeSlot>> loaderCallbacks;
	/**
	 * Fixed in onCreate from whether an "_id" extra was passed.
	 */
	private boolean isNewSchedule;
	/** An absence of the people list's absences page: a period with no time slots, kept in absences. */
	private boolean absence;
	/**
	 * Set by any slot add, edit or remove, kept across recreation as "TimesHasChanged" and passed
	 * to saveSlots on save.
	 */
	private boolean timesChanged;

	private SuggestionHelper suggestionHelper;
	/**
	 * Used by save, export and state saving; onSlotsLoaded replaces the whole list with the
	 * loader's result.
	 */
	private List<TimeSlot> slots;

	// *********************************************************************
	// Public Classes
	// *********************************************************************

	public static class TimeSlot {
		/**
		 * Position used in the bundle key suffix and, negated, as the row's view id.
		 */
		final int index;
		protected int dayOfWeek;
		protected String hourStart;
		protected String hourEnd;

		public TimeSlot(int index, int dayOfWeek, String hourStart, String hourEnd) {
			this.index = index;
			this.dayOfWeek = dayOfWeek;
			this.hourStart = hourStart;
			this.hourEnd = hourEnd;
		}

		/**
		 * Index 2 gives "_2", so its keys are "DayOfWeek_2", "HourStart_2" and "HourEnd_2".
		 */
		private String getSuffix(int index) {
			return "_" + String.valueOf(index);
		}

		/**
		 * Writes the three keys that the bundle constructor reads back for the same index.
		 */
		public void SaveInstanceState(Bundle savedInstanceState) {
			String keyIndex = getSuffix(index);
			savedInstanceState.putInt("DayOfWeek" + keyIndex, dayOfWeek);
			savedInstanceState.putString("HourStart" + keyIndex, hourStart);
			savedInstanceState.putString("HourEnd" + keyIndex, hourEnd);
		}

		/**
		 * Reads the keys written by SaveInstanceState; a missing key yields 0 for the day and null
		 * for the hours.
		 */
		protected TimeSlot(Bundle savedInstanceState, int index) {
			this.index = index;
			String keyIndex = getSuffix(index);
			this.dayOfWeek = savedInstanceState.getInt("DayOfWeek" + keyIndex);
			this.hourStart = savedInstanceState.getString("HourStart" + keyIndex);
			this.hourEnd = savedInstanceState.getString("HourEnd" + keyIndex);
		}

		/**
		 * dayOfWeek uses 0 for Sunday and 1 to 6 for Monday to Saturday, as set by the slot
		 * dialog.
		 */
		public String getDayOfWeek(Context context) {
			return MeetingDates.getDayName(context, dayOfWeek);
		}

		public String getHours(Context context, boolean use12HourFormat) {
			return GroupActivityHelper
					.appendHourRange(context, new StringBuilder(), hourStart, hourEnd, use12HourFormat)
					.toString();
		}
	}

	/**
	 * Row showing one slot's day and hours; clicks are routed to its body layout.
	 */
	class SlotView extends RelativeLayout {
		private TimeSlot slot;
		private final RelativeLayout bodyLayout;
		private final TextView dayText;
		private final TextView hoursText;

		public SlotView(Context context) {
			super(context);

			// attachToRoot is true, so the inflated children become this view's own and
			// findViewById on this finds them.
			LayoutInflater.from(context).inflate(R.layout.item_time_slot, this, true);
			bodyLayout = findViewById(R.id.bodyLayout);
			dayText = findViewById(R.id.dayText);
			hoursText = findViewById(R.id.hoursText);
		}

		public void updateLabels() {
			dayText.setText(slot.getDayOfWeek(appContext));
			hoursText.setText(slot.getHours(appContext, use12HourFormat));
		}

		public TimeSlot getSlot() {
			return slot;
		}

		/**
		 * Must run before updateLabels can be used; the view id is the negated index, so index 3
		 * gives id -3.
		 */
		public void bindSlot(TimeSlot slot) {
			this.slot = slot;
			setId(-slot.index);
			updateLabels();
		}

		/**
		 * The listener is attached to the body, so the View it later receives is bodyLayout, whose
		 * parent is this row.
		 */
		@Override
		public void setOnClickListener(OnClickListener l) {
			bodyLayout.setOnClickListener(l);
		}

		/**
		 * Runs the row's own click handling, then the body's listener, whose result is returned.
		 */
		@Override
		public boolean performClick() {
			super.performClick();
			return bodyLayout.performClick();
		}
	}

	/**
	 * Reads the slots of the schedule whose id is in the bundle under "_id".
	 */
	public static final class SlotLoader extends AsyncTaskLoader<List<TimeSlot>> {
		private final Context context;
		private final long scheduleId;

		public SlotLoader(Context context, Bundle bundle) {
			super(context);

			this.context = context;
			this.scheduleId = bundle.getLong("_id");
		}

		@Override
		public List<TimeSlot> loadInBackground() {
			List<TimeSlot> list = new ArrayList<>();
			Cursor cur;

			// Opens its own connection, and the finally block closes it even if the query throws.
			ScheduleDatabase db = new ScheduleDatabase(context, true);
			try {
				db.open();

				cur = db.getScheduleSlots(scheduleId);
				// A null or closed cursor leaves the list empty.
				if (cur != null && !cur.isClosed()) {
					if (cur.moveToFirst()) {
						int iDayOfWeek = cur.getColumnIndexOrThrow("DayOfWeek");
						int iHourStart = cur.getColumnIndexOrThrow("HourStart");
						int iHourEnd = cur.getColumnIndexOrThrow("HourEnd");

						do {
							// list.size() numbers the slots 0 to n-1 in cursor order, matching the
							// positions that saveSlots later writes.
							list.add(new TimeSlot(list.size(), cur.getInt(iDayOfWeek), cur.getString(iHourStart),
									cur.getString(iHourEnd)));
						} while (cur.moveToNext());
					}
					cur.close();
				}
			} finally {
				db.close();
			}

			return list;
		}
	}

	// *********************************************************************
	// Overrides
	// *********************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extras bundle is replaced by an empty one, so later getters return defaults
		// and hasChanges still has a baseline.
		intentExtras = getIntent().getExtras();
		if (intentExtras == null) {
			intentExtras = new Bundle();
		}

		CommonUtils.setActivityTitle(this, R.string.title_schedule_detail);

		setContentView(R.layout.activity_schedule_detail);

		appContext = this;
		scheduleDb = null;

		use12HourFormat = LanguagePreference.UseFormat12H(this);

		nameField = findViewById(R.id.txtName);
		iniDateField = findViewById(R.id.txtIni);
		endDateField = findViewById(R.id.txtEnd);
		availabilityGroup = findViewById(R.id.radioAvailability);
		notesField = findViewById(R.id.txtNotes);

		slotContainer = findViewById(R.id.slotContainer);

		StringUtils.initDateFields(this, R.id.btnIniDate, R.id.btnEndDate);
		setupAddSlotButton();
		// An absence has no slots or availability, so those controls are hidden.
		absence = intentExtras.getBoolean("Absence");
		if (absence) {
			findViewById(R.id.lblAvailability).setVisibility(View.GONE);
			availabilityGroup.setVisibility(View.GONE);
			addSlotButton.setVisibility(View.GONE);
		}

		/*
		 * Get/Setup parameters
		 */
		scheduleId = -1;
		timesChanged = false;
		slots = new ArrayList<>();

		// Only an "_id" extra marks an existing record; without it scheduleId stays -1.
		if (intentExtras.containsKey("_id")) {
			scheduleId = intentExtras.getLong("_id");
		}
		isNewSchedule = scheduleId == -1;

		// Only on first creation; on recreation onRestoreInstanceState, which runs after onCreate,
		// refills the form and slots instead.
		if (savedInstanceState == null) {
			if (isNewSchedule) {
				// The caller may preselect a publisher by passing its id and name.
				if (intentExtras.containsKey("idPublisher")) {
					publisherId = intentExtras.getLong("idPublisher");
					nameField.setText(intentExtras.getString("PublisherName"));
				}

				// New schedules default to available, matching the availability baseline of 1 that
				// hasChanges uses for them.
				setAvailability(true);

				if (CommonUtils.isEmptyText(nameField)) {
					nameField.requestFocus();
				}
			} else {
				// The extras carry the same keys that onSaveInstanceState writes, so one reader
				// serves both.
				restoreFromBundle(intentExtras);

				notesField.setText(intentExtras.getString("Notes"));

				// Absences have no slots, so the loader is started only for schedules.
				if (!absence)
					loadSchedule();

				CommonUtils.hideKeyboard(this);
			}
		}

		setupNameAutocomplete();

		if (isNewSchedule) {
			getSupportActionBar().setTitle(R.string.subtitle_new_schedule);
		} else {
			getSupportActionBar().setSubtitle(getResources().getString(R.string.subtitle_editing_schedule, ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_schedule_detail, menu);

		// Enable share and send
		menu.findItem(R.id.menu_share).setVisible(true);
		menu.findItem(R.id.menu_send).setVisible(true);

		// A new record has nothing stored yet, so delete is hidden; otherwise the title names the
		// item.
		MenuItem menuItemDelete = menu.findItem(R.id.menu_delete);
		if (isNewSchedule) {
			menuItemDelete.setVisible(false);
		} else {
			menuItemDelete.setTitle(getString(R.string.MENU_DELETE, getString(R.string.title_schedule_detail)));
		}

		return true;
	}

	@Override
	public void onDestroy() {
		// Loader id 0 is the one started by loadSchedule.
		getSupportLoaderManager().destroyLoader(0);

		suggestionHelper.release();
		releaseScheduleDb();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base class handles stop here.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
			case R.id.menu_cancel:
				confirmExit();
				return true;
			case R.id.menu_share:
				showExportDialog(ExportFileHelper.ExportCallback.Share);
				return true;
			case R.id.menu_send:
				showExportDialog(ExportFileHelper.ExportCallback.Send);
				return true;
			case R.id.menu_save:
				// The activity closes only when saving succeeded; on failure the form stays open.
				if (saveSchedule()) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("_id", scheduleId);

					setResult(RESULT_OK, returnIntent);
					finish();
				}
				return true;
			case R.id.menu_delete:
				showDeleteConfirmation();
				return true;
		}

		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// The slots list is still empty here because onCreate made a new one and skips the loader
		// on recreation, so restoreSlots does not duplicate rows.
		if (savedInstanceState != null) {
			restoreFromBundle(savedInstanceState);
			restoreSlots(savedInstanceState);

			timesChanged = savedInstanceState.getBoolean("TimesHasChanged");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys mirror what restoreFromBundle reads, with availability stored as 1 or 0.
		outState.putLong("idPublisher", publisherId);
		outState.putString("FullName", nameField.getText().toString());
		outState.putInt("availability", getAvailabilityValue());

		outState.putBoolean("TimesHasChanged", timesChanged);

		iniDateField.saveToBundle(outState, "Ini");
		endDateField.saveToBundle(outState, "End");

		saveSlots(outState);
	}

	/*
	 * Detect activity for result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK || data == null)
			return;

		Bundle bundle = data.getExtras();
		if (bundle == null)
			return;

		// Request code 3 is used by the search tap, openSearch and editStudent; each returns the
		// person's "_id" and "FullName".
		switch (requestCode) {
			case 3:
				publisherId = bundle.getLong("_id");
				nameField.setText(bundle.getString("FullName"));
				break;
		}
	}

	// *********************************************************************
	// Private methods
	// *********************************************************************

	private void restoreFromBundle(Bundle inState) {
		/*
		 * Restore state
		 */
		publisherId = inState.getLong("idPublisher");
		// Missing keys give a publisher id of 0 and a null name.
		nameField.setText(inState.getString("FullName"));

		iniDateField.loadFromBundle(inState, "Ini");
		endDateField.loadFromBundle(inState, "End");

		// Only a stored 1 means available; 0 or a missing key select not available.
		boolean availability = inState.getInt("availability") == 1;
		setAvailability(availability);
	}

	private void setupNameAutocomplete() {

		// Released in onDestroy.
		suggestionHelper = new SuggestionHelper(appContext);

		SuggestionAdapter adapter = MeetingListFragment.createPublishersAdapter(appContext, suggestionHelper);
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

			@Override
			public CharSequence convertToString(Cursor cursor) {

				// Converting a chosen suggestion to text also records its id as the selected
				// publisher.
				publisherId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
			}
		});

		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence text) {
				// A null constraint clears the selection and gives no suggestions.
				if (text == null) {
					publisherId = 0;
					return null;
				}

				// Each filter pass reuses the one lazily opened connection rather than opening a
				// new one.
				ScheduleDatabase db = getScheduleDb();
				return db.searchPublishers((String) text);
			}
		});

		nameField.setAdapter(adapter);
		nameField.setValidator(new AutoCompleteTextView.Validator() {

			@Override
			public CharSequence fixText(CharSequence invalidText) {
				publisherId = 0;
				return null;
			}

			@Override
			public boolean isValid(CharSequence text) {
				// Looks the typed name up; an unmatched name leaves publisherId at 0 and is
				// invalid, after which fixText also resets it.
				publisherId = GroupActivityHelper.findIdByName(appContext, text);
				return publisherId != 0;
			}
		});

		nameField.setOnClickSearchListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the person list in selection mode; the pick arrives in onActivityResult
				// under code 3.
				Intent intent = new Intent(appContext, StudentListActivity.class);
				intent.putExtra("ForSelection", true);
				startActivityForResult(intent, 3);
			}
		});

		nameField.setOnLongClickSearchListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Bundle bundle;

				// With no matched publisher a long click opens a search; otherwise it opens the
				// matched person for editing.
				if (publisherId == 0) {
					GroupActivityHelper.openSearch(PublisherScheduleDetailSave.this, 3);
				} else {
					bundle = GroupActivityHelper.loadPerson(publisherId, appContext);
					if (bundle != null) {
						GroupActivityHelper.editStudent(PublisherScheduleDetailSave.this,
								publisherId,
								bundle.getString("FullName"),
								bundle.getInt("Favorite"),
								3);
					}
				}

				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	private void setupAddSlotButton() {
		addSlotButton = findViewById(R.id.btnAddSlot);
		addSlotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Add passes null, so the dialog creates a new slot instead of editing one.
				noopSlotEdit();
				showSlotDialog(null);
			}
		});

		slotClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noopSlotEdit();
				// v is the body layout, since SlotView forwards its listener there; its parent is
				// the row.
				SlotView v2 = (SlotView) v.getParent();
				showSlotDialog(v2);
			}
		};
	}

	private void noopSlotEdit() {
		/* No action is required */
	}

	private void loadSchedule() {
		loaderCallbacks = this;
		Bundle bundle = new Bundle();
		bundle.putLong("_id", scheduleId);

		// SlotLoader does not override onStartLoading, so forceLoad is what starts the background
		// load.
		getSupportLoaderManager()
				.initLoader(0, bundle, loaderCallbacks)
				.forceLoad();
	}

	private boolean saveSchedule() {
		boolean success = true;
		ContentValues values;

		// The connection is opened only after validation passes, and the finally block closes it
		// on every path.
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			if (validate()) {
				db.open();

				values = db
						.buildValues(publisherId, iniDateField.getDateValue(), endDateField.getDateValue(),
								getAvailabilityValue(), notesField.getText().toString());

				// Absences store no slots; schedules write slots only after the main row was
				// saved.
				if (absence) {
					// Receives the current id, -1 for a new absence, and returns the stored id or
					// -1 on failure.
					this.scheduleId = db.saveAbsence(this.scheduleId, values);
					success = this.scheduleId != -1;
				} else if (isNewSchedule) {
					this.scheduleId = db.insertSchedule(values);
					success = this.scheduleId != -1;
					if (success) {
						persistSlots(db);
					}
				} else {
					success = db.updateSchedule(this.scheduleId, values);
					if (success) {
						persistSlots(db);
					}
				}
			} else {
				success = false;
			}
		} catch (Exception ex) {
			// Any exception counts as a failed save and is logged; every failure also logs an
			// error.
			ErrorLogger.logException(ex, this);
			success = false;
		} finally {
			db.close();
		}

		if (!success) {
			ErrorLogger.logError(this);
		}

		return success;
	}

	private void releaseScheduleDb() {
		if (scheduleDb != null) {
			scheduleDb.close();
			scheduleDb = null;
		}
	}

	private boolean validate() {
		boolean validator = true;

		// Each check gets the running result and may clear it; later checks still run.
		nameField.reset();
		validator = nameField.checkSelection(validator, publisherId);

		if (!iniDateField.validateDate(validator, true)) {
			validator = false;
		}

		endDateField.setError(null);
		if (!endDateField.validateDate(validator, false)) {
			validator = false;
		}

		// Checked only when earlier checks passed and an end date exists; for example, a start of
		// 10 March with an end of 1 March fails here.
		if (validator && !endDateField.isEmpty() &&
				iniDateField.getDateValue().isAfter(endDateField.getDateValue())) {
			endDateField.setError(appContext.getString(R.string.EDITDATE_INVALID));
			endDateField.requestFocus();
			validator = false;
		}

		addSlotButton.setError(null);
		// A schedule needs at least one time slot; an absence has none.
		if (validator && slots.size() == 0 && !absence) {
			addSlotButton.setError(appContext.getString(R.string.EDITDATE_REQUIRED));
			validator = false;
		}

		return validator;
	}

	public boolean hasChanges() {
		// A new schedule's baseline is available (1), matching onCreate; otherwise the value comes
		// from the extras.
		int availability = isNewSchedule ? 1 : intentExtras.getInt("availability");

		// Without an "idPublisher" extra the baseline is 0, so choosing any publisher counts as a
		// change.
		return publisherId != intentExtras.getLong("idPublisher") ||
				CommonUtils.hasDateChanged(iniDateField, "Ini", intentExtras) ||
				CommonUtils.hasDateChanged(endDateField, "End", intentExtras) ||
				getAvailabilityValue() != availability ||
				timesChanged ||
				CommonUtils.hasTextChanged(notesField, "Notes", intentExtras);
	}

	private boolean confirmExit() {
		// With changes, Yes in the dialog finishes with RESULT_CANCELED and No keeps the form;
		// returns true only when it finished at once.
		if (hasChanges()) {
			new AlertDialog.Builder(this)
					.setTitle(getTitle())
					.setIcon(CommonUtils.getAppIcon(this))
					.setMessage(R.string.SAVE_CHANGES_QUESTION)
					.setPositiveButton(R.string.BUTTON_YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishCancelled();
						}
					})
					.setNegativeButton(R.string.BUTTON_NO, null)
					.show();

			return false;
		} else {
			finishCancelled();
			return true;
		}
	}

	private void finishCancelled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private boolean deleteSchedule() {
		boolean success;
		ScheduleDatabase db = new ScheduleDatabase(this, false);

		try {
			db.open();

			// Absences and schedules are removed by id through different calls.
			success = absence ? db.deleteAbsence(scheduleId) : db.deleteById(scheduleId);
		} catch (Exception ex) {
			ErrorLogger.logException(ex, this);
			success = false;
		} finally {
			db.close();
		}

		return success;
	}

	private void showDeleteConfirmation() {
		CommonUtils.showConfirmDialog(this, getDialogTitle(true),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity closes only if the delete succeeded.
						if (deleteSchedule()) {
							finishOk();
						}
					}
				});
	}

	@Override
	public Loader<List<TimeSlot>> onCreateLoader(int id, Bundle args) {
		// args holds "_id", as built by loadSchedule.
		return new SlotLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader<List<TimeSlot>> loader, List<TimeSlot> slots) {
		onSlotsLoaded(loader, slots);
	}

	@Override
	public void onLoaderReset(Loader<List<TimeSlot>> loader) {
		/* No operation is required */
	}

	public void onSlotsLoaded(Loader<List<TimeSlot>> loader, List<TimeSlot> slots) {
		// Only results from loader id 0 are used.
		if (loader.getId() == 0) {
			// Adopts the loaded list, so later adds append to it and rows are created in its
			// order.
			this.slots = slots;

			for (TimeSlot slot : slots) {
				addSlotView(slot);
			}
		}
	}

	private SlotView addSlotView(TimeSlot slot) {
		SlotView v = new SlotView(this);

		v.bindSlot(slot);

		slotContainer.addView(v);

		// The listener lands on the body, per SlotView's override.
		v.setOnClickListener(slotClickListener);

		return v;
	}

	private void addSlot(int dayOfWeek, String hourStart, String hourEnd) {
		// The index is the current row count, so with 3 rows the new slot gets index 3.
		TimeSlot slot = new TimeSlot(slotContainer.getChildCount(), dayOfWeek, hourStart, hourEnd);
		slots.add(slot);

		addSlotView(slot);
	}

	/**
	 * A null row means a new slot; otherwise the dialog is prefilled from the row's slot and
	 * offers delete.
	 */
	private void showSlotDialog(final SlotView slotView) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View textEntryView = factory.inflate(R.layout.alert_time_slot, null);

		final Spinner cmbDayOfWeek = textEntryView.findViewById(R.id.cmbDayOfWeek);

		final EditTextHour edtIniHour = textEntryView.findViewById(R.id.edtIniHour);
		final EditTextHour edtEndHour = textEntryView.findViewById(R.id.edtEndHour);

		StringUtils.initTimeFields(this, textEntryView, R.id.btnIni, R.id.btnEnd, R.id.btnClear);

		cmbDayOfWeek.setAdapter(CommonUtils.createSpinnerAdapter(this, R.array.DaysOfWeekLong));

		if (slotView != null) {
			// The stored day number is converted to a spinner position.
			CommonUtils.setSpinnerSelection(cmbDayOfWeek,
					ServiceAssignmentDetailSave.toSpinnerPosition(slotView.getSlot().dayOfWeek));
			edtIniHour.setText(slotView.getSlot().hourStart);
			edtEndHour.setText(slotView.getSlot().hourEnd);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// This empty handler is replaced after show so that invalid input does not close the
		// dialog.
		builder
				.setView(textEntryView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/*
						 * The button is modified later to prevent the dismiss after onclick
						 */
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false);

		if (slotView != null) {
			builder.setNeutralButton(getString(R.string.MENU_DELETE, ""), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					/*
					 * Delete time slot
					 */
					removeSlot(slotView);
				}
			});
		}

		// The positive button exists only after show, which is why its listener is set afterwards.
		final AlertDialog dlg = builder.create();
		dlg.show();

		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean validator = CommonUtils
						.validateSpinner(cmbDayOfWeek, PublisherScheduleDetailSave.this, true);

				// Hours are optional; if either is filled, both must validate and the range must
				// pass isHourRangeValid.
				if (!edtIniHour.isEmpty() || !edtEndHour.isEmpty()) {
					if (!edtIniHour.validate(validator, true)) {
						validator = false;
					}
					if (!edtEndHour.validate(validator, true)) {
						validator = false;
					}

					if (validator &&
							!StringUtils.isHourRangeValid(edtEndHour.getHour(), edtIniHour.getHour())) {
						edtEndHour.setError(getString(R.string.EDITDATE_INVALID));
						edtEndHour.requestFocus();
						validator = false;
					}
				}

				if (validator) {
					// The spinner starts on Monday: its last position (Sunday) maps to day 0
					int index = 0;
					int position = cmbDayOfWeek.getSelectedItemPosition();
					// Positions 0 to 5 are Monday to Saturday, days 1 to 6.
					if (position != 6) {
						// For example, position 2 (Wednesday) stores day 3, and position 6
						// (Sunday) keeps 0.
						index = position + 1;
					}

					timesChanged = true;

					// Editing mutates the TimeSlot shared with slots, so the list needs no update,
					// only the labels.
					if (slotView != null) {
						slotView.getSlot().dayOfWeek = index;
						slotView.getSlot().hourStart = edtIniHour.getHour();
						slotView.getSlot().hourEnd = edtEndHour.getHour();
						slotView.updateLabels();
					} else {
						addSlot(index, edtIniHour.getHour(), edtEndHour.getHour());
					}

					dlg.dismiss();
				}
			}
		});
	}

	private void removeSlot(SlotView slotView) {
		timesChanged = true;
		// TimeSlot does not override equals, so this removes that exact object; the remaining
		// slots keep their old indices.
		slots.remove(slotView.getSlot());
		slotContainer.removeView(slotView);
	}

	private ScheduleDatabase getScheduleDb() {

		// Opened on first use and kept until releaseScheduleDb.
		if (scheduleDb == null) {
			scheduleDb = new ScheduleDatabase(this, true);
			scheduleDb.open();
		}

		return scheduleDb;
	}

	private void restoreSlots(Bundle savedInstanceState) {
		// With no saved "Count", no slots are restored.
		int count = savedInstanceState.getInt("Count", 0);

		for (int i = 0; i < count; i++) {
			TimeSlot slot = new TimeSlot(savedInstanceState, i);
			slots.add(slot);
			addSlotView(slot);
		}
	}

	private void saveSlots(Bundle savedInstanceState) {
		savedInstanceState.putInt("Count", slots.size());

		// Saves by list position rather than by the slot's own index, so keys stay contiguous:
		// after removing index 1 from 0, 1 and 2, the rest are saved as _0 and _1.
		for (int i = 0; i < slots.size(); i++) {
			TimeSlot slot = slots.get(i);
			new TimeSlot(i, slot.dayOfWeek, slot.hourStart, slot.hourEnd).SaveInstanceState(savedInstanceState);
		}
	}

	private void persistSlots(ScheduleDatabase db) {

		// timesChanged is passed with the full list and the saved id.
		db.saveSlots(scheduleId, slots, timesChanged);
	}

	private void showExportDialog(final ExportFileHelper.ExportCallback callback) {
		ShareDialogBuilder dialog = new ShareDialogBuilder(this);
		dialog.setLabel(R.string.dialog_export_title, true);
		dialog.addText(nameField.getText().toString());
		dialog.setLabel(R.string.title_dates, true);
		dialog.addField(R.string.text_started_on, iniDateField.toString());
		dialog.addField(R.string.text_finished_on, endDateField.toString());
		// Shows Yes when availability is 1, otherwise No.
		dialog.addField(R.string.lbl_availability,
				getString((getAvailabilityValue() == 1) ? R.string.BUTTON_YES : R.string.BUTTON_NO));
		dialog.addSection(R.string.section_schedule);

		// Each slot's localized day and hour range become one text line.
		for (TimeSlot slot : slots) {
			String s = StringUtils.formatDaySlot(this, slot.getDayOfWeek(this),
					slot.getHours(this, use12HourFormat));

			dialog.addText(s);
		}

		dialog.setNotes(notesField.getText().toString());

		dialog.show(callback, getDialogTitle(false));
	}

	private String getDialogTitle(boolean delete) {

		// Delete uses the item's title; export uses the export title.
		if (delete) {
			return getString(R.string.title_schedule_detail);
		} else {
			return getString(R.string.dialog_export_title);
		}
	}

	private int getAvailabilityValue() {

		// Any other state, including no button checked, reads as 0.
		return availabilityGroup.getCheckedRadioButtonId() == R.id.rbAvailable ? 1 : 0;
	}

	private void setAvailability(boolean value) {

		availabilityGroup.check(value ? R.id.rbAvailable : R.id.rbNotAvailable);
	}

	private void finishOk() {

		// The result intent carries no extras.
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
