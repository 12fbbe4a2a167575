/*
 * Edits one assignment record and saves it: student, optional assistant, date, part type from
 * radio buttons, hall, time, study point, notes and the absent and video flags. On save it inserts
 * or updates a ScheduleDatabase row and returns the row id to the caller. Static helpers take a
 * Bundle with the same keys that collectBundle writes and onCreate reads. They use it to build a
 * text message for email, SMS or share, or to export S89 forms: one card as a PDF, four cards per
 * PDF page set merged together, or four cards per Excel sheet. The static lastEmail and lastMenuId
 * remember the last send choice so dispatchByMode can repeat it. They are kept across recreation
 * by saveSendState and restoreSendState.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.CommonUtils;
import com.service.common.MessageBuilder;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;
import com.service.pdf.PdfDialogs;
import com.service.pdf.PdfDocument;

import java.util.ArrayList;
import java.util.List;

import data.ContactImageLoader.ContactPhotoHelper;
import data.ModeAdapter;
import data.ModeAdapter.ModeState;
import data.FilterableCursorAdapter.StudentsAdapter;
import export.ExportFileHelper;
import export.ExportFileHelper.ExportCallback;
import export.ExportFileHelper.ExportSession;
import report.TableBuilder;
import utils.ErrorLogger;
import utils.StringUtils;

public class AssignmentDetailSave extends AppCompatActivity {

	/**
	 * -1 marks a record not yet in the database; onCreate derives isNewRecord from it. After an
	 * insert it holds the new row id, so finishWithResult returns that id.
	 */
	private long recordId = -1L;
	/**
	 * 0 means no person chosen. The picker result, the autocomplete converter and the validator
	 * each overwrite these ids as the user edits.
	 */
	private long studentId, assistantId;
	private EditTextAutoComplete studentNameField, assistantNameField;
	private EditTextDate dateField;
	private EditText timeField, studyPointField, studyPointTxtField, numberField;
	private EditText otherTxtField;
	private CheckBox absentCheckBox, videoCheckBox;
	private EditText notesField;

	private RadioButton radioAssignment0, radioAssignment5, radioAssignment10;
	private RadioButton radioAssignment20, radioAssignment30;
	private RadioButton radioAssignment60, radioAssignment65, radioAssignment66;
	private RadioButton radioAssignment70;
	private RadioButton radioHall0, radioHall1, radioHall2;

	private TextView warningText;
	private View optionsContainer;
	private boolean isNewRecord = false;
	private ContactPhotoHelper helper;
	private ScheduleDatabase database;
	private Context context;
	/**
	 * Intent extras, replaced by an empty Bundle when absent, so it is never null after onCreate.
	 * getIntAsString, setHallRadio and setAssignmentRadio read it without checks.
	 */
	private Bundle arguments;

	/**
	 * Reads the same keys that onSaveInstanceState writes. It serves both the saved state and the
	 * edit-mode intent extras, so a caller passing a record must use these key names.
	 */
	private void restoreFromBundle(Bundle savedInstanceState) {
		studentId = savedInstanceState.getLong("idStudent");
		studentNameField.setText(savedInstanceState.getString("StudentName"));
		assistantId = savedInstanceState.getLong("idAssistant");
		assistantNameField.setText(savedInstanceState.getString("AssistantName"));
		dateField.setDate(savedInstanceState);
	}

	/**
	 * The extra button appears only on KitKat and later; on older systems it keeps its layout
	 * visibility. A tap opens the timer screen, and a long press asks for the timer to start
	 * without showing it.
	 */
	private void setupOptionsButton() {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) return;
		ImageButton buttonOthers= findViewById(R.id.more_button);
		buttonOthers.setVisibility(View.VISIBLE);
		buttonOthers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchAlarmTimer(false);
			}
		});
		buttonOthers.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				launchAlarmTimer(true);
				return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extras bundle is replaced with an empty one, so the screen opens as a new
		// record with no preset person.
		arguments = getIntent().getExtras();
		if(arguments==null) {
			arguments= new Bundle();
		}

		CommonUtils.setupActionBarTitle(this, R.string.assignment);

		setContentView(R.layout.activity_assignment_detail_save);

		context = this;
		studentNameField = findViewById(R.id.studentName);
		assistantNameField = findViewById(R.id.assistantName);
		dateField = findViewById(R.id.assignmentDate);
		warningText= findViewById(R.id.warning_guard);
		absentCheckBox= findViewById(R.id.absentCheck);
		timeField = findViewById(R.id.assignmentTime);
		studyPointField = findViewById(R.id.studyPoint);
		studyPointTxtField = findViewById(R.id.studyPointTxt);
		numberField = findViewById(R.id.assignmentNumber);
		optionsContainer = findViewById(R.id.container_options);

		StringUtils.setupNumericFields(this, 2131296974, 2131296964, 2131296912);

		radioAssignment10= findViewById(R.id.radioAssignment10);
		radioAssignment20= findViewById(R.id.radioAssignment20);
		radioAssignment30= findViewById(R.id.radioAssignment30);
		radioAssignment60= findViewById(R.id.radioAssignment60);
		radioAssignment65= findViewById(R.id.radioAssignment65);
		radioAssignment66= findViewById(R.id.radioAssignment66);
		radioAssignment70= findViewById(R.id.radioAssignment70);
		radioAssignment5= findViewById(R.id.radioAssignment5);
		radioAssignment0= findViewById(R.id.radioAssignment0);

		otherTxtField = findViewById(R.id.assignmentOtherName);
		videoCheckBox = findViewById(R.id.videoCheck);

		radioHall0= findViewById(R.id.radioHall0);
		radioHall1= findViewById(R.id.radioHall1);
		radioHall2= findViewById(R.id.radioHall2);

		notesField = findViewById(R.id.assignmentNotes);

		setupOptionsButton();

		// The "other" option clears every other assignment radio by hand and shows the free-text
		// field. The shared listener below does the reverse by clearing this one. Both then
		// recompute whether the assistant field is enabled and which study fields show.
		radioAssignment0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					radioAssignment10.setChecked(false);
					radioAssignment20.setChecked(false);
					radioAssignment30.setChecked(false);
					radioAssignment60.setChecked(false);
					radioAssignment65.setChecked(false);
					radioAssignment66.setChecked(false);
					radioAssignment70.setChecked(false);
					radioAssignment5.setChecked(false);
					otherTxtField.setVisibility(View.VISIBLE);
				}
				updateOtherFieldEnabled();
				updateStudyFieldVisibility();
			}
		});
		// Shared listener for every numbered part. Checking one hides the free-text field. Picking
		// part 10 while the time field is empty fills in 4 minutes; a time already typed, such as
		// 5, is kept.
		CompoundButton.OnCheckedChangeListener listenerCheckRadio= new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					radioAssignment0.setChecked(false);
					otherTxtField.setVisibility(View.GONE);
					if(buttonView.getId()==radioAssignment10.getId()
						&& StringUtils.isEmptyField(timeField)) {
						timeField.setText("4");
					}
				}
				updateOtherFieldEnabled();
				updateStudyFieldVisibility();
			}
		};
		radioAssignment10.setOnCheckedChangeListener(listenerCheckRadio);
		radioAssignment20.setOnCheckedChangeListener(listenerCheckRadio);
		radioAssignment30.setOnCheckedChangeListener(listenerCheckRadio);
		radioAssignment60.setOnCheckedChangeListener(listenerCheckRadio);
		radioAssignment66.setOnCheckedChangeListener(listenerCheckRadio);
		radioAssignment65.setOnCheckedChangeListener(listenerCheckRadio);
		radioAssignment70.setOnCheckedChangeListener(listenerCheckRadio);
		radioAssignment5.setOnCheckedChangeListener(listenerCheckRadio);

		// Video turns off the student-related inputs, including the date. The assistant field is
		// not toggled here but through updateOtherFieldEnabled, which also reads the video box.
		videoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				studyPointField.setEnabled(!isChecked);
				studyPointTxtField.setEnabled(!isChecked);
				numberField.setEnabled(!isChecked);
				studentNameField.setEnabled(!isChecked);
				absentCheckBox.setEnabled(!isChecked);
				dateField.setEnabled(!isChecked);
				updateOtherFieldEnabled();
			}
		});

		// Reacts to each date change. From year 2024 on, parts 20, 30 and 60 get the newer labels
		// and parts 65 and 66 become visible. For an earlier year, such as 2023, those two are
		// hidden and the older labels return.
		dateField.setOnChangedListener(new CommonUtils.OnChangedListener() {
			@Override
			public void onChanged(View v) {
				if(isService2024()) {
					radioAssignment20.setText(R.string.assignment_20_2024);
					radioAssignment30.setText(R.string.assignment_30_2024);
					radioAssignment60.setText(R.string.assignment_60_2024);
					radioAssignment66.setVisibility(View.VISIBLE);
					radioAssignment65.setVisibility(View.VISIBLE);
				} else {
					radioAssignment20.setText(R.string.assignment_20);
					radioAssignment30.setText(R.string.assignment_30);
					radioAssignment60.setText(R.string.assignment_60);
					radioAssignment66.setVisibility(View.GONE);
					radioAssignment65.setVisibility(View.GONE);
				}
				updateStudyFieldVisibility();
				updateWarningVisibility();
			}
		});

		if(arguments.containsKey("_id")) {
			recordId= arguments.getLong("_id");
		}
		// Only an "_id" extra makes this an edit; without it recordId stays -1 and the record
		// counts as new.
		isNewRecord= recordId==-1L;

		// Fields are filled from extras only on first creation. After recreation,
		// onRestoreInstanceState and the views' own saved state supply the values.
		if(savedInstanceState==null) {
			if(isNewRecord) {
				if(arguments.containsKey("idStudent")) {
					studentId = arguments.getLong("idStudent");
					studentNameField.setText(arguments.getString("StudentName"));
				}
				if(arguments.containsKey("idAssistant")) {
					assistantId = arguments.getLong("idAssistant");
					assistantNameField.setText(arguments.getString("AssistantName"));
				}
				// A new record starts on today's date in hall 0, so only the part type remains for
				// validateForm to demand.
				dateField.setToday();
				radioHall0.setChecked(true);
			} else {
				// The listeners are already attached, so checking the stored part here also runs
				// their visibility and enabling logic, just as a user click would.
				setAssignmentRadio();
				restoreFromBundle(arguments);
				otherTxtField.setText(arguments.getString("OtherTxt"));
				// getIntAsString turns a stored 0 into null, so an unset time, study point or
				// number shows as an empty field instead of "0".
				timeField.setText(getIntAsString("Time"));
				studyPointField.setText(getIntAsString("StudyPoint"));
				studyPointTxtField.setText(arguments.getString("StudyPointTxt"));
				numberField.setText(getIntAsString("Number"));
				// Absent and Video are stored as int flags, where 1 means checked.
				absentCheckBox.setChecked(arguments.getInt("Absent")==1);
				videoCheckBox.setChecked(arguments.getInt("Video")==1);
				setHallRadio();
				notesField.setText(arguments.getString("Notes"));
				CommonUtils.hideKeyboard(this);
			}
		}

		// The photo helper must exist before the adapters are built, because both autocomplete
		// adapters receive it.
		helper = new ContactPhotoHelper(context);

		setupStudentField();
		setupAssistantField();

		// A new record uses one fixed title. An existing one formats another string resource with
		// an empty argument.
		if(isNewRecord) {
			getSupportActionBar().setTitle(2131755283);
		} else {
			String selectString= getResources().getString(2131755257,"");
			getSupportActionBar().setTitle(selectString);
		}
	}

	/**
	 * Restores the person ids, names and date, then the static send state. restoreSendState itself
	 * ignores a null bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState!=null) {
			restoreFromBundle(savedInstanceState);
		}
		restoreSendState(savedInstanceState);
	}

	/**
	 * Delete is hidden for a record not yet saved. The send item is forced visible with an email
	 * icon, shown in the bar when there is room.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save, menu);
		MenuItem actionDelete = menu.findItem(R.id.action_delete);
		if(isNewRecord) {
			actionDelete.setVisible(false);
		} else {
			actionDelete.setTitle(getString(R.string.delete_action,getString(R.string.assignment)));
		}
		MenuItem actionOthers = menu.findItem(R.id.action_others);
		actionOthers.setVisible(true);
		actionOthers.setIcon(R.drawable.ic_action_email);
		MenuItemCompat.setShowAsAction(actionOthers, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	/**
	 * Closes the search database that getScheduleDb opened lazily, then releases the photo helper.
	 */
	@Override
	public void onDestroy() {
		releaseHelper();
		helper.release();
		super.onDestroy();
	}

	/**
	 * Writes the keys that restoreFromBundle reads, plus the static send state, so a rotation
	 * keeps chosen people, date and last send choice.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("idStudent", studentId);
		outState.putString("StudentName", studentNameField.getText().toString());
		outState.putLong("idAssistant", assistantId);
		outState.putString("AssistantName", assistantNameField.getText().toString());
		dateField.saveState(outState);
		saveSendState(outState);
	}

	/**
	 * Request code 1 fills the student and 2 fills the assistant, the same codes
	 * launchStudentPicker and the long-click search use. A cancelled pick or a result without
	 * extras leaves both fields untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Bundle extras = data.getExtras();
		if (extras == null) return;
		switch(requestCode) {
			case 1: {
				studentId = extras.getLong("_id");
				studentNameField.setText(extras.getString("FullName"));
				break;
			}
			case 2: {
				assistantId = extras.getLong("_id");
				assistantNameField.setText(extras.getString("FullName"));
				break;
			}
		}
	}

	/**
	 * Invalid input shows an error. If shouldConfirmSave reports no pending dialog, the record
	 * saves at once; otherwise the dialog's OK does the save. Any exception is logged instead of
	 * crashing the screen.
	 */
	private void onSaveMenuAction() {
		try {
			if(!validateForm()) {
				ErrorLogger.showError(this);
			} else if(shouldConfirmSave()) {
				saveAndFinish();
			}
		} catch(Exception e) {
			ErrorLogger.logException(e, this);
		}
	}

	/**
	 * An invalid date skips the midweek check and saves directly. When showMidweekWarning returns
	 * true, saving is left to its OK callback; when it returns false, the caller saves at once.
	 */
	private boolean shouldConfirmSave() {
		CalendarDate inputDate = dateField.getDate();
		if(!inputDate.isValid()) return true;
		return !ScheduleActivity.showMidweekWarning(this,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveAndFinish();
				}
			});
	}

	/**
	 * Only a successful insert or update closes the screen with RESULT_OK; a failure keeps the
	 * form open and shows the error.
	 */
	private void saveAndFinish() {
		if (saveRecordToDb()) {
			finishWithResult();
		} else {
			ErrorLogger.showError(this);
		}
	}

	/**
	 * Wires the student autocomplete. Choosing a suggestion runs the converter, which records that
	 * row's id. A null filter constraint clears the id. The validator looks up the typed name and
	 * overwrites the id, leaving 0 when no one matches. A tap on the search icon opens the picker
	 * with code 1. A long press opens search when no one is chosen, or else the chosen person's
	 * edit screen.
	 */
	private void setupStudentField() {
		StudentsAdapter studentAdapter = MeetingListFragment.createStudentsAdapter(context, helper);
		studentAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				studentId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
			}
		});
		studentAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				if(constraint==null) {
					studentId = 0L;
					return null;
				}
				return getScheduleDb().searchStudents(constraint);
			}
		});
		studentNameField.setAdapter(studentAdapter);
		studentNameField.setValidator(new AutoCompleteTextView.Validator() {
			@Override
			public boolean isValid(CharSequence text) {
				studentId = GroupActivityHelper.findIdByName(context, text);
				return studentId != 0L;
			}
			@Override
			public CharSequence fixText(CharSequence invalidText) {
				return invalidText;
			}
		});
		studentNameField.setOnClickSearchListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchStudentPicker(1);
			}
		});
		studentNameField.setOnLongClickSearchListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View view) {
				if(studentId == 0L) {
					GroupActivityHelper.openSearch(AssignmentDetailSave.this, 1);
				} else {
					Bundle bundle= GroupActivityHelper.loadPerson(studentId, context);
					GroupActivityHelper.editStudent(AssignmentDetailSave.this,
						studentId,
						bundle.getString("FullName"),
						bundle.getInt("Favorite"),
						1);
				}
				return false;
			}
		});
	}

	/**
	 * Same wiring as the student field, but with request code 2 and assistantId. The long-press
	 * edit passes a display name built from the loaded person and 0 where the student version
	 * passes 1.
	 */
	private void setupAssistantField() {
		StudentsAdapter asistantAdapter = MeetingListFragment.createStudentsAdapter(context, helper);
		asistantAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				assistantId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
			}
		});
		asistantAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				if(constraint==null) {
					assistantId = 0L;
					return null;
				}
				return getScheduleDb().searchStudents(constraint);
			}
		});
		assistantNameField.setAdapter(asistantAdapter);
		assistantNameField.setValidator(new AutoCompleteTextView.Validator() {
			@Override
			public boolean isValid(CharSequence text) {
				assistantId = GroupActivityHelper.findIdByName(context, text);
				return assistantId != 0L;
			}
			@Override
			public CharSequence fixText(CharSequence invalidText) {
				return invalidText;
			}
		});
		assistantNameField.setOnClickSearchListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchStudentPicker(2);
			}
		});
		assistantNameField.setOnLongClickSearchListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View view) {
				if(assistantId == 0L) {
					GroupActivityHelper.openSearch(AssignmentDetailSave.this, 2);
				} else {
					Bundle bundle= GroupActivityHelper.loadPerson(assistantId, context);
					GroupActivityHelper.editStudent(AssignmentDetailSave.this,
							assistantId,
							CommonUtils.buildDisplayName(AssignmentDetailSave.this, bundle),
							bundle.getInt("Favorite"),
							0);
				}
				return false;
			}
		});
	}

	/**
	 * Each check runs even after an earlier failure, because the method call comes before "&&
	 * valid". So every invalid field gets its error at once. refresh runs before validateId so the
	 * validator can re-resolve the id from the current text.
	 */
	private boolean validateForm() {

		studentNameField.refresh();
		boolean valid= studentNameField.validateId(true, studentId);
		assistantNameField.refresh();
		valid= assistantNameField.validateId(valid, assistantId) && valid;
		valid= dateField.validate(valid, true) && valid;

		// Some part type must be chosen. The error is attached to the part-10 radio only as a
		// visible anchor.
		if(!(radioAssignment10.isChecked()
			|| radioAssignment20.isChecked()
			|| radioAssignment30.isChecked()
			|| radioAssignment60.isChecked()
			|| radioAssignment65.isChecked()
			|| radioAssignment66.isChecked()
			|| radioAssignment70.isChecked()
			|| radioAssignment0.isChecked()
			|| radioAssignment5.isChecked())) {
			radioAssignment10.setError(context.getString(R.string.error_empty_field));
			valid= false;
		}

		// At least one hall radio must be checked; the error shows on hall 0.
		if(!(radioHall0.isChecked() || radioHall1.isChecked() || radioHall2.isChecked())) {
			radioHall0.setError(context.getString(R.string.error_empty_field));
			valid= false;
		}

		return valid;
	}

	/**
	 * Repeats the last send option with the current form contents; it runs again after the
	 * permission result. Only options 5 to 7 do anything; any other option returns false.
	 */
	private boolean saveRecordBundle() {
		Bundle data = collectBundle();
		return dispatchByMode(this, data);
	}

	/**
	 * Uses its own short-lived database, not the lazily opened search one. Text fields are passed
	 * as strings for buildValues to convert. An insert returning -1 counts as failure. Any
	 * exception is logged and reported as false, and the database is always closed in finally.
	 */
	public boolean saveRecordToDb() {
		ScheduleDatabase database = new ScheduleDatabase(this, false);
		try {
			database.open();
			long saveIdStudent = studentId;
			long saveIdAssistant = assistantId;
			CalendarDate saveDate = dateField.getDate();
			String saveTime = timeField.getText().toString();
			String saveStudyPoint = studyPointField.getText().toString();
			String saveStudyPointTxt = studyPointTxtField.getText().toString();
			String saveNumber = numberField.getText().toString();
			int saveAbsent = CommonUtils.toIntFlag(absentCheckBox);
			int saveAssignment = getAssignmentCode();
			String saveOtherTxt = otherTxtField.getText().toString();
			int saveVideo = CommonUtils.toIntFlag(videoCheckBox);
			int saveHall = getHallCode();
			String saveNotes = notesField.getText().toString();

			ContentValues values = database.buildValues(
				saveIdStudent, saveIdAssistant, saveDate,
				saveTime, saveStudyPoint, saveStudyPointTxt, saveNumber, saveAbsent,
				saveAssignment, saveOtherTxt,
				saveVideo,
				saveHall,
				saveNotes);
			boolean result;
			if(isNewRecord) {
				recordId = database.insertRecord(values);
				result= (recordId!= -1L);
			} else {
				result= database.updateRecord(recordId, values);
			}
			return result;
		} catch(Exception e) {
			ErrorLogger.logException(e, this);
			return false;
		} finally {
			database.close();
		}
	}

	/**
	 * Deletes the record. Returns false both when the record is missing and when the delete fails.
	 */
	private boolean deleteFromDatabase() {
		ScheduleDatabase database = new ScheduleDatabase(this, false);
		try {
			database.open();
			return database.deleteRecord(recordId);
		} catch(Exception ld) {
			ErrorLogger.logException(ld, this);
		} finally {
			database.close();
		}
		return false;
	}

	/**
	 * recordId is the inserted id for a new record, so the caller can select or reload that row.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("_id", recordId);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void finishCancelled() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * On confirm, deletes the record and finishes with RESULT_OK and the id. If it was not there
	 * the activity stays open.
	 */
	private void confirmDeleteDialog() {
		CommonUtils.showConfirmDialog(this, getString(R.string.assignment), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(deleteFromDatabase()) {
					finishWithResult();
				}
			}
		});
	}

	/**
	 * Static so that every instance and every caller of handleMode share one send state. Missing
	 * keys reset the email to "" and the mode to -1.
	 */
	public static void restoreSendState(Bundle bundle) {
		if(bundle!=null) {
			lastEmail = bundle.getString("Email", "");
			lastMenuId = bundle.getInt("lastIdMenu", -1);
		}
	}

	public static void saveSendState(Bundle outState) {
		outState.putString("Email", lastEmail);
		outState.putInt("lastIdMenu", lastMenuId);
	}

	/**
	 * Holds the student's email after collectRecipients runs, then the address of option 5 or null
	 * after any other choice. exportWithDialog reads it as the recipient.
	 */
	private static String lastEmail;
	/**
	 * Type of the last chosen send option; -1 means none yet.
	 */
	private static int lastMenuId = -1;

	/**
	 * Builds the send menu in display order. A "save" label comes first, then the student's email
	 * (1), SMS (2) and phone (3) from collectRecipients, then share text (4). A "file" label
	 * follows, then the student's email again for a form send (5), form share (6) and form export
	 * (7). Option 5 is listed only when collectRecipients found an email. Errors and Java Errors
	 * are both logged.
	 */
	public static void showSendOptions(final Activity context, final Bundle data) {
		if (data == null) return;
		try {
			final List<ModeState> items = new ArrayList<>();
			items.add(new ModeState(context.getString(R.string.menu_save)));
			collectRecipients(context, data.getLong("idStudent"), items);
			items.add(new ModeState(4, context.getString(2131755267)));
			items.add(new ModeState(context.getString(R.string.menu_file)));
			if(!StringUtils.isEmpty(lastEmail)) {
				items.add(new ModeState(5, lastEmail));
			}
			items.add(new ModeState(6, context.getString(2131755267)));
			items.add(new ModeState(7, context.getString(R.string.export_action)));
			if (items.size() == 1) {
				dispatchSendOption(context, data, items.get(0));
			} else {
				ModeAdapter adapter = new ModeAdapter(context, items);
				new AlertDialog.Builder(context)
					.setIcon(CommonUtils.getThemedIcon(context, R.drawable.ic_action_dialog_email))
					.setTitle(R.string.assignment)
					.setAdapter(adapter,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog index maps straight into items, so the list order above
							// is the order shown.
							dispatchSendOption(context, data, items.get(which));
						}
					})
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
		} catch(Exception ex) {
			ErrorLogger.logException(ex, context);
		} catch(Error ex) {
			ErrorLogger.logError(ex, context);
		}
	}

	/**
	 * Sets the mode first so dispatchByMode acts on it. For example, mode 7 exports the form and
	 * returns true, while mode 1 returns false.
	 */
	public static boolean handleMode(Activity context, Bundle data, int mode) {
		lastMenuId= mode;
		return dispatchByMode(context, data);
	}

	// Repeats the last chosen export option
	private static boolean dispatchByMode(Activity context, Bundle data) {
		// Message options 1 to 4 are not repeated here, so they fall through and return false.
		switch (lastMenuId) {
			case 5: {
				sendDefault(context, data);
				return true;
			}
			case 6: {
				shareDefault(context, data);
				return true;
			}
			case 7: {
				exportDefault(context, data);
				return true;
			}
		}
		return false;
	}

	/**
	 * lastEmail is cleared first, so only option 5 leaves an address for the form export to use.
	 * Options 1 to 3 send the text message to the student's email, SMS number or phone. Option 4
	 * shares the text. Options 5 to 7 export the single-card form for sending, sharing or saving.
	 */
	private static void dispatchSendOption(Activity context, Bundle data, ModeState item) {
		lastEmail = null;
		lastMenuId = item.getType();
		switch (lastMenuId) {
			case 1: {
				sendMessage(context, data, ExportCallback.Send, item.getLabel());
				break;
			}
			case 2: {
				ErrorLogger.sendSms(context, (String) item.getData(), buildMessageFromBundle(context, data).build());
				break;
			}
			case 3: {
				ErrorLogger.logAndSendMessage(context, item.getLabel(), buildMessageFromBundle(context, data).build());
				break;
			}
			case 4: {
				sendMessage(context, data, ExportCallback.Share, null);
				break;
			}
			case 5: {
				lastEmail = item.getLabel();
				sendDefault(context, data);
				break;
			}
			case 6: {
				shareDefault(context, data);
				break;
			}
			case 7: {
				exportDefault(context, data);
				break;
			}
			default:
				break;
		}
	}

	private static void sendDefault(Activity context, Bundle data) {
		exportWithDialog(context, data, ExportCallback.Send);
	}

	/**
	 * The subject is the assignment title formatted with the record's date. Recipients are the
	 * given email plus the assistant's email when one exists.
	 */
	private static void sendMessage(Activity context, Bundle data, ExportCallback mode, String email) {
		CalendarDate dateMonday = new CalendarDate(data);
		MessageBuilder message = buildMessageFromBundle(context, data);
		String subject = StringUtils.formatString(context,
			R.string.assignment,
			dateMonday.format(context));
		String[] recipients= buildRecipientsArray(context, data, email);
		message.send(mode, subject, recipients);
	}

	private static void shareDefault(Activity context, Bundle data) {
		exportWithDialog(context, data, ExportCallback.Share);
	}

	private static void exportDefault(Activity context, Bundle data) {
		exportWithDialog(context, data, ExportCallback.Export);
	}

	/**
	 * Public entry for the four-card form. It always uses the export callback rather than send or
	 * share.
	 */
	public static void exportS89x4(final Activity context, final Bundle param, final String subject, final String content) {
		startExportS89x4(context, param, ExportCallback.Export, subject, content);
	}

	/**
	 * Exports only when the single-card template is enabled, and does it on a background thread.
	 * Otherwise it shows an informational dialog about installing the template and exports
	 * nothing. lastEmail is read now and captured by the task.
	 */
	private static void exportWithDialog(final Activity context, final Bundle data, final ExportCallback callback) {
		if (data == null) return;
		if (ExportPreference.GetS89x1Enabled(context)) {
			Thread exportThread = new Thread(pdfS89x1Task(callback, context, data, lastEmail));
			exportThread.start();
		} else {
			new AlertDialog.Builder(context)
				.setTitle(R.string.empty_template)
				.setIcon(CommonUtils.getDialogIcon(context))
				.setMessage(StringUtils.joinResources(context,
					R.string.recommend_install_template_s89,
					R.string.recommend_from_google_play,
					R.string.then_you_will_copy_recommended_template_file,
					R.string.and_show_it_here_to_export))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
	}

	/**
	 * Uses the PDF four-card form when that template is enabled. Otherwise it shows a
	 * recommendation dialog for the Excel form, and the Excel export runs only on confirm.
	 */
	private static void startExportS89x4(final Activity context, final Bundle param,
				final ExportCallback callback, final String subject, final String content) {
		if (ExportPreference.GetS89x4Enabled(context)) {
			startPdfExport(context, param, callback, subject, content);
		} else {
			PdfDialogs.CheckDialogRecommendedForm(context, R.string.recommend_install_template_s89_excel,
				"formS89x4", new PdfDialogs.RecommendedFormCallback() {
					@Override
					public void onConfirm() {
						startExcelExport(context, param, callback, subject, content);
					}
				});
		}
	}

	private static void startPdfExport(final Activity context, final Bundle param,
				final ExportCallback callback, final String subject, final String content) {
		Thread exportThread = new Thread(pdfTask(callback, context, param, subject, content));
		exportThread.start();
	}

	private static void startExcelExport(final Activity context, final Bundle param,
				final ExportCallback callback, final String subject, final String content) {
		Thread exportThread = new Thread(excelTask(callback, context, param, subject, content));
		exportThread.start();
	}

	/**
	 * Runs off the UI thread. It stops quietly if the output folder session is not ready for this
	 * callback. It reads the week under the "Week" keys, plus the hall and the checked id list,
	 * then exports and hands the file to the share helper. Both Exceptions and Errors are logged.
	 */
	private static Runnable excelTask(final ExportCallback callback, final Activity context, final Bundle data,
				final String subject, final String content) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					ExportSession session = ExportPreference.GetExportS89ExcelFolder(context);
					if(!session.isReady(context, callback)) return;
					ErrorLogger.showMessage(context, R.string.processing);
					CalendarDate dateMonday = new CalendarDate(data, "Week");
					int hall = data.getInt("Hall");
					String listIdsChecked = data.getString("listIdsChecked");

					Uri uriExported = exportExcelFile(context, dateMonday, hall, listIdsChecked,
						session, ExportFileHelper.getRequestCode(callback));

					String titleSheet = GroupActivityHelper.buildSheetName(dateMonday, hall);

					int resIcon= R.drawable.notification_icon;
					ExportFileHelper.shareExcelFile(callback, uriExported, context,
						subject, content, titleSheet, resIcon, null, GroupActivityHelper.getExportTitle(context));
				} catch(Error ee) {
					ErrorLogger.logError(ee, context);
				} catch(Exception e) {
					ErrorLogger.logException(e, context);
				}
			}
		};
	}

	/**
	 * PDF counterpart of excelTask. It uses the same inputs but a different output folder and
	 * share helper, and the file title is built from date, hall and the checked ids.
	 */
	private static Runnable pdfTask(final ExportCallback callback, final Activity context, final Bundle data,
				final String subject, final String content) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					ExportSession session = ExportPreference.GetExportS89PdfFolder(context);
					if(!session.isReady(context, callback)) return;
					ErrorLogger.showMessage(context, R.string.processing);
					CalendarDate dateMonday = new CalendarDate(data, "Week");
					int hall = data.getInt("Hall");
					String listIdsChecked = data.getString("listIdsChecked");

					Uri uriExported = exportPdfAll(context, dateMonday, hall, listIdsChecked, session);

					String titleMessage = GroupActivityHelper.buildPdfName(dateMonday, hall, listIdsChecked);

					int resIcon= R.drawable.notification_icon;
					ExportFileHelper.sharePdfFile(callback, uriExported, context,
						subject, content, titleMessage, resIcon, null, GroupActivityHelper.getExportTitle(context));
				} catch(Error ee) {
					ErrorLogger.logError(ee, context);
				} catch(Exception e) {
					ErrorLogger.logException(e, context);
				}
			}
		};
	}

	/**
	 * Single-card export. The subject gains the date when one is set. The title is the video label
	 * or the student's name. A null file URI ends the task without sharing, since the export logs
	 * its own errors. The message is built without a summary, so it holds only the greeting and
	 * closing texts.
	 */
	private static Runnable pdfS89x1Task(final ExportCallback callback, final Activity context, final Bundle data,
				final String email) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					ExportSession session = ExportPreference.GetExportS89PdfFolder(context);
					if(!session.isReady(context, callback)) return;
					ErrorLogger.showMessage(context, R.string.processing);
					long idStudent = data.getLong("idStudent");
					String studentName = data.getString("StudentName");
					CalendarDate dateAssignments = new CalendarDate(data);

					String titleMessage = data.getInt("Video")==1 ? context.getString(R.string.video) : studentName;
					String subject = context.getString(R.string.assignment);
					if(!dateAssignments.isEmpty()) {
						subject = StringUtils.combine(context, subject, dateAssignments.format(context));
					}
					String[] recipients= buildRecipientsArray(context, data, email);

					Uri uriExported = exportS89x1File(context, data, session);

					if(uriExported==null) return;

					String message = buildMessageById(context, idStudent, null).build();

					String titleFile= GroupActivityHelper.buildFileTitle(idStudent, dateAssignments);

					int resIcon= R.drawable.notification_icon;
					ExportFileHelper.shareS89x1Pdf(callback, uriExported, context,
						subject, titleMessage, message, titleFile, resIcon, null,
						GroupActivityHelper.getExportTitle(context), recipients);
				} catch(Error ex) {
					ErrorLogger.logError(ex, context);
				} catch(Exception e) {
					ErrorLogger.logException(e, context);
				}
			}
		};
	}

	/**
	 * Zero or blank time, study point and number are left out. For example, an empty time field
	 * puts no "Time" key, so a later getInt reads 0 and getIntAsString shows an empty field. The
	 * date is written through CalendarDate.writeTo, the same layout new CalendarDate(bundle) reads
	 * back.
	 */
	private Bundle collectBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong("idStudent", studentId);
		bundle.putString("StudentName", studentNameField.getText().toString());
		bundle.putLong("idAssistant", assistantId);
		bundle.putString("AssistantName", assistantNameField.getText().toString());
		dateField.getDate().writeTo(bundle);
		int time = CommonUtils.parseIntOrZero(timeField.getText().toString());
		if(time != 0) bundle.putInt("Time", time);
		int studyPoint = CommonUtils.parseIntOrZero(studyPointField.getText().toString());
		if(studyPoint != 0) bundle.putInt("StudyPoint", studyPoint);
		bundle.putString("StudyPointTxt", studyPointTxtField.getText().toString());
		int number = CommonUtils.parseIntOrZero(numberField.getText().toString());
		if(number != 0) bundle.putInt("Number", number);
		bundle.putInt("Assignment", getAssignmentCode());
		bundle.putInt("Hall", getHallCode());
		bundle.putString("OtherTxt", otherTxtField.getText().toString());
		bundle.putInt("Video", CommonUtils.toIntFlag(videoCheckBox));
		bundle.putString("Notes", notesField.getText().toString());
		return bundle;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A granted request with code 8501 or 8502 re-runs the last send option. Code 8502 also
		// re-runs it after a refusal.
		if (CommonUtils.handlePermissionResult(this, requestCode, grantResults)) {
			switch(requestCode){
				case 8501:
				case 8502: {
					saveRecordBundle();
					break;
				}
			}
		} else {
			switch (requestCode) {
				case 8502: {
					saveRecordBundle();
					break;
				}
			}
		}
	}

	/**
	 * Opened once, on the first autocomplete search, and kept until releaseHelper closes it in
	 * onDestroy.
	 */
	private ScheduleDatabase getScheduleDb() {
		if(database == null) {
			database= new ScheduleDatabase(this, true);
			database.open();
		}
		return database;
	}

	/**
	 * If the assistant has no email, the array holds only the given address, which may itself be
	 * empty. If only the assistant has one, it holds that. With both, the given address comes
	 * first, for example {student, assistant}.
	 */
	private static String[] buildRecipientsArray(Activity activity, Bundle data, String email) {
		long idAssistant= data.getLong("idAssistant");
		String assistantEmail= null;
		if(idAssistant!= 0L) {
			Bundle bundleAssistant = GroupActivityHelper.loadPerson(idAssistant, activity);
			if (bundleAssistant != null) {
				assistantEmail = bundleAssistant.getString("Email");
			}
		}
		String[] recipients;
		if(StringUtils.isEmpty(assistantEmail)) {
			recipients= new String[]{email};
		} else if(StringUtils.isEmpty(email)) {
			recipients= new String[]{assistantEmail};
		} else {
			recipients= new String[]{email, assistantEmail};
		}
		return recipients;
	}

	/**
	 * Builds the date from the cursor row for the chosen period and applies the 2024 cut-off.
	 */
	public static boolean isNewCardRecord(Cursor cursor, String datePeriodSelected) {
		return isAfter2024(new CalendarDate(cursor, datePeriodSelected));
	}

	/**
	 * Returns null unless the Excel template is writable, the query yields rows and fillTable
	 * succeeds. sheetName, "S89_" plus date and hall, names the exported file; each sheet gets its
	 * own date-based name.
	 */
	public static Uri exportExcelFile(Activity context, CalendarDate dateMonday, int hall,
				String listIdsChecked, ExportSession session, int requestCode) {
		ScheduleDatabase database = new ScheduleDatabase(context, true);
		Cursor cursor = null;
		try {
			ExportSession templateFile= ExportPreference.GetFileS89x4Excel(context, requestCode);
			if(templateFile.checkWritable(context, true)) {
				database.open();
				cursor = database.queryAssignments(dateMonday, hall, listIdsChecked);
				if (cursor != null && cursor.moveToFirst()) {
					String sheetName= "S89_".concat(dateMonday.toFileString()).concat("_")
						.concat(String.valueOf(hall));
					TableBuilder tableS89= new TableBuilder();
					if(templateFile.fillTable(context, tableS89)) {

						TableBuilder.Sheet table= tableS89.getSheet(0);
						ExportS89ExcelPreference.SettingsCard settingsCard
							= ExportS89ExcelPreference.GetSettingsCard(context);

						int colYear= cursor.getColumnIndex("Year");
						int colMonth = cursor.getColumnIndex("Month");
						int colDay = cursor.getColumnIndex("Day");
						int colStudent = cursor.getColumnIndex("StudentName");
						int colAssistant = cursor.getColumnIndex("AssistantName");
						int colNumber = cursor.getColumnIndex("Number");
						int colAssignment = cursor.getColumnIndex("Assignment");
						int colHall = cursor.getColumnIndex("Hall");
						int item= 0;
						// item cycles 1 to 4 across rows. Row 1 starts a sheet at offset (0,0),
						// row 2 goes to (separator col, 0), row 3 to (0, separator row) and row 4
						// to (separator col, separator row). Row 5 reaches item 5, which resets to
						// 1 and starts a new sheet.
						while(true) {
							item+= 1;
							String sheetDate = new CalendarDate(cursor,colYear,colMonth,colDay).format(context);
							// Four cards per sheet, each offset by the separator position
							int col;
							int row;
							if(item==2) {
								col= settingsCard.Separator.Col;
								row= 0;
							} else if(item==3) {
								col= 0;
								row= settingsCard.Separator.Row;
							} else if(item==4) {
								col= settingsCard.Separator.Col;
								row= settingsCard.Separator.Row;
							} else {
								if(item==5) item= 1;
								// The new sheet is named from the row's date, with "/" replaced by
								// "-" since slashes cannot be used in the name, plus "_" and the
								// hall.
								table= tableS89.addSheet(0,
									sheetDate.replace("/", "-").concat("_")
										.concat(String.valueOf(cursor.getInt(colHall))));
								col= 0;
								row= 0;
							}
							// Student Name
							table.setCell(settingsCard.Student.Col + col, settingsCard.Student.Row + row,
								cursor.getString(colStudent));
							// Assistant Name
							table.setCell(settingsCard.Assistant.Col + col, settingsCard.Assistant.Row + row,
								cursor.getString(colAssistant));
							// Date
							table.setCell(settingsCard.Date.Col + col, settingsCard.Date.Row + row, sheetDate);
							// Assignment
							String assignment = String.valueOf(cursor.getInt(colNumber)).concat(". ")
								.concat(MeetingPartsFragment.getAssignmentName(context, cursor.getInt(colAssignment), dateMonday));
							table.setCell(settingsCard.Assignment.Col + col, settingsCard.Assignment.Row + row, assignment);
							// Hall
							switch(cursor.getInt(colHall)) {
								case 0: {
									table.setCell(settingsCard.Hall0.Col + col, settingsCard.Hall0.Row + row, "X");
									break;
								}
								case 1: {
									table.setCell(settingsCard.Hall1.Col + col, settingsCard.Hall1.Row + row, "X");
									break;
								}
								case 2: {
									table.setCell(settingsCard.Hall2.Col + col, settingsCard.Hall2.Row + row, "X");
									break;
								}
							}
							// The loop ends only when the cursor runs out. The first sheet is made
							// active and the table is exported at that point.
							if(!cursor.moveToNext()) {
								tableS89.setActiveSheet(0);
								return session.exportTable(context, tableS89, sheetName);
							}
						}
					}
				}
			}
			return null;
		} catch(Error err) {
			ErrorLogger.logError(err, context);
			return null;
		} catch (Exception e) {
			ErrorLogger.logException(e, context);
			return null;
		} finally {
			if(cursor != null) cursor.close();
			database.close();
		}
	}

	/**
	 * Puts four rows on each PdfDocument opened from the template. The layout is built once from
	 * the first document and reused for all of them. A single document is saved directly; several
	 * are merged into one file. Every failure path ends at the close loop below and returns null.
	 */
	private static Uri exportPdfAll(Activity context, CalendarDate dateMonday, int hall, String listIdsChecked,
				ExportSession session) {
		ArrayList<PdfDocument> pdfFiles = new ArrayList<>();
		ScheduleDatabase database = new ScheduleDatabase(context, true);
		Cursor cursor = null;
		try {
			ExportSession templateFile= ExportPreference.GetS89x4File(context);
			if(PdfDocument.canOpen(context, templateFile)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				float sizeReports = CommonUtils.parseFloatOrZero(prefs.getString("prefExportS89ConfSizeReports", context.getString(R.string.default_export_s89x1_size_reports)));
				float sizeOther = CommonUtils.parseFloatOrZero(prefs.getString("prefExportS89ConfSizeOther", context.getString(R.string.default_export_s89x1_size_other)));
				// Assignment labels on the card use 80% of the report size; for example, a size of
				// 10 gives 8.
				float smallSize = 0.8f * sizeReports;

				database.open();
				cursor = database.queryAssignments(dateMonday, hall, listIdsChecked);
				if (cursor != null && cursor.moveToFirst()) {

					int colYear = cursor.getColumnIndex("Year");
					int colMonth = cursor.getColumnIndex("Month");
					int colDay = cursor.getColumnIndex("Day");
					int colStudent = cursor.getColumnIndex("StudentName");
					int colAssistant = cursor.getColumnIndex("AssistantName");
					int colStudyPoint = cursor.getColumnIndex("StudyPoint");
					int colStudyPointTxt = cursor.getColumnIndex("StudyPointTxt");
					int colNumber = cursor.getColumnIndex("Number");
					int colAssignment = cursor.getColumnIndex("Assignment");
					int colOther = cursor.getColumnIndex("OtherTxt");
					int colHall = cursor.getColumnIndex("Hall");
					int item = 0;
					S89MultiLayout layout= null;
					PdfDocument pdfFile = null;
					do {
						String date = new CalendarDate(cursor, colYear, colMonth, colDay).format(context);
						// Four cards per document
						if (item == 0 || item == 4) {
							item = 0;
							pdfFile = new PdfDocument(context);
							// If a document fails to open, the loop stops. Documents already
							// filled are still saved or merged below.
							if (!pdfFile.openSession(templateFile, true)) {
								break;
							}
							pdfFiles.add(pdfFile);
							if(layout==null) {
								layout = new S89MultiLayout(context, pdfFile);
								if(layout.hasError()) {
									pdfFile.close();
									return null;
								}
							}
						}
						// Student Name
						pdfFile.writeText(layout.getStudentNameCell(item), cursor.getString(colStudent), sizeReports);
						// AssistantName
						pdfFile.writeText(layout.getAssistantNameCell(item), cursor.getString(colAssistant), sizeReports);

						String textStudyPoint= layout.getStudyPointCell(item);
						// The 2023 form has no checkboxes, so the number and part name go into the
						// study point cell. Older forms instead mark a checkbox per part type.
						if(layout.formVersion==FormVersion.v2023) {
							pdfFile.writeText(layout.getDateCell(item), date, sizeReports);
							pdfFile.writeText(textStudyPoint, String.valueOf(cursor.getInt(colNumber))
								.concat(". ").concat(MeetingPartsFragment.getAssignmentName(context,
									cursor.getInt(colAssignment), dateMonday)), sizeReports);
						} else {
							String studyPointTxt = cursor.getString(colStudyPointTxt);
							int studyPoint = cursor.getInt(colStudyPoint);
							// When the form has no study point cell, the point is appended to the
							// date instead. For example, date "3/4" with text "Good" becomes "3/4
							// (Good)". A bare number uses the study point format string.
							if(StringUtils.isEmpty(textStudyPoint)) {
								if(!StringUtils.isEmpty(studyPointTxt)) {
									date = date.concat("  (").concat(studyPointTxt).concat(")");
								} else if(studyPoint!=0) {
									date = date.concat("  (")
										.concat(StringUtils.formatString(context,
											R.string.study_point_field_format, String.valueOf(studyPoint)))
										.concat(")");
								}
							} else if(!StringUtils.isEmpty(studyPointTxt)) {
								pdfFile.writeText(textStudyPoint, studyPointTxt, sizeReports);
							} else if(studyPoint!=0) {
								pdfFile.writeStudyPoint(textStudyPoint, studyPoint, sizeReports);
							}
							int number = cursor.getInt(colNumber);
							String numberAssignment = null;
							if(number!=0) {
								numberAssignment = StringUtils.join(context.getString(R.string.assignment), String.valueOf(number));
							}
							pdfFile.writeText(layout.getDateCell(item), date, sizeReports);
							// Codes 0 and 5 share one mark, and 30, 40 and 50 share another. Codes
							// 65 and 66 get no mark at all.
							switch (cursor.getInt(colAssignment)) {
								case 0:
								case 5: {
									pdfFile.markCheck(layout.getAssignment5Mark(item), true);
									break;
								}
								case 10: {
									pdfFile.markCheck(layout.getAssignment10Mark(item), true);
									break;
								}
								case 20: {
									pdfFile.markCheck(layout.getAssignment20Mark(item), true);
									pdfFile.writeText(layout.getAssignment20Cell(item), numberAssignment, smallSize);
									break;
								}
								case 30:
								case 40:
								case 50: {
									pdfFile.markCheck(layout.getAssignment30Mark(item), true);
									pdfFile.writeText(layout.getAssignment30Cell(item), numberAssignment, smallSize);
									break;
								}
								case 60: {
									pdfFile.markCheck(layout.getAssignment60Mark(item), true);
									break;
								}
								case 70: {
									pdfFile.markCheck(layout.getVideoMark(item), true);
									break;
								}
							}
							pdfFile.writeText(layout.getOtherTextCell(item), cursor.getString(colOther), sizeOther);
						}
						switch (cursor.getInt(colHall)) {
							case 0: {
								// Hall 0
								pdfFile.markCheck(layout.getHall0Mark(item), true);
								break;
							}
							case 1: {
								// Hall 1
								pdfFile.markCheck(layout.getHall1Mark(item), true);
								break;
							}
							case 2: {
								// Hall 2
								pdfFile.markCheck(layout.getHall2Mark(item), true);
								break;
							}
						}
						item++;
					} while (cursor.moveToNext());
					// One document is saved directly under the combined title. Two or more must
					// merge successfully, or the result is null.
					if (pdfFiles.size() > 0) {
						String titleCombined = "S89_".concat(dateMonday.toFileString()).concat("_").concat(String.valueOf(hall));
						if (pdfFiles.size() == 1) {
							pdfFiles.get(0).saveAs(session, titleCombined);
							pdfFiles.get(0).close();
							return session.getUri();
						}
						if(PdfDocument.mergeFiles(context, session, titleCombined, pdfFiles)) {
							return session.getUri();
						}
						return null;
					}
				}
			}
		} catch(Error err) {
			ErrorLogger.logError(err, context);
		} catch (Exception e) {
			ErrorLogger.logException(e, context);
		} finally {
			if(cursor != null) cursor.close();
			database.close();
		}
		// Reached on any failure path, so every opened document is closed here after the database
		// is closed.
		for (PdfDocument file : pdfFiles) {
			file.close();
		}
		return null;
	}

	/**
	 * The assistant is enabled only when video is off and the part is not 10, 70, 5 or 66. For
	 * example, part 20 without video enables it.
	 */
	private void updateOtherFieldEnabled() {
		boolean isEnable= !videoCheckBox.isChecked()
			&& !radioAssignment10.isChecked() && !radioAssignment70.isChecked()
			&& !radioAssignment5.isChecked() && !radioAssignment66.isChecked();
		assistantNameField.setEnabled(isEnable);
	}

	private boolean isService2024() {
		return isAfter2024(dateField.getDate());
	}

	private void releaseHelper() {
		if(database != null) {
			database.close();
			database = null;
		}
	}

	/** A week can hold student parts once it has a real date (the week view's header asks this). */
	public static boolean hasAssignments(CalendarDate meeting) {
		return meeting != null && meeting.isValid();
	}

	/**
	 * Inclusive cut-off: a 2024 date counts as the newer schedule and 2023 does not. The date must
	 * not be null.
	 */
	public static boolean isAfter2024(CalendarDate date) {
		return date.year >= 2024;
	}

	/**
	 * The warning shows only for an unlocked date that getDayStatus rates 1. A toast repeats it
	 * each time it appears.
	 */
	private void updateWarningVisibility() {
		int visibility= View.GONE;
		if( ! dateField.isLocked()
			&& GroupActivityHelper.getDayStatus(dateField.getDate(), this)==1) {
			visibility= View.VISIBLE;
		}
		warningText.setVisibility(visibility);
		if(visibility==View.VISIBLE) {
			ErrorLogger.showMessage(this, R.string.days_not_valid_to_service_meeting_warning);
		}
	}

	/**
	 * From 2024 on, the free-text study point and the options container are always shown. Before
	 * that, the numeric study point shows, and the container appears only for parts 20 and 30.
	 */
	private void updateStudyFieldVisibility() {
		int visibility= View.GONE;
		if(isService2024()) {
			studyPointField.setVisibility(View.GONE);
			studyPointTxtField.setVisibility(View.VISIBLE);
			visibility= View.VISIBLE;
		} else {
			studyPointField.setVisibility(View.VISIBLE);
			studyPointTxtField.setVisibility(View.GONE);
			if(radioAssignment20.isChecked() || radioAssignment30.isChecked()) {
				visibility= View.VISIBLE;
			}
		}
		optionsContainer.setVisibility(visibility);
	}

	/**
	 * Fills a single-card form from a bundle with collectBundle's keys. The output goes to
	 * fileSession, titled "S89_" plus the date file string plus "_" plus the student's name. The
	 * document is closed in finally on every path, and null is returned if opening, layout or
	 * writing fails.
	 */
	private static Uri exportS89x1File(Activity activity, Bundle bundle, ExportSession fileSession) {
		PdfDocument doc = new PdfDocument(activity);
		try {
			ExportSession session = ExportPreference.GetS89x1File(activity);
			String studentName = bundle.getString("StudentName");
			CalendarDate date = new CalendarDate(bundle);
			String title = "S89_".concat(date.toFileString()).concat("_").concat(studentName);
			if(!doc.openSingle(session, true, fileSession, title)) {
				return null;
			}
			S89Layout layout = new S89Layout(activity, doc);
			if(layout.hasError()) return null;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			float sizeReports = CommonUtils.parseFloatOrZero(prefs.getString("prefExportS89ConfSizeReports", activity.getString(R.string.default_export_s89x1_size_reports)));
			float sizeOther = CommonUtils.parseFloatOrZero(prefs.getString("prefExportS89ConfSizeOther", activity.getString(R.string.default_export_s89x1_size_other)));
			float smallSize = 0.8f * sizeReports;
			// Student Name
			doc.writeText(layout.getStudentNameCell(), studentName, sizeReports);
			// AssistantName
			doc.writeText(layout.getAssistantNameCell(), bundle.getString("AssistantName"), sizeReports);
			// Date
			String dateFormat = date.format(activity);
			String studyPointCellText = layout.getStudyPointCell();
			if(layout.formVersion==FormVersion.v2023) {
				doc.writeText(layout.getDateCell(), dateFormat, sizeReports);
				doc.writeText(studyPointCellText, String.valueOf(bundle.getInt("Number"))
					.concat(". ")
					.concat(MeetingPartsFragment.getAssignmentName(activity, bundle.getInt("Assignment"), date)), sizeReports);
			} else {
				String studyPointTxt;
				// Without a study point cell, video goes to the other-text cell, and a study
				// point, text first then number, is appended to the date in parentheses. With the
				// cell, video, text or number goes into it and the other text is written
				// separately.
				if(StringUtils.isEmpty(studyPointCellText)) {
					if(bundle.getInt("Video")==1) {
						doc.writeText(layout.getOtherTextCell(), activity.getString(R.string.video), sizeReports);
					} else {
						studyPointTxt = bundle.getString("StudyPointTxt");
						if (StringUtils.isEmpty(studyPointTxt)) {
							int studyPoint = bundle.getInt("StudyPoint");
							if (studyPoint != 0) {
								studyPointTxt = StringUtils.formatString(activity,
									R.string.study_point_field_format, String.valueOf(studyPoint));
							}
						}
						if (!StringUtils.isEmpty(studyPointTxt)) {
							dateFormat = dateFormat.concat("  (").concat(studyPointTxt).concat(")");
						}
						doc.writeText(layout.getOtherTextCell(), bundle.getString("OtherTxt"), sizeOther);
					}
				} else {
					if(bundle.getInt("Video")==1) {
						doc.writeText(studyPointCellText, activity.getString(R.string.video), sizeReports);
					} else {
						studyPointTxt = bundle.getString("StudyPointTxt");
						if(!StringUtils.isEmpty(studyPointTxt)) {
							doc.writeText(studyPointCellText, studyPointTxt, sizeReports);
						} else {
							int studyPoint = bundle.getInt("StudyPoint");
							if(studyPoint!=0) {
								doc.writeStudyPoint(studyPointCellText, studyPoint, sizeReports);
							}
						}
					}
					doc.writeText(layout.getOtherTextCell(), bundle.getString("OtherTxt"), sizeOther);
				}
				doc.writeText(layout.getDateCell(), dateFormat, sizeReports);
				int number = bundle.getInt("Number");
				String numberAssignment = null;
				if(number!=0) {
					numberAssignment = StringUtils.join(activity.getString(R.string.assignment), String.valueOf(number));
				}
				switch (bundle.getInt("Assignment")) {
					// Code 0 and code 5 both mark the same box. Code 5 also writes a suggestions
					// text into the other-text cell after the other text.
					case 0: {
						doc.markCheck(layout.getAssignment5Mark(), true);
						break;
					}
					case 5: {
						doc.markCheck(layout.getAssignment5Mark(), true);
						doc.writeTextPlain(layout.getOtherTextCell(), activity.getString(R.string.text_suggestions_assignment_zero));
						break;
					}
					case 10: {
						doc.markCheck(layout.getAssignment10Mark(), true);
						break;
					}
					case 20: {
						doc.markCheck(layout.getAssignment20Mark(), true);
						doc.writeText(layout.getAssignment20Cell(), numberAssignment, smallSize);
						break;
					}
					case 30:
					case 40:
					case 50: {
						doc.markCheck(layout.getAssignment30Mark(), true);
						doc.writeText(layout.getAssignment30Cell(), numberAssignment, smallSize);
						break;
					}
					case 60: {
						doc.markCheck(layout.getAssignment60Mark(), true);
						break;
					}
					case 70: {
						doc.markCheck(layout.getVideoMark(), true);
						break;
					}
				}
			}
			// Both form versions get the hall mark; hall values other than 0 to 2 mark nothing.
			switch (bundle.getInt("Hall")) {
				case 0: {
					// Hall 0
					doc.markCheck(layout.getHall0Mark(), true);
					break;
				}
				case 1: {
					// Hall 1
					doc.markCheck(layout.getHall1Mark(), true);
					break;
				}
				case 2: {
					// Hall 2
					doc.markCheck(layout.getHall2Mark(), true);
					break;
				}
			}
			return fileSession.getUri();
		} catch(Error e) {
			ErrorLogger.logError(e, activity);
			return null;
		} catch(Exception e) {
			ErrorLogger.logException(e, activity);
			return null;
		} finally {
			doc.close();
		}
	}

	/**
	 * Asks the student list to act as a picker and passes date, record id and part under
	 * "Assistant". The part is sent only when one is chosen; code 0 alone is ambiguous, so the
	 * "other" radio is checked explicitly. Picking an assistant passes the current student and
	 * their sex. Picking a student passes the assistant, with sex only while the assistant field
	 * is enabled.
	 */
	private void launchStudentPicker(int requestCode) {
		Intent intent = new Intent(context, StudentListActivity.class);
		intent.putExtra("ForSelection", true);
		intent.putExtra("SelectToS89", true);
		intent.putExtra("IdItem", -2000);
		int assignment= getAssignmentCode();
		Bundle params= buildArgs(dateField.getDate(),
			recordId,
			assignment,
			assignment!=0 || radioAssignment0.isChecked());
		boolean isAssistant= requestCode==2;
		params.putBoolean("AssignmentAssistant", isAssistant);
		if(isAssistant) {
			if(studentId!= 0L) {
				params.putLong("idStudent", studentId);
				params.putString("StudentName", studentNameField.getText().toString());
				putSexMF(params, studentId);
			}
		} else if(assistantId!= 0L) {
			params.putLong("idAssistant", assistantId);
			if(assistantNameField.isEnabled()) {
				putSexMF(params, assistantId);
			}
		}
		params.putBoolean("ShowHeader", true);
		intent.putExtra("Assistant", params);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * getSexMf returns -1 when there is no value, and then the key is left out.
	 */
	private void putSexMF(Bundle params, long idPerson) {
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		try {
			db.open();
			int sexMf= db.getSexMf(idPerson);
			if(sexMf!=-1) {
				params.putInt("SexMF", sexMf);
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Fills a SET_TIMER intent. The message is "number. part" plus a line with the student's name,
	 * and the length converts minutes to seconds, so 5 gives 300. Any failure to start a timer
	 * activity is logged.
	 */
	private void launchAlarmTimer(boolean skipUi) {
		try {
			Intent intent = new Intent("android.intent.action.SET_TIMER");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			StringBuilder builder = new StringBuilder();
			int number = CommonUtils.parseIntOrZero(numberField.getText().toString());
			if(number != 0) {
				builder.append(number);
				builder.append(". ");
			}
			int assignment = getAssignmentCode();
			String other = null;
			// Free text replaces the part name only for code 0 and only when it is non-empty.
			if(assignment == 0) {
				other = otherTxtField.getText().toString();
			}
			builder.append(StringUtils.isEmpty(other)
				? MeetingPartsFragment.getAssignmentName(this, assignment, dateField.getDate())
				: other);
			if(!CommonUtils.isEmptyText(studentNameField)) {
				builder.append("\n");
				builder.append(studentNameField.getText().toString());
			}
			intent.putExtra("android.intent.extra.alarm.MESSAGE", builder.toString());
			intent.putExtra("android.intent.extra.alarm.LENGTH", CommonUtils.getIntValue(timeField) * 60);
			intent.putExtra("android.intent.extra.alarm.SKIP_UI", skipUi);
			startActivity(intent);
		} catch(Exception e) {
			ErrorLogger.logException(e, this);
		}
	}

	private String getIntAsString(String field) {
		int value= arguments.getInt(field);
		return value==0? null : String.valueOf(value);
	}

	/**
	 * The first checked radio in this order wins. Code 0 is returned both for the "other" part and
	 * when nothing is checked.
	 */
	private int getAssignmentCode() {
		int code= 0;
		if(radioAssignment10.isChecked()) {
			code= 10;
		} else if(radioAssignment20.isChecked()) {
			code= 20;
		} else if(radioAssignment30.isChecked()) {
			code= 30;
		} else if(radioAssignment60.isChecked()) {
			code= 60;
		} else if(radioAssignment65.isChecked()) {
			code= 65;
		} else if(radioAssignment66.isChecked()) {
			code= 66;
		} else if(radioAssignment70.isChecked()) {
			code= 70;
		} else if(radioAssignment5.isChecked()) {
			code= 5;
		}
		return code;
	}

	/**
	 * A hall value other than 0, 1 or 2 leaves all hall radios unchecked, which validateForm then
	 * reports.
	 */
	private void setHallRadio() {
		switch(arguments.getInt("Hall")) {
			case 0: {
				radioHall0.setChecked(true);
				break;
			}
			case 1: {
				radioHall1.setChecked(true);
				break;
			}
			case 2: {
				radioHall2.setChecked(true);
				break;
			}
		}
	}

	/**
	 * Falls back to 0 when hall 1 and hall 2 are unchecked, including when nothing is checked.
	 */
	private int getHallCode() {
		int code= 0;
		if(radioHall1.isChecked()) {
			code= 1;
		} else if(radioHall2.isChecked()) {
			code= 2;
		}
		return code;
	}

	/**
	 * Stored codes 40 and 50 select the part-30 radio, so saving again writes 30. A record stored
	 * with 40 comes back as 30.
	 */
	private void setAssignmentRadio() {
		switch(arguments.getInt("Assignment")) {
			case 0: {
				radioAssignment0.setChecked(true);
				break;
			}
			case 5: {
				radioAssignment5.setChecked(true);
				break;
			}
			case 10: {
				radioAssignment10.setChecked(true);
				break;
			}
			case 20: {
				radioAssignment20.setChecked(true);
				break;
			}
			case 30:
			case 40:
			case 50: {
				radioAssignment30.setChecked(true);
				break;
			}
			case 60: {
				radioAssignment60.setChecked(true);
				break;
			}
			case 65: {
				radioAssignment65.setChecked(true);
				break;
			}
			case 66: {
				radioAssignment66.setChecked(true);
				break;
			}
			case 70: {
				radioAssignment70.setChecked(true);
				break;
			}
		}
	}

	/**
	 * -1 leaves out "_id", fillCode false leaves out "Assignment", and a null date writes no date
	 * keys. A receiver can therefore tell "not given" from a zero value.
	 */
	public static Bundle buildArgs(CalendarDate date, long idRecord, int assignment, boolean fillCode) {
		Bundle bundleArgs= new Bundle();
		if(idRecord!=-1L) {
			bundleArgs.putLong("_id", idRecord);
		}
		if(fillCode) {
			bundleArgs.putInt("Assignment", assignment);
		}
		if(date!=null) {
			date.writeTo(bundleArgs);
		}
		return bundleArgs;
	}

	/**
	 * Appends the summary block in a fixed order. The video label replaces the student line. Free
	 * text replaces the part name only for code 0, and a non-zero number is appended wrapped. A
	 * study point text is preferred over the number. Time appears only when positive, hall only
	 * when it has a name, and notes whenever the key is present.
	 */
	private static void fillSummary(Context context, MessageBuilder message, Bundle bundleSelection) {
		message.newLine().newLine();
		message.appendTitle(R.string.assignment);
		if(bundleSelection.getInt("Video")==1) {
			message.appendLine(context.getString(R.string.video));
		} else {
			String studentName = bundleSelection.getString("StudentName");
			if(!StringUtils.isEmpty(studentName)){
				message.appendField(R.string.field_assit_to_name, studentName);
			}
		}
		String assistantName = bundleSelection.getString("AssistantName");
		if(!StringUtils.isEmpty(assistantName)){
			message.appendField(R.string.field_assistant_name, assistantName);
		}
		CalendarDate date= new CalendarDate(bundleSelection);
		if(!date.isEmpty()) {
			String dateString= date.format(context);
			message.appendField(R.string.field_date, dateString);
		}
		int assignmentCode= bundleSelection.getInt("Assignment");
		String other= null;
		if(assignmentCode==0) {
			other = bundleSelection.getString("OtherTxt");
		}
		String assignment= other;
		if(StringUtils.isEmpty(other)) {
			assignment = MeetingPartsFragment.getAssignmentName(context, assignmentCode, date);
		}
		int number= bundleSelection.getInt("Number");
		if(number!=0) {
			assignment= StringUtils.join(assignment,
					StringUtils.wrap(
							StringUtils.join(context.getString(R.string.assignment),
									String.valueOf(number)))
					);
		}
		message.appendLine(assignment);
		String studyPointText = bundleSelection.getString("StudyPointTxt");
		if(!StringUtils.isEmpty(studyPointText)) {
			message.appendField(R.string.field_study_point_text, studyPointText);
		} else {
			int studyPoint = bundleSelection.getInt("StudyPoint");
			if(studyPoint!=0) {
				message.appendLine(context.getString(R.string.study_point_text, studyPoint));
			}
		}
		int timeOptions= bundleSelection.getInt("Time");
		if(timeOptions>0) {
			message.appendField(R.string.field_time, String.valueOf(timeOptions)
				.concat(" ")
				.concat(context.getString(R.string.unit_occupancy_minutes)));
		}
		String hall= MeetingPartsFragment.getHallName(context, bundleSelection.getInt("Hall"));
		if(hall!=null) {
			message.appendLine(context.getString(R.string.float_hall_label).concat(" ").concat(hall));
		}
		String notes = bundleSelection.getString("Notes");
		if(notes!=null) {
			message.appendNotes(notes);
		}
	}

	private static MessageBuilder buildMessageFromBundle(Context context, Bundle bundleSelection) {
		return buildMessageById(context, bundleSelection.getLong("idStudent"), bundleSelection);
	}

	/**
	 * If the person loads, the message gets a greeting chosen by status (2 or above, or lower) and
	 * SexMF (0 picks the feminine text). The name and two predefined lines follow, then the
	 * summary, a closing text and the responsible name when set. If the person is not found, only
	 * the summary is written, and with no bundle the message stays empty.
	 */
	private static MessageBuilder buildMessageById(Context context, long idPerson, Bundle bundleSelection) {
		MessageBuilder message = new MessageBuilder(context);
		Bundle extras = GroupActivityHelper.loadPerson(idPerson, context);
		if(extras!=null) {
			int status = extras.getInt("Status");
			String textHome;
			if (status >= 2) {
				textHome= (extras.getInt("SexMF")==0)
					? PredefinedTextsPreference.getPredefinedText01_feminine(context)
					: PredefinedTextsPreference.getPredefinedText01(context);
			} else {
				textHome= (extras.getInt("SexMF")==0)
					? PredefinedTextsPreference.getPredefinedText01_student_feminine(context)
					: PredefinedTextsPreference.getPredefinedText01_student(context);
			}
			message
				.append(textHome).space()
				.append(extras.getString("FullName"))
				.newLine().append(PredefinedTextsPreference.getPredefinedText15(context)).space()
				.append(PredefinedTextsPreference.getPredefinedText16(context)).newLine();
			if(bundleSelection != null) {
				fillSummary(context, message, bundleSelection);
			}
			message.newLine();
			message.append(PredefinedTextsPreference.getPredefinedText14(context))
				.append(context.getString(2131755623));
			String name = LocalCongregationPreference.getResponsibleName(context);
			if (!StringUtils.isEmpty(name)) {
				message.newLine();
				message.append(name);
			}
		} else if(bundleSelection != null) {
			fillSummary(context, message, bundleSelection);
		}
		return message;
	}

	/**
	 * Also sets lastEmail to the student's email, or "" when no row is found, which
	 * showSendOptions relies on right after. The SMS entry carries the mobile number as data and
	 * appears only on SMS-capable devices. Errors are logged silently, and entries already added
	 * are kept.
	 */
	public static void collectRecipients(Context context, long idStudent, List items) {
		String button = "";
		ScheduleDatabase database= new ScheduleDatabase(context, true);
		Cursor cursor= null;
		try {
			database.open();
			cursor = database.getStudentById(idStudent);
			lastEmail= "";
			if(cursor!=null && cursor.moveToFirst()) {
				lastEmail= cursor.getString(cursor.getColumnIndexOrThrow("Email"));
				button= cursor.getString(cursor.getColumnIndexOrThrow("PhoneMobile"));
			}

			if(!StringUtils.isEmpty(lastEmail)) {
				items.add(new ModeState(1,
					lastEmail
				));
			}
			if(!StringUtils.isEmpty(button)) {
				if(CommonUtils.isSmsCapable(context)) {
					ModeState modeState = new ModeState(2, context.getString(R.string.sms_to_mobile));
					modeState.setData(button);
					items.add(modeState);
				}
				items.add(new ModeState(3,
					button
				));
			}
		} catch(Exception ex) {
			ErrorLogger.logSilently(ex, context);
		} finally {
			if(cursor!=null) cursor.close();
			database.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass handles items such as home first. The send action uses the current,
		// possibly unsaved, form contents.
		if(super.onOptionsItemSelected(item)) {
			return true;
		}
		int id = item.getItemId();
		switch(id) {
			case R.id.action_discard: {
				finishCancelled();
				return true;
			}
			case R.id.action_delete: {
				confirmDeleteDialog();
				return true;
			}
			case R.id.action_save: {
				onSaveMenuAction();
				return true;
			}
			case R.id.action_others: {
				showSendOptions(this, collectBundle());
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens this editor on the row of MainActivity's context menu (item 15); the result (510)
	 * reloads the schedule.
	 */
	public static void start(Activity activity, Bundle row) {
		activity.startActivityForResult(new Intent(activity, AssignmentDetailSave.class).putExtras(row), 510);
	}
}
