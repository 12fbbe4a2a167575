/*
 * Edits one weekend-meeting row in one of two modes, chosen by whether the incoming extras carry a
 * nonzero "idCongregation". Congregation mode covers an outgoing speaker assignment; local mode
 * adds chairman, reader, prayer, symposium, song and substitute. onCreate fills the form from the
 * extras, or from saved state after recreation, then wires autocomplete fields whose adapters,
 * validators and pickers each keep the chosen database row id next to the typed text. Saving runs
 * validate, which may pause on confirmation dialogs and re-enter itself with one flag cleared,
 * then inserts or updates through MeetingDatabase and returns the row id. Menu items turn the form
 * into a Bundle and build email, SMS, messenger or share messages from it. The static helpers take
 * only an Activity and a Bundle, so showContactOptions can also be called from other screens.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MessageBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;

import java.util.ArrayList;
import java.util.List;

import data.ContactImageLoader.DataHelper;
import data.ScheduleMode;
import data.ModeAdapter.ModeState;
import data.FilterableCursorAdapter.SuggestionAdapter;
import export.ExportFileHelper.ExportCallback;
import utils.ErrorLogger;
import utils.StringUtils;

public class WeekendAssignmentDetailSave extends AppCompatActivity
{
	/**
	 * Item id of the submenu that, when export is enabled, holds the four items added after it in
	 * onCreateOptionsMenu.
	 */
	private static final int MENU_EXPORT = 3;
	/**
	 * Ids of the added menu items, dispatched in onOptionsItemSelected next to the resource ids
	 * that come from detail_save_menu.
	 */
	private static final int MENU_PERSONS = 4;
	private static final int MENU_NOTIFY = 5;
	private static final int MENU_INVITE = 6;
	private static final int MENU_PRIVILEGES = 7;

	private TextView weekTypeLabel;
	/**
	 * Intent extras, or an empty Bundle when there are none; its "idCongregation" fixes the mode,
	 * and refreshWeekType writes its "Prayer" entry.
	 */
	private Bundle args;
	private DataHelper helper;
	/**
	 * Its exportEnabled flag shows the share and email items and the substitute box.
	 */
	private GroupActivityHelper.PrivilegeFlags choiceSettings;
	private EditTextAutoComplete studentField;
	private EditTextAutoComplete chairmanField;
	private EditTextAutoComplete prayerField;
	private EditTextAutoComplete talkField;
	private CheckBox confirmedBox;
	private EditTextDate dateField;
	private EditTextAutoComplete symposiumField;
	private CheckBox prayerBox;
	private EditTextAutoComplete readerField;
	private TextView readerLabel;
	private EditText songField;
	private TextView numberLabel;
	private TextView prayerLabel;
	private CheckBox substituteBox;
	private EditText substituteName;
	private EditText notesField;
	private View chairmanRow;
	private View readerRow;
	private View prayerRow;
	private View substituteRow;
	/**
	 * Static, so one value is shared by every instance; each perform*Action clears it, and it
	 * travels through saved state under "Email".
	 */
	private static String savedEmail;

	/**
	 * Congregation of the selected local speaker, set only by applyCongregationDefaults; whether
	 * it is zero decides the prayer box default.
	 */
	private long congregationId;
	private EditTextAutoComplete congregationField;
	private TextView numberLabelCong;
	private Context context;
	/**
	 * Set once in onCreate from hasCongregation(args). Fields of the other layout stay null, so
	 * code that touches them checks this flag or is reached only from local-mode callers.
	 */
	private boolean isCongregation = false;
	/**
	 * True when the extras hold no "_id" or a negative one; decides insert versus update, how a
	 * date clash is reported and whether delete is offered.
	 */
	private boolean isNew = false;

	/**
	 * Talk number shown in the number label and kept in saved state; 0 means none, and
	 * MENU_PRIVILEGES needs it above 0.
	 */
	private int number;
	/**
	 * Row being edited; -1 until validateAndPersist inserts and replaces it with the new id, which
	 * finishWithAssignmentId returns to the caller.
	 */
	private long assignmentId = -1;

	/**
	 * Week type of the current date from refreshWeekType; 0 when none is found or it fails
	 * isValidWeekType. Types 1 and 5 also make validate clear fields.
	 */
	private int weekType = 0;

	/**
	 * Opened lazily by getMeetingDb for filter queries and the congregation list, and closed only
	 * in onDestroy; saves and lookups open their own short-lived MeetingDatabase instead.
	 */
	private MeetingDatabase meetingDb;

	// Swaps the entered data with the existing assignment found in the bundle
	private boolean saveFromBundle(Bundle bundle)
	{
		// Its own connection, closed in finally whatever the outcome.
		MeetingDatabase db = new MeetingDatabase(this, false);
		try
		{
			db.open();
			// First the form's talk, speaker, symposium, confirmed and prayer flags, prayer
			// person, song and substitute go into the clashing row named by the found bundle's
			// "_id".
			ContentValues values = db.getAssignmentValues(talkField.getRowId(),
				talkField.getText().toString(), studentField.getRowId(),
				studentField.getText().toString(), symposiumField.getRowId(), CommonUtils.getCheckedValue(confirmedBox), CommonUtils.getCheckedValue(prayerBox), prayerField.getRowId(),
				CommonUtils.getIntValue(songField), CommonUtils.getCheckedValue(substituteBox),
				substituteName.getText().toString());

			if (db.updateWeekend(bundle.getLong("_id"), values))
			{
				// Only if that worked, this row takes the clashing row's song, talk, speaker,
				// symposium, prayer and confirmed flags and substitute, while chairman, reader,
				// prayer person and notes stay from the form; the date comes from args, this row's
				// original date.
				values = db.getWeekendValues(new MeetingDates.CalendarDate(args), chairmanField.getRowId(),
					bundle.getInt("Song"), bundle.getLong("idTalk"), bundle.getString("Title"),
					bundle.getLong("idStudent"), bundle.getString("StudentName"), bundle.getLong("idSymposium"),
					bundle.getInt("Prayer"), bundle.getInt("Confirmed"), readerField.getRowId(),
					prayerField.getRowId(), bundle.getInt("WatchtowerSubstituteEnabled"),
					bundle.getString("WatchtowerSubstituteName"), notesField.getText().toString());

				// Both updates must succeed for true; any other outcome falls through to the save
				// error below.
				if (db.updateWeekend(assignmentId, values))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.showError(e, this);
		}
		finally
		{
			db.close();
		}

		ErrorLogger.showSaveError(this);
		return false;
	}

	private void finishCancelled()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	private void validateAll()
	{
		// Entry point for the Done item, with all three prompts enabled; each dialog later re-runs
		// validate with its own flag turned off.
		validate(true, true, true);
	}

	private void finishOk()
	{
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * Checks the form in this order: date, mode-specific fields, meeting day, pending week type,
	 * then date clash; it saves only if all pass. Each check receives the running ok, so later
	 * field checks know an earlier one failed. A confirmation dialog ends this pass with ok false,
	 * and its positive button calls validate again with that prompt's flag cleared, so an answered
	 * question is not asked twice. For example, accepting the meeting-day prompt runs
	 * validate(false, checkDuplicate, checkPending).
	 */
	private void validate(final boolean showDialogs, final boolean checkDuplicate, final boolean checkPending)
	{
		boolean ok = dateField.validate(true, true);

		// Congregation mode: speaker and congregation are required, and the talk becomes required
		// only once the assignment is confirmed.
		if (isCongregation)
		{
			studentField.resetError();
			if (!studentField.checkRequired(ok))
			{
				ok = false;
			}

			congregationField.resetError();
			if (!congregationField.checkRequired(ok))
			{
				ok = false;
			}

			talkField.resetError();
			if (confirmedBox.isChecked() ? !talkField.checkRequired(ok) : !talkField.checkOptional(ok))
			{
				ok = false;
			}
		}
		else
		{
			// Local mode checks speaker and talk only when the assignment is confirmed.
			studentField.resetError();
			talkField.resetError();

			if (confirmedBox.isChecked())
			{
				if (studentField.checkText(ok))
				{
					// A speaker text with no matched row id (0) asks for confirmation once;
					// confirming re-runs validate with checkDuplicate false, so the unmatched name
					// then passes this step.
					if (ok && studentField.getRowId() == 0 && checkDuplicate)
					{
						CommonUtils.showConfirmDialog(this, getString(R.string.app_name), StringUtils.concatParagraphs(getString(R.string.title_invitation_text), getString(R.string.lb_question)),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog, final int which)
								{
									validate(showDialogs, false, checkPending);
								}
							});
						studentField.requestFocus();
						ok = false;
					}
				}
				else
				{
					ok = false;
				}

				if (!talkField.checkText(ok))
				{
					ok = false;
				}
			}

			chairmanField.resetError();
			// The chairman may be empty but must not be the speaker: speaker id 7 with chairman id
			// 7 shows the error, and a speaker id of 0 never counts as a clash.
			if (chairmanField.checkOptional(ok))
			{
				if (!ok || studentField.getRowId() == 0 || studentField.getRowId() != chairmanField.getRowId())
				{
					chairmanField.setError(null);
				}
				else
				{
					ErrorLogger.showMessage(context, R.string.error_student_set_twice);
					chairmanField.setError(context.getString(R.string.error_text_empty));
					chairmanField.requestFocus();
					ok = false;
				}
			}
			else
			{
				ok = false;
			}

			symposiumField.resetError();
			if (!symposiumField.checkOptional(ok))
			{
				ok = false;
			}

			readerField.resetError();
			if (!readerField.checkOptional(ok))
			{
				ok = false;
			}

			prayerField.resetError();
			if (!prayerField.checkOptional(ok))
			{
				ok = false;
			}

			// The substitute name is required only while the substitute box is checked.
			if (substituteBox.isChecked() && !CommonUtils.validateNotEmpty(substituteName, this, ok))
			{
				ok = false;
			}

			// These clears run after the checks whatever ok is, so for week types 1 and 5 the
			// named fields are emptied before any save.
			if (weekType == 1)
			{
				readerField.clearRowId();
				readerField.clearText();
			}
			else if (weekType == 5)
			{
				chairmanField.clearRowId();
				chairmanField.clearText();
				talkField.clearRowId();
				talkField.clearText();
				studentField.clearRowId();
				studentField.clearText();
				readerField.clearRowId();
				readerField.clearText();
			}
		}

		// A date that is not a meeting day asks for confirmation; accepting re-runs validate with
		// showDialogs false, which skips this prompt.
		if (showDialogs && ok && !dateField.getDate().isMeetingDay())
		{

			if (ScheduleActivity.showMidweekConfirm(this, new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int which)
				{
					validate(false, checkDuplicate, checkPending);
				}
			}))
			{
				dateField.setFocus();
			}
			dateField.setFocus();
			ok = false;
		}

		// In congregation mode a visible week-type label means the date has a nonzero week type;
		// the user confirms once, and the re-run passes checkPending false.
		if (checkPending && ok && isCongregation && weekTypeLabel.getVisibility() == View.VISIBLE)
		{
			CommonUtils.showConfirmDialog(this, getString(R.string.app_name),
				StringUtils.concatLines(StringUtils.formatText(this, getString(R.string.confirm_pending_status), weekTypeLabel.getText().toString()),
					getString(R.string.lb_question)),
				new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int which)
					{
						validate(showDialogs, checkDuplicate, false);
					}
				});
			dateField.setFocus();
			ok = false;
		}

		// Congregation assignments skip the date-clash check; local ones save only when
		// checkExistingAssignment finds no other row on this date.
		if (ok && (isCongregation || checkExistingAssignment()))
		{
			// On success the row id, new or existing, goes back to the caller.
			if (validateAndPersist())
			{
				finishWithAssignmentId();
			}
		}
	}

	/**
	 * Sets the icon through CommonUtils and asks for action-bar placement when there is room.
	 */
	private void setMenuIcon(final MenuItem menuItem, final int icon)
	{
		CommonUtils.setMenuItemIcon(this, menuItem, icon);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	/**
	 * Shared by the edit path in onCreate and by onRestoreInstanceState: reads "Number" and
	 * "Title", refreshes the label, reloads local speaker defaults, then sets the date.
	 */
	private void restoreFromBundle(Bundle bundle)
	{
		// Set before setTitleText, which falls back to the number when the title is empty.
		number = bundle.getInt("Number");
		setTitleText(bundle.getString("Title"));
		updateNumberLabel();

		if (!isCongregation)
		{
			loadStudentDefaults(false);
		}

		dateField.setDate(bundle);
	}

	/**
	 * Picks the talk text: the title if present, else the number, else empty. With title null and
	 * number 25 the field shows "25".
	 */
	private void setTitleText(String string)
	{
		if (!StringUtils.isEmpty(string))
		{
			talkField.setText(string);
		}
		else
			if (number != 0)
			{
				talkField.setText(String.valueOf(number));
			}

			else
			{
				talkField.setText("");
			}
	}

	/**
	 * Fills ids and names from an existing row; talkField gets only its row id here, and its text
	 * comes later from restoreFromBundle through setTitleText.
	 */
	private void restoreStudentFields(Bundle bundle)
	{
		studentField.setRowId(bundle.getLong("idStudent"));
		studentField.setText(bundle.getString("StudentName"));
		talkField.setRowId(bundle.getLong("idTalk"));

		if (isCongregation)
		{
			congregationField.setRowId(bundle.getLong("idCongregation"));
			congregationField.setText(bundle.getString("Congregation"));
		}
		else
		{
			symposiumField.setRowId(bundle.getLong("idSymposium"));
			symposiumField.setText(bundle.getString("SymposiumName"));
			chairmanField.setRowId(bundle.getLong("idChairman"));
			chairmanField.setText(bundle.getString("ChairmanName"));
			readerField.setRowId(bundle.getLong("idReader"));
			readerField.setText(bundle.getString("ReaderName"));
			prayerField.setRowId(bundle.getLong("idPrayerC"));
			prayerField.setText(bundle.getString("PrayerName_C"));
		}
	}

	/**
	 * Wires the chairman autocomplete to the brothers list. The converter records the row id of a
	 * picked suggestion, the filter searches with option -430 and chairmanArgs, and the validator
	 * resolves typed text with the "Chairman" obligation. Click opens the picker and long click
	 * the search screen, both with request code 4, which onActivityResult maps back to this field.
	 */
	private void setupChairmanField()
	{
		SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, helper);
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			public CharSequence convertToString(Cursor cursor)
			{
				chairmanField.updateRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				return cursor.getString(cursor.getColumnIndex("FullName"));
			}
		});
		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(final CharSequence constraint)
			{
				// A null constraint means the filter text was cleared, so the stored id is dropped
				// as well; the same pattern repeats in every field below.
				if (constraint == null)
				{
					chairmanField.clearRowId();
					return null;
				}
				else
				{
					return getMeetingDb().searchBrothers(constraint, -430, chairmanArgs());
				}
			}
		});

		chairmanField.setAdapter(adapter);
		chairmanField.setValidator(new AutoCompleteTextView.Validator()
		{
			public boolean isValid(CharSequence curText)
			{
				// Resolves typed text to a row id; fixText returns the text unchanged, so
				// unmatched text stays with id 0.
				chairmanField.updateRowId(lookupPersonId(curText, "Chairman"));
				return chairmanField.getRowId() != 0;
			}

			public CharSequence fixText(CharSequence text)
			{
				return text;
			}
		});
		chairmanField.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				openDetailPicker(chairmanArgs(), 4);
			}
		});

		chairmanField.setOnLongClickSearchListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View v)
			{
				openTalkPicker(chairmanField.getRowId(), 3, "Chairman", 4);
				return false;
			}
		});
	}

	/**
	 * Congregation mode only. Suggestions come from the congregation table. When validation fails,
	 * fixText clears the id and returns null as the replacement text. Click lists congregations in
	 * a dialog, and long click edits the selected one.
	 */
	private void setupCongregationField()
	{
		SimpleCursorAdapter adapter = GeneralPreference.GetAdapterCongregation(null, this);
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			public CharSequence convertToString(Cursor cursor)
			{
				congregationField.updateRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				return cursor.getString(cursor.getColumnIndex("Name"));
			}
		});
		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(final CharSequence constraint)
			{
				if (constraint == null)
				{
					congregationField.clearRowId();
					return null;
				}
				else
				{
					return getMeetingDb().searchCongregations((String) constraint);
				}
			}
		});
		congregationField.setAdapter(adapter);
		congregationField.setValidator(new AutoCompleteTextView.Validator()
		{
			public boolean isValid(CharSequence curText)
			{
				MeetingDatabase db = new MeetingDatabase(context, true);
				try
				{
					db.open();

					congregationField.updateRowId(db.findIdByName("congregation", curText.toString()));
					// Offers to create a congregation only for non-blank text of at least 3
					// characters that matched no row; for example "Ab" simply fails validation.
					if (congregationField.getRowId() == 0 && !StringUtils.isEmptyText(curText) & curText.length() >= 3)
					{
						// Captured now so the dialog proposes the text as it stood at validation
						// time.
						final String noteForSearch = congregationField.getText().toString();

						new AlertDialog.Builder(context).setTitle(curText).setIcon(CommonUtils.getCongregationIcon(context))
							.setMessage(R.string.msg_congregation_search_unsuccessful).setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialog, final int which)
								{
									showNewCongregationDialog(noteForSearch);
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
					}
				}
				finally
				{
					db.close();
				}
				return congregationField.getRowId() == 0 ? false : true;
			}

			public CharSequence fixText(CharSequence text)
			{
				congregationField.clearRowId();
				return null;
			}
		});
		congregationField.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showCongregationPicker();
			}
		});
		congregationField.setOnLongClickSearchListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View v)
			{
				// Long click does nothing until a congregation is chosen, or when the lookup
				// returns null.
				if (congregationField.getRowId() != 0)
				{
					Bundle bundle = GroupActivityHelper.getCongregation(congregationField.getRowId(), WeekendAssignmentDetailSave.this);
					if (bundle != null)
					{
						GeneralPreference.InputCongregation(WeekendAssignmentDetailSave.this, congregationField.getRowId(), bundle.getString("Name"),
							bundle.getInt("Favorite"), bundle.getString("Coordinator"), bundle.getString("Contact"), false);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Same wiring as the chairman field, with option -250, the "Prayers" obligation and request
	 * code 6.
	 */
	private void setupPrayerField()
	{
		SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, helper);
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			public CharSequence convertToString(Cursor cursor)
			{
				prayerField.updateRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				return cursor.getString(cursor.getColumnIndex("FullName"));
			}
		});
		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			public Cursor runQuery(final CharSequence constraint)
			{
				if (constraint == null)
				{
					prayerField.clearRowId();
					return null;
				}
				else
				{
					return getMeetingDb().searchBrothers(constraint, -250, prayerArgs());
				}
			}
		});
		prayerField.setAdapter(adapter);
		prayerField.setValidator(new AutoCompleteTextView.Validator()
		{
			public boolean isValid(CharSequence curText)
			{
				prayerField.updateRowId(lookupPersonId(curText, "Prayers"));
				return prayerField.getRowId() != 0;
			}

			public CharSequence fixText(CharSequence text)
			{
				return text;
			}
		});
		prayerField.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				openDetailPicker(prayerArgs(), 6);
			}
		});

		prayerField.setOnLongClickSearchListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View v)
			{
				openTalkPicker(prayerField.getRowId(), 3, "Prayers", 6);
				return false;
			}
		});
	}

	/**
	 * Same wiring as the chairman field, with option -440, the "ReaderW" obligation and request
	 * code 5; click goes through openReaderPicker.
	 */
	private void setupReaderField()
	{
		SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, helper);
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			public CharSequence convertToString(Cursor cursor)
			{
				readerField.updateRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				return cursor.getString(cursor.getColumnIndex("FullName"));
			}
		});

		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			public Cursor runQuery(final CharSequence constraint)
			{
				if (constraint == null)
				{
					readerField.clearRowId();
					return null;
				}
				else
				{
					return getMeetingDb().searchBrothers(constraint, -440, readerArgs());
				}
			}
		});
		readerField.setAdapter(adapter);
		readerField.setValidator(new AutoCompleteTextView.Validator()
		{
			public boolean isValid(CharSequence curText)
			{
				readerField.updateRowId(lookupPersonId(curText, "ReaderW"));
				return readerField.getRowId() != 0;
			}

			public CharSequence fixText(CharSequence text)
			{
				return text;
			}
		});
		readerField.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				openReaderPicker(5);
			}
		});
		readerField.setOnLongClickSearchListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View v)
			{
				openTalkPicker(readerField.getRowId(), 3, "ReaderW", 5);
				return false;
			}
		});
	}

	/**
	 * Speaker autocomplete whose source depends on the mode: visiting speakers filtered by date
	 * and chosen talk in congregation mode, own speakers otherwise. Picking or resolving a local
	 * speaker also calls applyCongregation with the speaker's Symposium flag and congregation,
	 * which moves the prayer default and the symposium visibility.
	 */
	private void setupStudentField()
	{
		SuggestionAdapter adapter = createSpeakerAdapter(isCongregation ? SpeakerListActivity.ListMode.visiting : SpeakerListActivity.ListMode.speaker);

		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			public CharSequence convertToString(Cursor cursor)
			{
				studentField.updateRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				if (!isCongregation)
				{
					applyCongregation(cursor.getInt(cursor.getColumnIndex("Symposium")),
						cursor.getLong(cursor.getColumnIndex("idCongregation")));
				}
				return cursor.getString(cursor.getColumnIndex("FullName"));
			}
		});

		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			public Cursor runQuery(final CharSequence constraint)
			{
				if (constraint == null)
				{
					studentField.clearRowId();
					refreshNumber();
					return null;
				}
				if (isCongregation)
				{
					return getMeetingDb().searchVisitingSpeakers("FullName", (String) constraint, dateField.getDate(), talkField.getRowId());
				}
				return getMeetingDb().searchSpeakers("FullName", (String) constraint, -2L, 0, 2, false, false);
			}
		});
		studentField.setAdapter(adapter);
		studentField.setValidator(new AutoCompleteTextView.Validator()
		{
			public CharSequence fixText(CharSequence text)
			{
				studentField.clearRowId();
				refreshNumber();
				return text;
			}

			public boolean isValid(CharSequence curText)
			{
				MeetingDatabase db = new MeetingDatabase(context, true);
				Cursor cursor = null;
				try
				{
					db.open();
					// Looks the name up with the current congregationId; any failure is logged and
					// leaves id 0, so validation fails rather than throwing.
					cursor = db.findSpeaker(curText.toString(), congregationId);
					Bundle bundle = CommonUtils.cursorToBundle(cursor);
					if (bundle == null)
					{
						studentField.clearRowId();
						refreshNumber();
					}
					else
					{
						studentField.updateRowId(bundle.getLong(BaseColumns._ID));
						if (!isCongregation)
						{
							applyCongregation(bundle.getInt("Symposium"), bundle.getLong("idCongregation"));
						}
					}
				}
				catch (Exception e)
				{
					ErrorLogger.logError(e, context);
					studentField.clearRowId();
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
					db.close();
				}
				return studentField.getRowId() == 0 ? false : true;
			}
		});
		studentField.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				openSpeakerListForTalk(1);
			}
		});
		studentField.setOnLongClickSearchListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View v)
			{
				openSpeakerPicker(studentField.getRowId(), SpeakerListActivity.ListMode.speaker, 1);
				return false;
			}
		});
	}

	/**
	 * Local-mode second speaker field, filled from the symposium list mode and resolved with
	 * findSymposiumId; request code 2 serves both the list and the edit screen.
	 */
	private void setupSymposiumField()
	{
		SuggestionAdapter adapter = createSpeakerAdapter(SpeakerListActivity.ListMode.symposium);

		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			public CharSequence convertToString(Cursor cursor)
			{
				symposiumField.updateRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				return cursor.getString(cursor.getColumnIndex("FullName"));
			}
		});

		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			public Cursor runQuery(final CharSequence constraint)
			{
				if (constraint == null)
				{
					symposiumField.clearRowId();
					return null;
				}
				else
				{
					return getMeetingDb().searchSpeakers("FullName", (String) constraint, -2L, 0, 2, false, false);
				}
			}
		});
		symposiumField.setAdapter(adapter);
		symposiumField.setValidator(new AutoCompleteTextView.Validator()
		{
			public boolean isValid(CharSequence curText)
			{
				MeetingDatabase db = new MeetingDatabase(context, true);
				try
				{
					db.open();
					symposiumField.updateRowId(db.findSymposiumId(curText.toString(), true));
				}
				finally
				{
					db.close();
				}
				return symposiumField.getRowId() == 0 ? false : true;
			}

			public CharSequence fixText(CharSequence text)
			{
				return text;
			}
		});
		symposiumField.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				openSpeakerListForStudent(2);
			}
		});
		symposiumField.setOnLongClickSearchListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View v)
			{
				openSpeakerPicker(symposiumField.getRowId(), SpeakerListActivity.ListMode.symposium, 2);
				return false;
			}
		});
	}

	/**
	 * Talk autocomplete searched by number. Picking a suggestion, clearing the filter and fixText
	 * each update number and the label together with the row id; isValid updates only the id.
	 */
	private void setupTalkField()
	{
		SuggestionAdapter adapter = PublicTalkListFragment.createAdapter(context);

		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			public CharSequence convertToString(Cursor cursor)
			{
				talkField.updateRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				number = cursor.getInt(cursor.getColumnIndex("Number"));
				updateNumberLabel();
				final String title = cursor.getString(cursor.getColumnIndex("Title"));

				// A talk with an empty title displays as its number, e.g. "42".
				return StringUtils.isEmpty(title) ? String.valueOf(number) : title;
			}
		});

		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			public Cursor runQuery(final CharSequence constraint)
			{
				if (constraint == null)
				{
					talkField.clearRowId();
					number = 0;
					updateNumberLabel();
					return null;
				}
				else
				{
					return getMeetingDb().searchTalks("Number", (String) constraint, -2L, 5, true);
				}
			}
		});
		talkField.setAdapter(adapter);
		talkField.setValidator(new AutoCompleteTextView.Validator()
		{
			public boolean isValid(CharSequence curText)
			{
				MeetingDatabase db = new MeetingDatabase(context, true);
				try
				{
					db.open();
					talkField.updateRowId(db.findTalkId(curText.toString()));
				}
				finally
				{
					db.close();
				}
				return talkField.getRowId() == 0 ? false : true;
			}

			public CharSequence fixText(CharSequence text)
			{
				talkField.clearRowId();
				number = 0;
				updateNumberLabel();

				return text;
			}
		});

		talkField.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				openPublicTalkList(3);
			}
		});

		talkField.setOnLongClickSearchListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View v)
			{
				// With no matched talk, the typed text seeds a new talk; otherwise the existing
				// talk opens for editing. Both use request code 3, so the result refills this
				// field.
				if (talkField.getRowId() == 0)
				{
					GroupActivityHelper.addPublicTalk(WeekendAssignmentDetailSave.this,
						talkField.getText().toString(), 0L, 3);
				}
				else
				{
					Bundle bundle = GroupActivityHelper.getPublicTalk(talkField.getRowId(), context);
					if (bundle != null)
					{
						GroupActivityHelper.editPublicTalk(WeekendAssignmentDetailSave.this,
							talkField.getRowId(),
							bundle.getInt("Number"),
							bundle.getString("Title"),
								3);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Local mode only. Reads the selected speaker's Symposium flag and congregation, or 0 and 0
	 * when no speaker is set, and applies them; isChanged false leaves the prayer box as stored.
	 */
	private void loadStudentDefaults(boolean isChanged)
	{
		if (!isCongregation)
		{
			long congId = 0;
			int isSymposium = 0;

			if (studentField.getRowId() != 0)
			{
				Bundle bundle = GroupActivityHelper.getSpeaker(studentField.getRowId(), context);
				if (bundle != null)
				{
					isSymposium = bundle.getInt("Symposium");
					congId = bundle.getLong("idCongregation");
				}
			}
			applyCongregationDefaults(isChanged, isSymposium, congId);
		}
	}

	/**
	 * Shows the talk number in the label of the current mode; at 0 the congregation label is
	 * blanked while the local label shows the plain lb_number text.
	 */
	private void updateNumberLabel()
	{
		if (isCongregation)
		{
			if (number == 0)
			{
				numberLabelCong.setText("");
			}
			else
			{
				String label = StringUtils.formatResource(this, R.string.lb_number, String.valueOf(number));
				numberLabelCong.setText(label);
			}
		}
		else
		{
			if (number == 0)
			{
				numberLabel.setText(R.string.lb_number);
			}
			else
			{
				String label = StringUtils.formatResource(this, R.string.lb_number, String.valueOf(number));
				numberLabel.setText(label);
			}
		}
	}

	private void openSpeakerPicker(final long id, SpeakerListActivity.ListMode listMode, final int requestCode)
	{
		GroupActivityHelper.editSpeaker(this, id, listMode, requestCode);
	}

	/**
	 * Passes the search mode and the obligation key to GroupActivityHelper.openSearch; the result
	 * returns under requestCode.
	 */
	private void openTalkPicker(final long id, final int mode, final String studentObligation, final int requestCode)
	{
		GroupActivityHelper.openSearch(this, id, mode, studentObligation, requestCode);
	}

	/**
	 * Looks for another weekend row on the chosen date, excluding this one by assignmentId, and
	 * returns false when one exists. A new row just gets a date error and a toast. An edited row
	 * gets a dialog listing the other row's speaker and talk: Yes runs saveFromBundle and
	 * finishes, No only dismisses. If the lookup throws, the error is shown and ok is returned as
	 * it stood.
	 */
	private boolean checkExistingAssignment()
	{
		boolean ok = true;

		try
		{
			Bundle bundleFound = GroupActivityHelper.findWeekendAssignment(dateField.getDate(), assignmentId, this);

			if (bundleFound != null)
			{
				final Bundle bundle = bundleFound;
				ok = false;

				if (isNew)
				{
					dateField.setError(context.getString(R.string.error_text_empty));
					dateField.requestFocus();

					ErrorLogger.showToast(context, R.string.title_presence_text);
				}
				else
				{
					StringBuilder text = new StringBuilder();
					text.append(getString(R.string.title_presence_text));

					String foundStudentName = bundle.getString("StudentName");
					if (!StringUtils.isEmpty(foundStudentName))
					{
						text.append("\n").append(" • ").append(foundStudentName);
					}

					String foundTalkTitle = bundle.getString("Title");
					if (!StringUtils.isEmpty(foundTalkTitle))
					{
						text.append("\n").append(" • ").append(foundTalkTitle);
						// This local shadows the field; the found row's number is appended as "
						// (12)" for 12, and 0 is left out.
						int number = bundle.getInt("Number");
						if (number != 0)
						{
							text.append(" (").append(number).append(")");
						}
					}

					text.append("\n").append(getString(R.string.title_presence_question));

					new AlertDialog.Builder(this).setIcon(CommonUtils.getWarningIcon(context)).setTitle(R.string.title_speaker_assignment).setMessage(text.toString()).setCancelable(false)
						.setPositiveButton(R.string.lb_yes, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int which)
							{
								if (saveFromBundle(bundle))
								{
									finishWithAssignmentId();
								}
							}
						}).setNegativeButton(R.string.lb_no, null) // dismiss only
						.show();
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.showError(e, this);
		}

		return ok;
	}

	/**
	 * Returns RESULT_OK with the row id under "_id", whereas finishOk sends no extras.
	 */
	private void finishWithAssignmentId()
	{
		Intent intent = new Intent();
		intent.putExtra(BaseColumns._ID, assignmentId);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Snapshots the form with the keys that the restore methods, the message builders and
	 * loadContactOptions read. Song is added only when nonzero and the substitute keys only in
	 * local mode, so a reader of a missing key gets the Bundle default 0 or null.
	 */
	private Bundle collectBundle()
	{
		Bundle bundle = new Bundle();

		bundle.putLong("idStudent", studentField.getRowId());
		bundle.putString("StudentName", studentField.getText().toString());
		bundle.putLong("idTalk", talkField.getRowId());
		bundle.putInt("Number", number);
		bundle.putString("Title", talkField.getText().toString());

		if (isCongregation)
		{
			bundle.putLong("idCongregation", congregationField.getRowId());
			bundle.putString("Congregation", congregationField.getText().toString());
		}
		else
		{
			bundle.putLong("idSymposium", symposiumField.getRowId());
			bundle.putString("SymposiumName", symposiumField.getText().toString());
			bundle.putLong("idChairman", chairmanField.getRowId());
			bundle.putString("ChairmanName", chairmanField.getText().toString());
			bundle.putLong("idReader", readerField.getRowId());
			bundle.putString("ReaderName", readerField.getText().toString());
			bundle.putLong("idPrayerC", prayerField.getRowId());
			bundle.putString("PrayerName_C", prayerField.getText().toString());

			int song = CommonUtils.getIntValue(songField);
			if (song != 0)
			{
				bundle.putInt("Song", song);
			}

			bundle.putInt("Prayer", CommonUtils.getCheckedValue(prayerBox));
		}
		// The message builders rebuild the date from these keys with new CalendarDate(bundle).
		dateField.getDate().putInBundle(bundle);

		bundle.putInt("Confirmed", CommonUtils.getCheckedValue(confirmedBox));
		if (!isCongregation)
		{
			bundle.putInt("WatchtowerSubstituteEnabled", CommonUtils.getCheckedValue(substituteBox));
			bundle.putString("WatchtowerSubstituteName", substituteName.getText().toString());
		}
		bundle.putString("Notes", notesField.getText().toString());
		return bundle;
	}

	/**
	 * Extends getSelectionArgs with the field's hint, the speaker's name and a header flag for the
	 * picker screen.
	 */
	private Bundle buildPickerArgs(final int option, EditTextAutoComplete field)
	{
		Bundle bundle = getSelectionArgs(dateField.getDate(), option, assignmentId, studentField.getRowId());
		bundle.putString("Hint", (String) field.getHint());
		bundle.putString("StudentName", studentField.getText().toString());
		bundle.putBoolean("ShowHeader", true);
		return bundle;
	}

	/**
	 * Public and static so other screens can build the same arguments. Options -440, -430 and -250
	 * add the matching Frequency and IdLast column names; other options add neither. The date goes
	 * in only when set and "_id" only for an existing row, so a new assignment (id -1) sends no
	 * id; idStudent is always present, possibly 0.
	 */
	public static Bundle getSelectionArgs(MeetingDates.CalendarDate date, int option, long id, long studentId)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("Option", option);

		if (option == -440)
		{
			bundle.putString("Frequency", "ReaderWFrequency");
			bundle.putString("IdLast", "idReader");
		}
		else if (option == -430)
		{
			bundle.putString("Frequency", "ChairmanFrequency");
			bundle.putString("IdLast", "idChairman");
		}
		else if (option == -250)
		{
			bundle.putString("Frequency", "PrayersFrequency");
			bundle.putString("IdLast", "idPrayerC");
		}

		if (!date.isEmpty())
		{
			date.putInBundle(bundle);
		}
		if (id > 0)
		{
			bundle.putLong("_id", id);
		}
		bundle.putLong("idStudent", studentId);
		return bundle;
	}

	private Bundle chairmanArgs()
	{
		return buildPickerArgs(-430, chairmanField);
	}

	private Bundle prayerArgs()
	{
		return buildPickerArgs(-250, prayerField);
	}

	private Bundle readerArgs()
	{
		return buildPickerArgs(-440, readerField);
	}

	/**
	 * Opens the shared instance on first use; later calls reuse it until closeMeetingDb.
	 */
	private MeetingDatabase getMeetingDb()
	{
		if (meetingDb == null)
		{
			meetingDb = new MeetingDatabase(this, true);
			meetingDb.open();
		}
		return meetingDb;
	}

	/**
	 * Invitation text for the speaker: a greeting with the name, then either the congregation
	 * variant (date, congregation, title) or the local variant (title, then date). Notes, the
	 * closing text and, when configured, the responsible contact follow.
	 */
	private static MessageBuilder buildStudentMessage(final Context context, final Bundle bundle)
	{
		MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(bundle);
		MessageBuilder msg = new MessageBuilder(context);
		msg.append(PredefinedTextsPreference.getPredefinedText01(context)).append(" ").append(bundle.getString("StudentName"))
		.append(context.getString(R.string.mail_period)).newLine().newLine();
		// The variant depends on the bundle's own idCongregation, not on the activity's mode, so
		// static callers pick it from the row alone.
		if (hasCongregation(bundle))
		{
			msg.append(PredefinedTextsPreference.getPredefinedText17(context)).newLine();
			msg.appendLabel(R.string.lb_colon_date, date.format(context));
			msg.appendLabel(R.string.lb_colon_congregation, bundle.getString("Congregation"));
			if (!StringUtils.isEmpty(formatTitleWithNumber(bundle)))
			{
				msg.appendLabelText(context.getString(R.string.lb_colon_title), formatTitleWithNumber(bundle));
			}
		}
		else
		{
			msg.append(PredefinedTextsPreference.getPredefinedText18(context)).newLine();
			if (!StringUtils.isEmpty(formatTitleWithNumber(bundle)))
			{
				msg.appendLabelText(context.getString(R.string.lb_colon_title), formatTitleWithNumber(bundle));
			}
			msg.appendLabel(R.string.lb_colon_date, date.format(context));
		}
		final String notes = bundle.getString("Notes");
		if (!StringUtils.isEmpty(notes))
		{
			msg.append(notes);
			msg.newLine();
		}
		msg.newLine();
		msg.append(PredefinedTextsPreference.getPredefinedText13(context));
		final String congregationContacts = LocalCongregationPreference.getResponsibleName(context);
		if (!StringUtils.isEmpty(congregationContacts))
		{
			msg.newLine();
			msg.append(PredefinedTextsPreference.getPredefinedText14(context)).append(context.getString(R.string.mail_period));
			msg.newLine();
			msg.append(congregationContacts);
		}
		return msg;
	}

	/**
	 * Reminder text. For a local row it adds the invitation time and either the Zoom details or
	 * the congregation address, but only when getWeekendEventId returns nonzero for the speaker,
	 * then the chairman if one is named.
	 */
	private static MessageBuilder buildReminderMessage(final Context context, Bundle bundle)
	{
		MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(bundle);
		MessageBuilder msg = new MessageBuilder(context);
		msg.append(PredefinedTextsPreference.getPredefinedText01(context)).append(" ").append(bundle.getString("StudentName"))
		.append(context.getString(R.string.mail_period)).newLine().newLine();
		msg.append(PredefinedTextsPreference.getPredefinedText19(context)).newLine();
		if (!StringUtils.isEmpty(formatTitleWithNumber(bundle)))
		{
			msg.appendLabelText(context.getString(R.string.lb_colon_title), formatTitleWithNumber(bundle));
		}
		msg.appendLabel(R.string.lb_colon_date, date.format(context));

		if (hasCongregation(bundle))
		{
			msg.appendLabel(R.string.lb_colon_congregation, bundle.getString("Congregation"));
		}
		else
		{
			long idWeekendEvent = GroupActivityHelper.getWeekendEventId(bundle.getLong("idStudent"), context);

			if (idWeekendEvent != 0)
			{
				String invitationTime = InvitationListActivity.getInvitationTime(context, date);
				if (!StringUtils.isEmpty(invitationTime))
				{
					msg.appendLabel(R.string.lb_colon_invitation, invitationTime);
				}

				final String zoomId = LocalCongregationPreference.getZoomId(context);
				if (!StringUtils.isEmpty(zoomId))
				{
					msg.appendTitle(context.getString(R.string.app_zoom));
					// Line breaks in the stored Zoom text become HTML breaks so the message keeps
					// them.
					msg.append(zoomId.replace("\n", "<br></br>"));
					msg.newLine();
				}
				else
				{
					String congregationAddress = LocalCongregationPreference.getCongregationAddress(context);
					if (!StringUtils.isEmpty(congregationAddress))
					{
						msg.appendLabel(R.string.title_address, congregationAddress);
					}
				}
			}

			String chairmanName = bundle.getString("ChairmanName");
			if (!StringUtils.isEmpty(chairmanName))
			{
				msg.appendLabel(R.string.lb_colon_chairman, chairmanName);
			}
		}
		final String notes = bundle.getString("Notes");
		if (!StringUtils.isEmpty(notes))
		{
			msg.append(notes);
			msg.newLine();
		}
		msg.newLine();
		msg.append(PredefinedTextsPreference.getPredefinedText20(context));
		msg.newLine();
		msg.newLine();
		msg.append(PredefinedTextsPreference.getPredefinedText13(context));
		final String congregationContacts = LocalCongregationPreference.getResponsibleName(context);
		if (!StringUtils.isEmpty(congregationContacts))
		{
			msg.newLine();
			msg.append(PredefinedTextsPreference.getPredefinedText14(context)).append(context.getString(R.string.mail_period));
			msg.newLine();
			msg.append(congregationContacts);
		}
		return msg;
	}

	/**
	 * Summary for the person assigned. Congregation rows show congregation, date, speaker and
	 * numbered title; local rows show date, chairman, talk title and number, song, speaker with
	 * congregation and prayer flag, and symposium.
	 */
	private static MessageBuilder buildAssignmentMessage(final Context context, final Bundle bundle)
	{
		MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(bundle);
		final String studentName = bundle.getString("StudentName");
		MessageBuilder msg = new MessageBuilder(context);

		String talkNumberString;

		if (hasCongregation(bundle))
		{
			msg.appendHeader(R.string.title_speaker_assignment);
			msg.appendLabel(R.string.lb_colon_congregation, bundle.getString("Congregation"));
			msg.appendLabel(R.string.lb_colon_date, date.format(context));
			msg.appendHeader(R.string.title_speaker);
			msg.appendTitle(studentName);

			final String formattedTitle = formatTitleWithNumber(bundle);
			if (!StringUtils.isEmpty(formattedTitle))
			{
				msg.appendLabelText(context.getString(R.string.lb_number), formattedTitle);
			}
		}
		else
		{
			msg.appendHeader(R.string.mail_triple);
			msg.appendLabel(R.string.lb_colon_date, date.format(context));

			final String chairmanName = bundle.getString("ChairmanName");
			if (!StringUtils.isEmpty(chairmanName))
			{
				msg.appendLabel(R.string.lb_colon_chairman, chairmanName);
			}

			msg.appendHeader(R.string.lb_number);
			final String talkTitle = bundle.getString("Title");
			if (!StringUtils.isEmpty(talkTitle))
			{
				msg.appendTitle(talkTitle);
			}
			// Number 0 becomes "0" and is left out; number 17 adds a line showing "17".
			if ((talkNumberString = String.valueOf(bundle.getInt("Number"))) != null &&
				!"0".equals(talkNumberString))
			{
				msg.appendLabelText(context.getString(R.string.title_number), talkNumberString);
			}
			final int songNumber = bundle.getInt("Song");
			if (songNumber != 0)
			{
				msg.appendLabel(R.string.lb_colon_song, String.valueOf(songNumber));
			}

			if (!StringUtils.isEmpty(studentName))
			{
				msg.appendHeader(R.string.title_speaker);
				msg.appendTitle(studentName);

				final String cong = bundle.getString("Congregation");
				if (!StringUtils.isEmpty(cong))
				{
					msg.appendLabel(R.string.lb_congregation, cong);
				}
				msg.appendLabel(R.string.lb_colon_is_dialog_title_prayer, context.getString(bundle.getInt("Prayer") == 0 ? R.string.lb_no : R.string.lb_yes));
			}

			final String symposiumName = bundle.getString("SymposiumName");
			if (!StringUtils.isEmpty(symposiumName))
			{
				msg.appendLabel(R.string.lb_colon_symposium, symposiumName);
			}
		}
		msg.appendNotes(bundle.getString("Notes"));
		return msg;
	}

	/**
	 * Resolves the typed name through GroupActivityHelper with the given obligation key.
	 */
	private long lookupPersonId(CharSequence text, String obligation)
	{
		return GroupActivityHelper.findPersonId(this, text, obligation);
	}

	/**
	 * Builds the choice list for the send dialogs from the speaker's person row: a header with the
	 * given title, then email (type 1), SMS to the mobile (2), messenger with the phone as tag (3,
	 * only when a messenger is available) and share (4). Exceptions are shown and Errors shown as
	 * fatal; either way the list built so far is returned.
	 */
	private static List<ModeState> loadContactOptions(Activity activity, Bundle bundle, int title)
	{
		List<ModeState> list = new ArrayList<>();
		MeetingDatabase db = new MeetingDatabase(activity, true);
		Cursor cursor = null;
		try
		{
			db.open();
			// Looks up the person by idStudent; with no row, email and phone stay empty and only
			// header and share are listed.
			cursor = db.getPerson(bundle.getLong("idStudent"));
			String email;
			String phone;
			if (cursor != null && cursor.moveToFirst())
			{
				email = cursor.getString(cursor.getColumnIndex("Email"));
				phone = cursor.getString(cursor.getColumnIndex("PhoneMobile"));
				// Side effect: a bundle without a congregation id gets "Congregation" from the
				// person row, which the message builders then print.
				if (bundle.getLong("idCongregation") == 0)
				{
					bundle.putString("Congregation", cursor.getString(cursor.getColumnIndex("Congregation")));
				}
			}
			else
			{
				email = "";
				phone = "";
			}

			list.add(new ModeState(activity.getString(title)));
			if (!StringUtils.isEmpty(email))
			{
				list.add(new ModeState(1, email));
			}
			if (!StringUtils.isEmpty(phone))
			{
				list.add(new ModeState(2, phone));
				if (CommonUtils.isMessengerAvailable(activity))
				{
					ModeState messengerState = new ModeState(3, StringUtils.getResourceText(activity, R.string.lb_messenger));
					messengerState.setTag(phone);
					list.add(messengerState);
				}
			}
			list.add(new ModeState(4, activity.getString(R.string.title_assignment_mail)));
		}
		catch (Exception e)
		{
			ErrorLogger.showError(e, activity);
		}
		catch (Error e)
		{
			ErrorLogger.showFatalError(e, activity);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * Appends the number in brackets: title "Faith" with number 12 gives "Faith (12)", number 0
	 * gives "Faith", and a null title stays null.
	 */
	private static String formatTitleWithNumber(Bundle bundle)
	{
		String title = bundle.getString("Title");
		if (!StringUtils.isEmpty(title) && bundle.getInt("Number") != 0)
		{
			return title.concat(" (").concat(String.valueOf(bundle.getInt("Number"))).concat(")");
		}
		return title;
	}

	private boolean isZeroId(long id)
	{
		return id == 0;
	}

	/**
	 * A nonzero "idCongregation" marks a congregation-mode row; it picks the mode in onCreate and
	 * the message variants.
	 */
	private static boolean hasCongregation(Bundle bundle)
	{
		return bundle.getLong("idCongregation") != 0;
	}

	private void openDetailPicker(final Bundle bundle, final int requestCode)
	{
		GroupActivityHelper.openPicker(this, bundle, requestCode);
	}

	/**
	 * Opens the talk list for selection under requestCode. The speaker goes along only when one is
	 * chosen and either the mode is congregation or the local speaker has a congregation.
	 */
	private void openPublicTalkList(int requestCode)
	{
		Intent intent = new Intent(context, PublicTalkListActivity.class);
		intent.putExtra("ForSelection", true);
		intent.putExtra("SelectToAssign", true);

		if (studentField.getRowId() != 0 && (congregationId != 0 || isCongregation))
		{
			intent.putExtra("idStudent", studentField.getRowId());
			intent.putExtra("StudentName", studentField.getText().toString());
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Offers a new congregation named suggestedName with Favorite pre-checked. On confirm it
	 * inserts through its own connection, puts the new id and name into the field and returns the
	 * id.
	 */
	private void showNewCongregationDialog(final String suggestedName)
	{
		View view = GeneralPreference.ViewCongregation(this);
		((CheckBox) view.findViewById(R.id.cbFavorite)).setChecked(true);
		CommonUtils.showNewGroupDialog(suggestedName, -2, this, getString(R.string.lb_congregation),
			view, new CommonUtils.NewGroupListener()
		{
			@Override
			public long onNewGroup(final String name, final View view)
			{
				MeetingDatabase db = new MeetingDatabase(WeekendAssignmentDetailSave.this, false);
				try
				{
					db.open();
					congregationField.updateRowId(GroupActivityHelper.insertCongregation(name, view, db));
					congregationField.setText(name);
					return congregationField.getRowId();
				}
				finally
				{
					db.close();
				}
			}
		});
	}

	private void openReaderPicker(int requestCode)
	{
		GroupActivityHelper.openPicker(this, readerArgs(), requestCode);
	}

	/**
	 * Exports the invitation text with the subject title_speaker_mail_subject filled with the
	 * lb_number text.
	 */
	private static void sendPlain(Activity activity, Bundle bundle, ExportCallback callback, String... emails)
	{
		MessageBuilder msg = WeekendAssignmentDetailSave.buildStudentMessage(activity, bundle);
		msg.export(callback, StringUtils.formatResource(activity, R.string.title_speaker_mail_subject, activity.getString(R.string.lb_number)), emails);
	}

	private void showSpeakerOptions()
	{
		showSpeakerOptionsDialog(this, collectBundle());
	}

	/**
	 * When neither email nor phone was found, the list holds only the header and the share entry,
	 * so that entry runs at once; otherwise a non-cancelable dialog lists every entry.
	 */
	private static void showSpeakerOptionsDialog(Activity activity, Bundle bundle)
	{
		final List<ModeState> list = loadContactOptions(activity, bundle, R.string.title_speaker_mail);

		if (list.size() == 2)
		{
			WeekendAssignmentDetailSave.performSpeakerAction(activity, bundle, list.get(1));
		}
		else
		{
			ScheduleMode adapter = new ScheduleMode(activity, list);

			new AlertDialog.Builder(activity).setIcon(CommonUtils.getIcon(activity, R.drawable.ic_menu_edit)).setTitle(R.string.lb_number)
				.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int item)
					{
						WeekendAssignmentDetailSave.performSpeakerAction(activity, bundle, list.get(item));
					}
				}).setCancelable(false).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * Nulls the reference so a later getMeetingDb reopens it.
	 */
	private void closeMeetingDb()
	{
		if (meetingDb != null)
		{
			meetingDb.close();
			meetingDb = null;
		}
	}

	/**
	 * Dispatches on the entry type from loadContactOptions: 1 emails the value, 2 sends an SMS to
	 * it, 3 uses the tagged phone for the messenger, 4 shares without an address; any other type
	 * does nothing.
	 */
	private static void performSpeakerAction(Activity activity, Bundle bundle, ModeState modeState)
	{
		savedEmail = null;
		final int id = modeState.getType();

		switch (id)
		{
		case 1:
			sendPlain(activity, bundle, ExportCallback.Send, modeState.getValue());
			break;

		case 2:
			ErrorLogger.sendSms(activity, modeState.getValue(),
				buildStudentMessage(activity, bundle).getSmsText());
			break;

		case 3:
			CommonUtils.sendMessengerText(activity, (String) modeState.getTag(),
				buildStudentMessage(activity, bundle).getMessageText());
			break;

		case 4:
			sendPlain(activity, bundle, ExportCallback.Share);
			break;

		default:
			break;
		}
	}

	/**
	 * Deletes row assignmentId through deleteWeekend and returns whether that succeeded; an
	 * exception is shown and gives false.
	 */
	private boolean isRecordPresent()
	{
		MeetingDatabase db = new MeetingDatabase(this, false);
		try
		{
			db.open();
			return db.deleteWeekend(assignmentId);
		}
		catch (Exception e)
		{
			ErrorLogger.showError(e, this);
			return false;
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Lists congregations from the shared connection. The cursor is handed to the adapter and
	 * closed both on selection and on dismiss. Choosing sets id and name; New opens the creation
	 * dialog with an empty name.
	 */
	private void showCongregationPicker()
	{
		final Cursor cursor = getMeetingDb().getCongregations();
		if (cursor != null)
		{
			new AlertDialog.Builder(this).setTitle(R.string.title_congregations).setIcon(CommonUtils.getCongregationIcon(this))
				.setAdapter(GeneralPreference.GetAdapterCongregation(cursor, this), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// which is the tapped row's position, so the cursor moves there before its
						// columns are read.
						cursor.moveToPosition(which);
						congregationField.updateRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
						congregationField.setText(cursor.getString(cursor.getColumnIndex("Name")));
						cursor.close();
					}
				}).setNegativeButton(R.string.btn_cancel, null).setNeutralButton(R.string.btn_new, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						showNewCongregationDialog("");
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(final DialogInterface dialog)
					{
						cursor.close();
					}
				}).show();
		}
	}

	/**
	 * After confirmation, deletes the row and finishes with RESULT_OK only on success.
	 */
	private void confirmDelete()
	{
		CommonUtils.showDeleteConfirm(this, getString(R.string.title_speaker_assignment), new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
				if (isRecordPresent())
				{
					finishOk();
				}
			}
		});
	}

	private void showReaderOptions()
	{
		showReaderOptionsDialog(this, collectBundle());
	}

	private static void sendReminder(Activity activity, Bundle bundle, ExportCallback exportCallback, String... emails)
	{
		MessageBuilder msg = WeekendAssignmentDetailSave.buildReminderMessage(activity, bundle);
		msg.export(exportCallback, StringUtils.formatResource(activity, R.string.title_reminder_mail_subject, activity.getString(R.string.lb_number)), emails);
	}

	private static void showReaderOptionsDialog(Activity activity, Bundle bundle)
	{
		final List<ModeState> list = loadContactOptions(activity, bundle, R.string.title_reminder_mail);

		if (list.size() == 2)
		{
			WeekendAssignmentDetailSave.performReminderAction(activity, bundle, list.get(1));
		}
		else
		{
			ScheduleMode adapter = new ScheduleMode(activity, list);

			new AlertDialog.Builder(activity).setIcon(CommonUtils.getIcon(activity, R.drawable.ic_menu_reminder)).setTitle(R.string.lb_number)
				.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int item)
					{
						WeekendAssignmentDetailSave.performReminderAction(activity, bundle, list.get(item));
					}
				}).setCancelable(false).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * Subject is lb_number filled with the formatted date.
	 */
	private static void sendAssignment(Activity activity, Bundle bundle, ExportCallback exportCallback, String... emails)
	{
		MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(bundle);
		MessageBuilder msg = WeekendAssignmentDetailSave.buildAssignmentMessage(activity, bundle);
		msg.export(exportCallback, StringUtils.formatResource(activity, R.string.lb_number, date.format(activity)), emails);
	}

	private static void performReminderAction(Activity activity, Bundle bundle, ModeState modeState)
	{
		savedEmail = null;
		final int id = modeState.getType();

		switch (id)
		{
		case 1:
			sendReminder(activity, bundle, ExportCallback.Send, modeState.getValue());
			break;

		case 2:
			ErrorLogger.sendSms(activity, modeState.getValue(),
				buildReminderMessage(activity, bundle).getSmsText());
			break;

		case 3:
			CommonUtils.sendMessengerText(activity, (String) modeState.getTag(),
				buildReminderMessage(activity, bundle).getMessageText());
			break;

		case 4:
			sendReminder(activity, bundle, ExportCallback.Share);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the full local-meeting summary from collectBundle: date and chairman, talk with
	 * number and song, a speaker section when a speaker or symposium name exists, and a Watchtower
	 * section when a reader, a concluding prayer or an enabled substitute is named.
	 */
	private void shareAssignment(ExportCallback exportCallback)
	{
		Bundle bundle = collectBundle();
		MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(bundle);

		MessageBuilder msg = new MessageBuilder(context);

		String talkNumberString;

		msg.appendHeader(R.string.mail_triple);
		msg.appendLabel(R.string.lb_colon_date, date.format(context));

		final String chairmanName = bundle.getString("ChairmanName");
		if (!StringUtils.isEmpty(chairmanName))
		{
			msg.appendLabel(R.string.lb_colon_chairman, chairmanName);
		}

		msg.appendHeader(R.string.lb_number);
		final String talkTitle = bundle.getString("Title");
		if (!StringUtils.isEmpty(talkTitle))
		{
			msg.appendTitle(talkTitle);
		}
		if ((talkNumberString = String.valueOf(bundle.getInt("Number"))) != null &&
			!"0".equals(talkNumberString))
		{
			msg.appendLabelText(getString(R.string.title_number), talkNumberString);
		}
		final int songNumber = bundle.getInt("Song");
		if (songNumber != 0)
		{
			msg.appendLabel(R.string.lb_colon_song, String.valueOf(songNumber));
		}

		final String studentName = bundle.getString("StudentName");
		final String symposiumName = bundle.getString("SymposiumName");
		if (msg.anyNotEmpty(studentName, symposiumName))
		{
			msg.appendHeader(R.string.title_speaker);
			if (!StringUtils.isEmpty(studentName))
			{
				msg.appendTitle(studentName);

				String cong = bundle.getString("Congregation");
				if (!StringUtils.isEmpty(cong))
				{
					msg.appendLabel(R.string.lb_congregation, cong);
				}

				msg.appendLabel(R.string.lb_colon_is_dialog_title_prayer, this.getString(bundle.getInt("Prayer") == 0 ? R.string.lb_no : R.string.lb_yes));
			}

			if (!StringUtils.isEmpty(symposiumName))
			{
				msg.appendLabel(R.string.lb_colon_symposium, symposiumName);
			}
		}

		final String readerName = bundle.getString("ReaderName");
		final String prayerName = bundle.getString("PrayerName_C");
		String substituteName = null;

		// A substitute name left in the field is ignored unless the box was checked (flag 1).
		if (bundle.getInt("WatchtowerSubstituteEnabled") == 1)
		{
			substituteName = bundle.getString("WatchtowerSubstituteName");
		}

		if (msg.anyNotEmpty(readerName, prayerName, substituteName))
		{
			msg.appendHeader(R.string.title_watchtower_study);
			if (!StringUtils.isEmpty(readerName))
			{
				msg.appendLabel(R.string.lb_colon_reader_title, readerName);
			}
			if (!StringUtils.isEmpty(prayerName))
			{
				msg.appendLabel(R.string.lb_colon_concluding_prayer, prayerName);
			}

			if (!StringUtils.isEmpty(substituteName))
			{
				msg.appendLabel(R.string.lb_colon_substitute_name, substituteName);
			}
		}
		msg.appendNotes(bundle.getString("Notes"));
		msg.export(exportCallback, StringUtils.formatResource(this, R.string.mail_triple, date.format(this)));
	}

	/**
	 * Public entry for other screens holding a row bundle; unlike the speaker and reminder
	 * dialogs, this one is cancelable.
	 */
	public static void showContactOptions(final Activity activity, final Bundle bundle)
	{
		final List<ModeState> list = loadContactOptions(activity, bundle, R.string.title_assignment_mail);

		if (list.size() == 2)
		{
			WeekendAssignmentDetailSave.performAssignmentAction(activity, bundle, list.get(1));
		}
		else
		{
			ScheduleMode adapter = new ScheduleMode(activity, list);

			new AlertDialog.Builder(activity).setIcon(CommonUtils.getIcon(activity, R.drawable.contact_home_office)).setTitle(R.string.lb_number)
				.setAdapter(adapter, (DialogInterface.OnClickListener) (dialog, item) -> {
					WeekendAssignmentDetailSave.performAssignmentAction(activity, bundle, list.get(item));
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * Local mode: the prayer box is checked exactly when the speaker has no congregation
	 * (congregationId 0).
	 */
	private void updatePrayerCheck()
	{
		if (!isCongregation)
		{
			prayerBox.setChecked(congregationId == 0);
		}
	}

	private static void performAssignmentAction(Activity activity, Bundle bundle, ModeState modeState)
	{
		savedEmail = null;
		final int id = modeState.getType();

		switch (id)
		{
		case 1:
			sendAssignment(activity, bundle, ExportCallback.Send, modeState.getValue());
			break;

		case 2:
			ErrorLogger.sendSms(activity, modeState.getValue(),
				buildAssignmentMessage(activity, bundle).getSmsText());
			break;

		case 3:
			CommonUtils.sendMessengerText(activity, (String) modeState.getTag(),
				buildAssignmentMessage(activity, bundle).getMessageText());
			break;

		case 4:
			sendAssignment(activity, bundle, ExportCallback.Share);
			break;

		default:
			break;
		}
	}

	/**
	 * Reloads the speaker defaults with isChanged true, so a move between no congregation and some
	 * congregation resets the prayer box.
	 */
	private void refreshNumber()
	{
		loadStudentDefaults(true);
	}

	/**
	 * Speaker list for request code 1. The chosen talk and its number are passed when set;
	 * congregation mode passes IdItem 2 and the date, local mode IdItem 0.
	 */
	private void openSpeakerListForTalk(int requestCode)
	{
		Intent intent = new Intent(context, SpeakerListActivity.class);
		intent.putExtra("ForSelection", true);
		if (talkField.hasRowId())
		{
			intent.putExtra("idTalk", talkField.getRowId());
			intent.putExtra("Number", number);
		}
		if (isCongregation)
		{
			intent.putExtra("IdItem", 2);
			if (!dateField.isEmpty())
			{
				dateField.getDate().putInIntent(intent);
			}
		}
		else
		{
			intent.putExtra("IdItem", 0);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Used when a speaker is picked or resolved, so the change counts as user-made (isChanged
	 * true).
	 */
	private void applyCongregation(int isSymposium, long congregationId)
	{
		applyCongregationDefaults(true, isSymposium, congregationId);
	}

	/**
	 * Symposium picker for request code 2; passes IdItem 30, congregation 0, the current speaker
	 * and the date when set.
	 */
	private void openSpeakerListForStudent(int requestCode)
	{
		Intent intent = new Intent(context, SpeakerListActivity.class);
		intent.putExtra("ForSelection", true);
		intent.putExtra("IdItem", 30);
		intent.putExtra("idCongregation", 0);
		intent.putExtra("idStudent", studentField.getRowId());
		intent.putExtra("StudentName", studentField.getText().toString());

		if (!dateField.isEmpty())
		{
			dateField.getDate().putInIntent(intent);
		}

		startActivityForResult(intent, requestCode);
	}

	/**
	 * Builds the column values for the mode, then inserts a new row or updates the existing one. A
	 * successful insert stores the new id in assignmentId for finishWithAssignmentId. An insert
	 * returning -1, a failed update or an exception each give false and the save error message.
	 */
	private boolean validateAndPersist()
	{
		boolean ok = true;
		MeetingDatabase db = new MeetingDatabase(this, false);
		try
		{
			db.open();

			ContentValues values;

			if (isCongregation)
			{
				values = db.getCongregationValues(congregationField.getRowId(), dateField.getDate(),
					CommonUtils.getCheckedValue(confirmedBox), studentField.getRowId(),
					talkField.getRowId(), notesField.getText().toString());
			}
			else
			{
				values = db.getWeekendValues(dateField.getDate(), chairmanField.getRowId(),
					CommonUtils.getIntValue(songField), talkField.getRowId(), talkField.getText().toString(),
					studentField.getRowId(), studentField.getText().toString(), symposiumField.getRowId(),
					CommonUtils.getCheckedValue(prayerBox), CommonUtils.getCheckedValue(confirmedBox), readerField.getRowId(),
					prayerField.getRowId(), CommonUtils.getCheckedValue(substituteBox),
					substituteName.getText().toString(),
					notesField.getText().toString());
			}

			if (isNew)
			{
				assignmentId = db.insertWeekend(values);
				if (assignmentId == -1)
				{
					ok = false;
				}
			}
			else
			{
				if (!db.updateWeekend(assignmentId, values))
				{
					ok = false;
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.showError(e, this);
			ok = false;
		}
		finally
		{
			db.close();
		}

		if (!ok)
		{
			ErrorLogger.showSaveError(this);
		}

		return ok;
	}

	/**
	 * Called from the date listener. Finds the week type for the date (0 if none or not valid for
	 * that date), then in local mode shows or hides rows: type 1 forces the prayer box on; 3, 4
	 * and 6 hide reader, prayer, chairman and the speaker controls and clear prayer; 5 hides
	 * chairman and speaker controls and clears prayer. The reader is editable only at type 0. The
	 * "Prayer" write keeps args in step with the box, since the edit path in onCreate reads args
	 * "Prayer".
	 */
	private void refreshWeekType()
	{
		weekType = 0;

		if (!dateField.isEmpty())
		{
			Bundle bundle = GroupActivityHelper.findWeekTypeBundle(dateField.getDate(), this);
			if (bundle != null)
			{
				weekType = bundle.getInt("WeekType");
				MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(bundle);
				if (!MeetingDatabase.isValidWeekType(weekType, date))
				{
					weekType = 0;
				}
			}
		}

		if (!isCongregation)
		{
			boolean showChairman = true;
			boolean showReader = true;
			boolean showPrayer = true;
			boolean showItem = true;

			switch (weekType)
			{
			case 1:
				prayerBox.setChecked(true);
				args.putInt("Prayer", 1);
				break;

			case 3:
			case 4:
			case 6:
				showReader = false;
				showPrayer = false;
				prayerBox.setChecked(false);
				args.putInt("Prayer", 0);
				showChairman = false;
				showItem = false;
				break;

			case 5:
				prayerBox.setChecked(false);
				args.putInt("Prayer", 0);
				showChairman = false;
				showItem = false;
				break;
			}

			chairmanRow.setVisibility(showChairman ? View.VISIBLE : View.GONE);
			readerRow.setVisibility(showReader ? View.VISIBLE : View.GONE);
			studentField.setVisibility(showItem ? View.VISIBLE : View.GONE);
			prayerBox.setVisibility(showItem ? View.VISIBLE : View.GONE);
			confirmedBox.setVisibility(showItem ? View.VISIBLE : View.GONE);
			readerLabel.setEnabled(weekType == 0);
			readerField.setEnabled(weekType == 0);
			prayerRow.setVisibility(showPrayer ? View.VISIBLE : View.GONE);
		}

		// The label shows only for a nonzero type; validate reads its visibility for the pending
		// prompt.
		weekTypeLabel.setText(WeekListFragment.getWeekTypeName(this, weekType));
		weekTypeLabel.setVisibility(weekType == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Maps request codes back to fields: 1 speaker, 2 symposium, 3 talk, 4 chairman, 5 reader, 6
	 * prayer. Only RESULT_OK with extras is applied; ids come from "_id" and names from
	 * "FullName", except the talk, which takes "Number" and "Title".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && data != null)
		{
			Bundle bundle = data.getExtras();
			if (bundle != null)
			{
				switch (requestCode)
				{
				case 1:
					studentField.updateRowId(bundle.getLong(BaseColumns._ID));
					studentField.setText(bundle.getString("FullName"));
					// A new speaker may bring a different congregation, so the defaults are
					// reloaded.
					refreshNumber();
					break;

				case 2:
					symposiumField.updateRowId(bundle.getLong(BaseColumns._ID));
					symposiumField.setText(bundle.getString("FullName"));
					break;

				case 3:
					talkField.updateRowId(bundle.getLong(BaseColumns._ID));
					number = bundle.getInt("Number");
					setTitleText(bundle.getString("Title"));
					updateNumberLabel();
					break;

				case 4:
					chairmanField.updateRowId(bundle.getLong(BaseColumns._ID));
					chairmanField.setText(bundle.getString("FullName"));
					break;

				case 5:
					readerField.updateRowId(bundle.getLong(BaseColumns._ID));
					readerField.setText(bundle.getString("FullName"));
					break;

				case 6:
					prayerField.updateRowId(bundle.getLong(BaseColumns._ID));
					prayerField.setText(bundle.getString("FullName"));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Stores the speaker's congregation, and updates the prayer box only when isChanged is true
	 * and the congregation moves between zero and nonzero: 0 to 12 unchecks it, 12 to 0 checks it,
	 * 12 to 15 leaves it. The symposium field then shows if it already has a row or the speaker
	 * has Symposium 1. Reached only from local-mode callers, because symposiumField is null
	 * otherwise.
	 */
	private void applyCongregationDefaults(boolean isChanged, int isSymposium, long congregationId)
	{
		boolean isCong = false;

		if (this.congregationId != congregationId)
		{
			if (isZeroId(this.congregationId) != isZeroId(congregationId))
			{
				isCong = isChanged;
			}
			this.congregationId = congregationId;

			if (isCong)
			{
				updatePrayerCheck();
			}
		}
		boolean isVisible = symposiumField.getRowId() != 0;

		if (!isVisible && studentField.getRowId() != 0 && isSymposium == 1)
		{
			isVisible = true;
		}
		symposiumField.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Picks mode and layout from args and binds views, then fills the form only on a fresh start:
	 * from args for a new row, or from the stored row for an edit. After recreation the fields are
	 * left for onRestoreInstanceState. Adapters are wired last, after a fresh start has set the
	 * date, because createSpeakerAdapter reads it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		args = getIntent().getExtras();
		if (args == null)
		{
			args = new Bundle();
		}

		// Title: speaker assignment for congregation rows, otherwise one of two weekend titles
		// chosen by the lMoreState resource flag.
		CommonUtils.initActivity(this, hasCongregation(args) ? R.string.title_speaker_assignment :
			getResources().getBoolean(R.bool.lMoreState) ? R.string.title_watchtower_remark : R.string.title_weekend_meeting);

		// The assignment inside the condition fixes isCongregation here, and everything below
		// depends on it.
		if (isCongregation = hasCongregation(args))
		{
			setContentView(R.layout.manage_congregation_assignment);
		}
		else
		{
			setContentView(R.layout.weekend_assignment_detail_save);
		}

		context = this;

		choiceSettings = new GroupActivityHelper.PrivilegeFlags(this);

		talkField = findViewById(R.id.talkSelect);
		studentField = findViewById(R.id.studentSelect);
		confirmedBox = findViewById(R.id.confirmedCheckBox);
		dateField = findViewById(R.id.dateValue);
		weekTypeLabel = findViewById(R.id.weekType);

		if (isCongregation)
		{
			congregationField = findViewById(R.id.congregationSelect);
			numberLabelCong = findViewById(R.id.numberLabel);
		}
		else
		{
			chairmanRow = findViewById(R.id.chairmanRow);
			chairmanField = findViewById(R.id.chairmanSelect);
			readerRow = findViewById(R.id.readerRow);
			songField = findViewById(R.id.songSelect);
			numberLabel = findViewById(R.id.songNumberLabel);
			symposiumField = findViewById(R.id.symposiumSelect);
			readerField = findViewById(R.id.readerSelect);
			readerLabel = findViewById(R.id.read);
			prayerField = findViewById(R.id.prayerSelect);
			prayerLabel = findViewById(R.id.imPrayer);
			prayerBox = findViewById(R.id.prayercheckbox);
			prayerRow = findViewById(R.id.prayerRow);
			substituteBox = findViewById(R.id.substituteCheckBox);
			substituteRow = findViewById(R.id.substituteRow);
			substituteName = findViewById(R.id.substituteValue);

			////////////////////////////////////////////////////////////////
			//                                                            //
			//  Substitute                                                //
			//                                                            //
			////////////////////////////////////////////////////////////////

			substituteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked)
				{
					substituteRow.setVisibility(checked ? View.VISIBLE : View.GONE);

					// Checking the box fills an empty name from the congregation preference;
					// existing text is kept.
					if (checked && StringUtils.isEmptyField(substituteName))
					{
						substituteName.setText(LocalCongregationPreference.getWatchtowerSubstitute(WeekendAssignmentDetailSave.this));
					}
				}
			});

			StringUtils.prepareViews(this, R.id.duration_elements_layout, R.id.sound, R.id.theme, R.id.lesson_tie);
			StringUtils.prepareLabel(this, prayerLabel);
			StringUtils.prepareLabel(this, readerLabel);

			prayerBox.setOnCheckedChangeListener((buttonView, isChecked) -> onPrayerBoxToggled(buttonView, isChecked));

			// Without export, the dividers and the substitute box are hidden.
			if (!choiceSettings.exportEnabled)
			{
				findViewById(R.id.divider1).setVisibility(View.GONE);
				findViewById(R.id.divider2).setVisibility(View.GONE);
				substituteBox.setVisibility(View.GONE);
			}
		}

		notesField = findViewById(R.id.notesValue);

		dateField.setOnChangedListener(view -> onDateChanged(view));

		if (args.containsKey(BaseColumns._ID))
		{
			assignmentId = args.getLong(BaseColumns._ID);
		}

		// Without "_id" the id stays -1, so the row counts as new.
		isNew = assignmentId < 0;

		if (savedInstanceState == null)
		{
			if (isNew)
			{
				if (args.containsKey("idTalk"))
				{
					talkField.updateRowId(args.getLong("idTalk"));
					number = args.getInt("Number");
					setTitleText(args.getString("Title"));
					updateNumberLabel();
				}
				if (args.containsKey("idStudent"))
				{
					studentField.updateRowId(args.getLong("idStudent"));
					studentField.setText(args.getString("StudentName"));
				}

				if (!isCongregation)
				{
					if (args.containsKey("idChairman"))
					{
						chairmanField.updateRowId(args.getLong("idChairman"));
						chairmanField.setText(args.getString("ChairmanName"));
					}

					if (args.containsKey("idReader"))
					{
						readerField.updateRowId(args.getLong("idReader"));
						readerField.setText(args.getString("ReaderName"));
					}

					if (args.containsKey("idPrayerC"))
					{
						prayerField.updateRowId(args.getLong("idPrayerC"));
						prayerField.setText(args.getString("PrayerName_C"));
					}
				}
				else
				{
					// Only a positive congregation id prefills the field.
					long newId = args.getLong("idCongregation", 0);
					if (newId > 0)
					{
					congregationField.updateRowId(newId);
					congregationField.setText(args.getString("Congregation"));
					}
				}


				// Speaker defaults load before the date, with isChanged false so the prayer box
				// keeps its state.
				loadStudentDefaults(false);
				dateField.setDate(args);
			}
			else
			{
				restoreStudentFields(args);
				restoreFromBundle(args);

				confirmedBox.setChecked(args.getInt("Confirmed") == 1);

				if (!isCongregation)
				{
					prayerBox.setChecked(args.getInt("Prayer") == 1);
					int songNumber = args.getInt("Song");
					if (songNumber != 0)
					{
						songField.setText(String.valueOf(songNumber));
					}

					substituteBox.setChecked(args.getInt("WatchtowerSubstituteEnabled") == 1);
					substituteName.setText(args.getString("WatchtowerSubstituteName"));
				}

				notesField.setText(args.getString("Notes"));

				CommonUtils.hideKeyboard(this);
			}
		}

		helper = new DataHelper(context);

		setupStudentField();

		setupTalkField();

		if (isCongregation)
		{
			setupCongregationField();
		}
		else
		{
			setupSymposiumField();
			setupChairmanField();
			setupReaderField();
			setupPrayerField();
		}

		if (isNew)
		{
			getSupportActionBar().setTitle(R.string.title_add);
		}
		else
		{
			getSupportActionBar().setTitle(getResources().getString(R.string.title_presence_edit, ""));
		}

		// The caller can ask for the reminder choices to open at once, but only when a speaker
		// name is filled.
		if (args.getBoolean("isReminder", false) && !StringUtils.isEmptyText(studentField.getText()))
		{
			showReaderOptions();
		}

	}

	/**
	 * Delete is hidden for a new row. With export enabled, the share and email items appear and a
	 * submenu is created; menu is then reassigned to it, so the four items below land in the
	 * submenu instead of the top level.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.detail_save_menu, menu);
		
		MenuItem menuDelete = menu.findItem(R.id.menu_delete);
		
		if (isNew)
		{
			menuDelete.setVisible(false);
		}
		else
		{
			menuDelete.setTitle(getString(R.string.title_action, getString(R.string.title_delete)));
		}
		
			if (choiceSettings.exportEnabled)
		{
			MenuItem menuExportShare = menu.findItem(R.id.menu_export_share);
			menuExportShare.setVisible(true);
			MenuItemCompat.setShowAsAction(menuExportShare, MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuExportShare.setIcon(R.drawable.ic_menu_share);

			MenuItem menuExportEmail = menu.findItem(R.id.menu_export_email);
			menuExportEmail.setVisible(true);

			SubMenu speakerMenu = menu.addSubMenu(Menu.NONE,
				MENU_EXPORT,
				200,
				R.string.lb_number);

			speakerMenu.setIcon(R.drawable.ic_share);
			MenuItemCompat.setShowAsAction(speakerMenu.getItem(),
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			menu = speakerMenu;

		}

		setMenuIcon(menu.add(Menu.NONE, MENU_PERSONS,
			200,
			R.string.title_assignment_mail),
			R.drawable.contact_home_office);

		setMenuIcon(menu.add(Menu.NONE, MENU_INVITE,
			201,
			R.string.title_speaker_mail),
			R.drawable.ic_menu_edit);

		setMenuIcon(menu.add(Menu.NONE, MENU_NOTIFY,
			202,
			R.string.title_reminder_mail),
			R.drawable.ic_menu_reminder);

		setMenuIcon(menu.add(Menu.NONE, MENU_PRIVILEGES,
			203,
			R.string.title_privilege),
			R.drawable.ic_menu_burgenstock);

		return true;
	}

	@Override
	public void onDestroy()
	{
		// Closes the shared connection and the DataHelper used by the suggestion adapters.
		closeMeetingDb();

		helper.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId())
		{
			case MENU_PERSONS:
			
			showContactOptions(this, collectBundle());
			
			return true;

		case MENU_INVITE:
		
			showSpeakerOptions();
			
			return true;
		
		case MENU_NOTIFY:
		
			showReaderOptions();
			
			return true;
		
		case MENU_PRIVILEGES:
		
			// The privilege screen needs a talk number; 0 shows an error toast instead.
			if (number > 0)
			{
				PublicTalkDetailActivity.Launcher.show(this, number);
			}
			else
			{
				ErrorLogger.showToast(this, R.string.error_incorrect_values);
			}
			
			return true;
			
		case R.id.menu_export_email:
		
			shareAssignment(ExportCallback.Send);
			
			return true;
			
		case R.id.menu_export_share:
		
			shareAssignment(ExportCallback.Share);
			
			return true;
			
		case R.id.menu_cancel:
			
			finishCancelled();
			
			return true;
			
		case R.id.menu_done:
			
			validateAll();
			
			return true;
			
		case R.id.menu_delete:
		
			confirmDelete();
					
			return true;
		}
		return false;
	}

	/**
	 * Runs after onCreate, which skipped filling the form. Each field restores its own state, then
	 * restoreFromBundle reapplies number, title, speaker defaults and date from the same bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		if (bundle != null)
		{
			studentField.restoreState(bundle);
			talkField.restoreState(bundle);
			if (isCongregation)
			{
				congregationField.restoreState(bundle);
			}
			else
			{
				symposiumField.restoreState(bundle);
				chairmanField.restoreState(bundle);
				readerField.restoreState(bundle);
				prayerField.restoreState(bundle);
			}

			restoreFromBundle(bundle);
			savedEmail = bundle.getString("Email");
		}
	}

	/**
	 * Each mode saves only the fields its layout has, mirroring onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		studentField.saveState(bundle);
		talkField.saveState(bundle);
		bundle.putInt("Number", number);
		bundle.putString("Title", talkField.getText().toString());

		if (isCongregation)
		{
			congregationField.saveState(bundle);
		}
		else
		{
			symposiumField.saveState(bundle);
			chairmanField.saveState(bundle);
			readerField.saveState(bundle);
			prayerField.saveState(bundle);
		}
		dateField.saveState(bundle);
		bundle.putString("Email", savedEmail);
	}

	/**
	 * The date is read once, when the adapter is built.
	 */
	public SuggestionAdapter createSpeakerAdapter(SpeakerListActivity.ListMode listMode)
	{
		return SpeakerListFragment.createAdapter(context, helper, dateField.getDate(), listMode);
	}

	/**
	 * A checked prayer box disables the prayer person field and its label.
	 */
	private void onPrayerBoxToggled(CompoundButton buttonView, boolean isChecked)
	{
		prayerField.setEnabled(!isChecked);
		prayerLabel.setEnabled(!isChecked);
	}

	private void onDateChanged(View v)
	{
		refreshWeekType();
	}

	/**
	 * Opens this editor on the row of MainActivity's context menu (item 15); the result (510)
	 * reloads the schedule.
	 */
	public static void start(Activity activity, Bundle row) {
		activity.startActivityForResult(new Intent(activity, WeekendAssignmentDetailSave.class).putExtras(row), 510);
	}
}
