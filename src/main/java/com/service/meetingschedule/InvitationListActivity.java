/*
 * Lists meeting weeks in invitation mode and lets the user create, send, open and delete
 * invitations stored in ScheduleDatabase. Creating one is a chain of activity results. The
 * floating button records the checked weeks and opens the speaker list. Its result leads to a talk
 * pick, and when no speaker came back it leads to a second speaker pick for the chosen talk. Each
 * path ends in confirmInvitation, which saves the invitation and then offers ways to send the text
 * built by buildInvitationMessage. The field state carries weeks, speaker, congregation and talk
 * ids across these steps and across recreation, while the static entry points load a stored
 * invitation into a fresh InvitationState through loadState.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.MeetingDates.CalendarDate.Weekday;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;

import utils.ErrorLogger;
import utils.StringUtils;
import lists.BaseListFragment.CursorListFragment;
import data.ScheduleMode;
import data.ModeAdapter.ModeState;

import java.util.ArrayList;
import java.util.List;

/**
 * The list fragment reports row taps through the Callbacks interface to onItemClick; context menus
 * are not used.
 */
public class InvitationListActivity extends SecureActivity implements CursorListFragment.Callbacks {
	/**
	 * Request codes tell onActivityResult which step of the creation chain or which detail screen
	 * a result belongs to; only their distinctness matters.
	 */
	private static final int REQUEST_STUDENT_SELECTION = 1;
	private static final int REQUEST_SPEAKER_SELECTION = 5;
	private static final int REQUEST_TALK_SELECTION = 3;
	private static final int REQUEST_PREVIEW = 4189;
	private static final int REQUEST_ASSIGNMENT = 4641;

	/**
	 * Id of the invitation last opened from the week dialog, kept so that a successful
	 * REQUEST_PREVIEW result can delete it; it survives recreation through the saved instance
	 * Bundle.
	 */
	private long invitationId;

	/**
	 * Invitation under construction, shared by every step of the creation chain; its dates list
	 * stays null until collectCheckedDates or a restore fills it.
	 */
	private InvitationState state = new InvitationState();

	/**
	 * Null until onCreate runs, so refreshList checks it, while most other callers assume it is
	 * set.
	 */
	private ScheduleFragment listFragment;

	private void refreshList() {
		if (listFragment != null)
			listFragment.refresh();
	}

	/**
	 * Loads the stored invitation, then opens its weekend assignment detail for the given week;
	 * nothing happens when loadState finds no rows.
	 */
	public static void openInvitation(Activity activity, long idInvite, CalendarDate initial) {
		InvitationState inviteState = new InvitationState();
		if (!loadState(activity, idInvite, inviteState))
			return;
		Intent intent = new Intent(activity,
				WeekendAssignmentDetailSave.class);
		// An empty date adds no extras, so the detail screen receives no week.
		if (!initial.isEmpty())
			initial.putExtras(intent);
		// selectTalk returns true only when the detail can start at once; when it shows a talk
		// picker, the picker's click starts the detail itself.
		if (selectTalk(activity, inviteState, intent))
			launchDetail(activity, inviteState, intent);
	}

	/** The invitation's send entry (an untagged positive id of the choices): its send dialog, as {@link #handleAction} does. */
	public static void openInvitation(Activity activity, long idInvite) {
		showInvitationDialog(activity, idInvite);
	}

	/** Opens the invitation for the meeting of that week. */
	public static void openMeeting(Activity activity, long idInvite, CalendarDate week) {
		openInvitation(activity, idInvite, week);
	}

	/** An invitation that was used or is not wanted any more is removed. */
	public static boolean updateInvitation(Context context, long idInvite) {
		return deleteInvitation(context, idInvite);
	}

	/** The weekend meeting time in force at the date. */
	public static String getInvitationTime(Context context, CalendarDate date) {
		return findMeetingTimeSummary(context, date);
	}

	/** The choices of {@link #buildChoiceList} as dialog options of a SendOptionAdapter. */
	public static void addInvitationOptions(Context context, List options, Cursor invitations, boolean timeOnly, CalendarDate date) {
		List<ModeState> choices = new ArrayList<ModeState>();
		buildChoiceList(context, choices, invitations, timeOnly, date);
		// Header entries keep only their label, while selectable entries keep id, label and tag,
		// so handleAction-style dispatch on id and tag still works on the converted options.
		for (ModeState choice : choices) {
			SendOptionAdapter.SendOption option = choice.isHeader() ? new SendOptionAdapter.SendOption(choice.getLabel())
					: new SendOptionAdapter.SendOption(choice.getId(), choice.getLabel());
			option.setTag(choice.getTag());
			options.add(option);
		}
	}

	/**
	 * The detail result comes back to the calling activity with REQUEST_PREVIEW; in this activity
	 * a RESULT_OK there deletes invitationId.
	 */
	private static void launchDetail(Activity activity, InvitationState inviteState, Intent intent) {
		GroupActivityHelper.startAssignment(activity, InvitationState.getIdStudent(inviteState), InvitationState.getStudentName(inviteState), REQUEST_PREVIEW, intent);
	}

	private boolean removeInvitationById(long id) {
		return deleteInvitation(this, id);
	}

	/**
	 * Opens the database with false as second argument, as saveAssignment, the other writer, does;
	 * readers pass true. Any exception is logged and reported as false, and the database is closed
	 * on every path.
	 */
	public static boolean deleteInvitation(Context context, long id) {
		ScheduleDatabase db = new ScheduleDatabase(context, false);
		try {
			db.open();
			return db.deleteInvitation(id);
		} catch (Exception ex) {
			ErrorLogger.logError(ex, context);
			return false;
		} finally {
			db.close();
		}
	}

	/**
	 * Prefixes every date with ", " and cuts the first two characters, so dates A and B give ", A,
	 * B" and then "A, B".
	 */
	private static String joinDateNames(Context context, InvitationState inviteState) {
		StringBuilder sb = new StringBuilder();
		for (CalendarDate date : InvitationState.getDates(inviteState)) {
			sb.append(", ");
			sb.append(date.getDisplayText(context));
		}
		return sb.toString().substring(2);
	}

	/**
	 * Has no catch, so a database exception reaches the caller; buildChoiceList catches it for
	 * each row it looks up.
	 */
	public static Weekday lookupDate(Context context, CalendarDate date) {
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		try {
			db.open();
			return db.getWeekday(date);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns null when no meeting time record exists for the date, which the message builder
	 * treats as an empty summary and skips.
	 */
	public static String findMeetingTimeSummary(Context context, CalendarDate date) {
		String summary = null;

		ScheduleDatabase db = new ScheduleDatabase(context, true);

		try {
			Cursor dateRecord = null;
			db.open();
			dateRecord = db.fetchMeetingTime(date, true);

			try {
				// Reads only when the cursor already sits on its first row; a cursor before its
				// first row also yields null.
				if ((dateRecord != null) && dateRecord.isFirst()) {
					int indexDayOfWeek = dateRecord.getColumnIndex("DayOfWeek");
					summary = LocalCongregationPreference.getMeetingTimeSummary(context, dateRecord, indexDayOfWeek);
				}
			} finally {
				if (dateRecord != null)
					dateRecord.close();
			}
		} finally {
			db.close();
		}
		return summary;
	}

	/**
	 * When marked is true, the week names and the talk numbers are wrapped in asterisks;
	 * performAction asks for that form only for action 2 and plain text for email, SMS and share.
	 */
	private static String buildInvitationMessage(Context context, InvitationState inviteState, boolean marked) {
		StringBuilder sb = new StringBuilder();

		// Predefined text #1
		sb.append(PredefinedTextsPreference.getPredefinedText01(context)).append(" ").append(InvitationState.getStudentName(inviteState)).append(context.getString(2131755623)).append("\n\n");

		// Predefined text #2
		sb.append(PredefinedTextsPreference.getPredefinedText02(context)).append(" ");

		// Selected week(s), if any
		int selected = InvitationState.getDates(inviteState).size();
		// No week line at all is written when the invitation has no dates; one date and several
		// dates use different predefined texts.
		if (selected != 0) {
			if (selected == 1) {
				// Predefined text #3
				sb.append(PredefinedTextsPreference.getPredefinedText03(context)).append(" ");
				if (marked)
					sb.append("*");
				sb.append(InvitationState.getDates(inviteState).get(0).getDisplayText(context));
				if (marked)
					sb.append("*");
				sb.append("\n");
				sb.append(context.getString(2131755748)).append(" ");
			} else {
				// Predefined text #4
				sb.append(PredefinedTextsPreference.getPredefinedText04(context)).append(" ");
				if (marked)
					sb.append("*");
				sb.append(joinDateNames(context, inviteState));
				if (marked)
					sb.append("*");
				sb.append("\n");
				sb.append(context.getString(2131755748)).append(" ");
			}

		}

		// Predefined text #5
		sb.append(PredefinedTextsPreference.getPredefinedText05(context));

		// Adds the talk lines only when listIds is not empty and the lookup finds talks.
		appendTalkTitles(context, inviteState, sb, marked);

		// Congregation, if any
		if (InvitationState.getIdCongregation(inviteState) != 0) {
			sb.append("\n");
			String congregationName = LocalCongregationPreference.getCongregationName(context);
			// The meeting time is taken for the first chosen week, or for today when no week was
			// chosen.
			CalendarDate meetingDate = InvitationState.getDates(inviteState).size() == 0 ? MeetingDates.today() : InvitationState.getDates(inviteState).get(0);
			if (!StringUtils.isEmpty(congregationName)) {
				sb.append("\n").append(PredefinedTextsPreference.getPredefinedText08(context)).append(" ").append(congregationName).append(context.getString(2131755644));
			}

			String meetingTimeSummary = findMeetingTimeSummary(context, meetingDate);
			if (!StringUtils.isEmpty(meetingTimeSummary)) {
				// Predefined text #9
				sb.append("\n").append(PredefinedTextsPreference.getPredefinedText09(context)).append(" ").append(meetingTimeSummary).append(context.getString(2131755644));
			}

			String congregationAddress = LocalCongregationPreference.getCongregationAddress(context);
			if (!StringUtils.isEmpty(congregationAddress)) {
				// Predefined text #10
				sb.append("\n").append(PredefinedTextsPreference.getPredefinedText10(context)).append("\n").append(congregationAddress).append(context.getString(2131755644));
			}
		}

		// Predefined text #12
		sb.append("\n").append(PredefinedTextsPreference.getPredefinedText12(context)).append("\n\n");

		// Predefined text #13
		sb.append(PredefinedTextsPreference.getPredefinedText13(context));

		// The closing signature line is added only when a responsible name is configured.
		String responsibleName = LocalCongregationPreference.getResponsibleName(context);
		if (!StringUtils.isEmpty(responsibleName)) {
			// Predefined text #14
			sb.append("\n").append(PredefinedTextsPreference.getPredefinedText14(context)).append(context.getString(2131755623)).append("\n").append(responsibleName);
		}

		return sb.toString();
	}

	/**
	 * Dispatches a choice from the week dialog by id: zero re-checks the row, a negative id
	 * deletes, a positive id without a tag sends, and a positive id with a date tag opens the
	 * detail.
	 */
	private void handleAction(int position, final ModeState selection) {
		final int id = selection.getId();
		// onItemClick unchecks the row before showing the dialog, so this choice puts the check
		// back.
		if (id == 0)
			listFragment.setItemChecked(position, true);
		else if (id < 0)
			CommonUtils.confirmDelete(this, (String) selection.getTag(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Delete entries carry the negated invitation id, so negating again gives the
					// row to delete; for example, entry -7 deletes invitation 7.
					if (removeInvitationById(-id))
						refreshList();
				}
			});
		else if ((id > 0) && (selection.getTag() == null)) {
			// The send entries made by buildChoiceList are created without setTag, which routes
			// them here.
			showInvitationDialog(this, selection.getId());
		} else {
			// The tag of a date entry is the week as a long from CalendarDate.toLong, rebuilt here
			// into a CalendarDate.
			invitationId = selection.getId();
			CalendarDate week = new CalendarDate((Long) selection.getTag());
			openInvitation(this, invitationId, week);
		}
	}

	/**
	 * An invitation with no talk ids needs no pick and returns true at once. Exactly one talk is
	 * copied into the intent as idTalk, Title and Number and returns true. Zero or several talks
	 * show a picker dialog and return false, and a pick from that dialog launches the detail. A
	 * null cursor or an exception also returns false.
	 */
	private static boolean selectTalk(final Activity activity, final InvitationState inviteState, final Intent intent) {
		if (StringUtils.isEmpty(InvitationState.getListIds(inviteState)))
			return true;

		ScheduleDatabase db = new ScheduleDatabase(activity, true);
		try {
			db.open();
			final Cursor listTalks = db.fetchTalks(InvitationState.getListIds(inviteState), null);
			if (listTalks == null)
				return false;

			// Checking moveToFirst before getCount means an empty cursor takes the dialog branch
			// too, which then shows an empty list.
			if (!listTalks.moveToFirst() || (listTalks.getCount() != 1))
				new AlertDialog.Builder(activity).setTitle(2131755775)
				.setIcon(CommonUtils.getTintedIcon(activity, 2131230943))
				.setAdapter(PublicTalkListFragment.createTalkAdapter(activity, listTalks), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog's items are cursor rows from the talk adapter, so the clicked
						// row is read directly for the same three extras as the single-talk
						// branch.
						Cursor cursor = (Cursor) ((AlertDialog) dialog).getListView().getItemAtPosition(which);
						int colId = cursor.getColumnIndexOrThrow("_id");
						intent.putExtra("idTalk", cursor.getLong(colId));
						int colTitle = cursor.getColumnIndexOrThrow("Title");
						intent.putExtra("Title", cursor.getString(colTitle));
						int colNumber = cursor.getColumnIndexOrThrow("Number");
						intent.putExtra("Number", cursor.getInt(colNumber));
						launchDetail(activity, inviteState, intent);
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// The adapter reads the cursor while the dialog is shown, so it is closed
						// only when the dialog goes away.
						listTalks.close();
					}
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
			else {
				int colId = listTalks.getColumnIndexOrThrow("_id");
				intent.putExtra("idTalk", listTalks.getLong(colId));
				int colTitle = listTalks.getColumnIndexOrThrow("Title");
				intent.putExtra("Title", listTalks.getString(colTitle));
				int colNumber = listTalks.getColumnIndexOrThrow("Number");
				intent.putExtra("Number", listTalks.getInt(colNumber));
				listTalks.close();
				return true;
			}
		} catch (Exception ex) {
			ErrorLogger.showError(ex, activity);
		} finally {
			db.close();
		}
		// Reached after the picker was shown or after an error; in both cases the caller must not
		// launch the detail.
		return false;
	}

	/**
	 * Handles the speaker list result: missing extras clear the speaker. The talk list then opens
	 * for a single pick when no speaker is set, or for several picks when one is. With a speaker,
	 * the congregation comes from GroupActivityHelper, and speaker id and name are passed on only
	 * when that congregation is non-zero.
	 */
	private void handleStudentResult(Intent data) {
		Bundle extras = data.getExtras();
		if (extras == null) {
			InvitationState.setIdStudent(state, 0);
			InvitationState.setStudentName(state, null);
		} else {
			InvitationState.setIdStudent(state, extras.getLong("_id"));
			InvitationState.setStudentName(state, extras.getString("FullName"));
		}

		Intent intent = new Intent(this, PublicTalkListActivity.class);
		intent.putExtra("SelectToAssign", true);
		if (InvitationState.getIdStudent(state) == 0) {
			intent.putExtra("ForSelection", true);
			intent.putExtra(ScheduleFragment.INVITATION_KEY, true);
			InvitationState.setIdCongregation(state, 0);
		} else {
			intent.putExtra("ForMultiSelection", true);
			InvitationState.setIdCongregation(state, GroupActivityHelper.getCongregationId(InvitationState.getIdStudent(state), this));

			if (InvitationState.getIdCongregation(state) != 0) {
				intent.putExtra("idStudent", InvitationState.getIdStudent(state));
				intent.putExtra("StudentName", InvitationState.getStudentName(state));
			}
		}
		startActivityForResult(intent, REQUEST_TALK_SELECTION);
	}

	/**
	 * Offers ways to send the invitation: a header, the speaker's contacts collected into the same
	 * list, and a general share entry with id 4. Any Exception is logged, and an Error is logged
	 * as critical.
	 */
	private static void showActionDialog(final Context context, final InvitationState inviteState) {
		try {
			final List<ModeState> actions = new ArrayList<ModeState>();

			// Header entry
			actions.add(new ModeState(context.getString(2131755693)));

			// Contacts of the student
			AssignmentDetailSave.collectRecipients(context, InvitationState.getIdStudent(inviteState), actions);

			// Share with any other app
			actions.add(new ModeState(4, context.getString(2131755264)));

			if (actions.size() == 1)
				performAction(context, inviteState, actions.get(0));
			else {
				final ScheduleMode dapter = new ScheduleMode(context, actions);
				new AlertDialog.Builder(context).setIcon(CommonUtils.getTintedIcon(context, 2131230938)).setTitle(2131755693).setAdapter(dapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						// The adapter was built from the same list, so the clicked position
						// indexes actions directly.
						performAction(context, inviteState, actions.get(position));
					}
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex, context);
		} catch (Error er) {
			ErrorLogger.logCriticalError(er, context);
		}
	}

	/**
	 * Action ids: 2 sends the marked text to the address in the tag, 1 emails and 3 texts the
	 * contact, 4 shares through any app. Any other id, such as a header's, does nothing.
	 */
	private static void performAction(Context context, InvitationState inviteState, final ModeState selection) {
		switch (selection.getId()) {
		case 2:
			CommonUtils.sendMessage(context, (String) selection.getTag(), buildInvitationMessage(context, inviteState, true));
			break;

		case 1:
			ErrorLogger.sendEmail(context, selection.getContact(), context.getString(2131755774), buildInvitationMessage(context, inviteState, false));
			break;

		case 3:
			ErrorLogger.sendSms(context, selection.getContact(), buildInvitationMessage(context, inviteState, false));
			break;

		case 4:
			ErrorLogger.shareText(context, context.getString(2131755774), buildInvitationMessage(context, inviteState, false));
			break;
		}
	}

	/**
	 * Stores the checked weeks before leaving, because the later steps read them from state and
	 * the list may change meanwhile.
	 */
	private void openSpeakerSelection() {
		// Remember the weeks checked in the list
		collectCheckedDates();
		Intent intent = new Intent(this, SpeakerListActivity.class);
		intent.putExtra("ForSelection", true);
		intent.putExtra("IdItem", 0);
		intent.putExtra(ScheduleFragment.INVITATION_KEY, true);
		startActivityForResult(intent, REQUEST_STUDENT_SELECTION);
	}

	/**
	 * Used when the talk was picked before any speaker: the talk id becomes the only listIds
	 * entry, and the speaker list opens again with that talk, whose result arrives as
	 * REQUEST_SPEAKER_SELECTION.
	 */
	private void handleSpeakerResult(Intent data) {
		Bundle extras = data.getExtras();

		if (extras == null)
			return;
		long idTalk = extras.getLong("_id");
		InvitationState.setListIds(state, String.valueOf(idTalk));
		Intent intent = new Intent(this, SpeakerListActivity.class);
		intent.putExtra("ForSelection", true);
		intent.putExtra("IdItem", 0);
		intent.putExtra(ScheduleFragment.INVITATION_KEY, true);
		intent.putExtra("idTalk", idTalk);
		intent.putExtra("Number", extras.getInt("Number"));
		intent.putExtra("Title", extras.getString("Title"));

		startActivityForResult(intent, REQUEST_SPEAKER_SELECTION);
	}

	/**
	 * Sends a stored invitation; nothing is shown when it has no date rows.
	 */
	public static void showInvitationDialog(Context context, long id) {
		InvitationState inviteState = new InvitationState();
		if (!loadState(context, id, inviteState))
			return;
		showActionDialog(context, inviteState);
	}

	/**
	 * The checked-items array can hold positions whose value is false, so only true entries are
	 * taken, and each key is a list position read back as a cursor row.
	 */
	private void collectCheckedDates() {
		InvitationState.setDates(state, new ArrayList<CalendarDate>());
		SparseBooleanArray _checkItems = listFragment.getCheckedItems();
		AdapterView<?> parent = listFragment.getAdapterView();
		for (int i = 0; i < _checkItems.size(); i++)
			if (_checkItems.valueAt(i)) {
				Cursor c = (Cursor) parent.getItemAtPosition(_checkItems.keyAt(i));
				InvitationState.getDates(state).add(new CalendarDate(c));
			}
	}

	/**
	 * Fills inviteState from the invitation's date rows and then from its talk rows. It returns
	 * false when no date row exists or an exception occurs. listIds is reset to "" first, so an
	 * invitation without talks leaves it empty.
	 */
	private static boolean loadState(Context context, long id, InvitationState inviteState) {
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		Cursor _invite = null;
		try {
			db.open();
			_invite = db.fetchInvitationDates(id);
			if ((_invite == null) || !_invite.moveToFirst())
				return false;

			InvitationState.setIdStudent(inviteState, _invite.getLong(_invite.getColumnIndexOrThrow("idStudent")));
			InvitationState.setStudentName(inviteState, _invite.getString(_invite.getColumnIndexOrThrow("StudentName")));
			InvitationState.setIdCongregation(inviteState, _invite.getLong(_invite.getColumnIndexOrThrow("idCongregation")));
			InvitationState.setListIds(inviteState, "");

			// Load dates
			if (InvitationState.getDates(inviteState) == null)
				InvitationState.setDates(inviteState, new ArrayList<CalendarDate>());
			else
				InvitationState.getDates(inviteState).clear();

			int colYear = _invite.getColumnIndex(ScheduleDatabase.COLUMN_YEAR);
			int colMonth = _invite.getColumnIndex(ScheduleDatabase.COLUMN_MONTH);
			int colDay = _invite.getColumnIndex(ScheduleDatabase.COLUMN_DAY);
			// Each row adds one date, with its weekday looked up in the same open database; empty
			// dates are skipped.
			do {
				CalendarDate invite = new CalendarDate(_invite.getInt(colYear), _invite.getInt(colMonth), _invite.getInt(colDay));
				if (!invite.isEmpty()) {
					invite.setWeekday(db.getWeekday(invite));
					InvitationState.getDates(inviteState).add(invite);
				}
			} while (_invite.moveToNext());
			_invite.close();
			_invite = null;

			// The same cursor variable is reused, so the finally block closes whichever cursor is
			// still open.
			_invite = db.fetchInvitationTalks(id);
			if ((_invite != null) && _invite.moveToFirst()) {
				// Talk ids are joined with a leading comma that is then dropped: ids 12 and 40
				// give ",12,40" and then "12,40".
				StringBuilder builder = new StringBuilder();
				int colId = _invite.getColumnIndex("idTalk");
				do
					builder.append(",").append(_invite.getLong(colId));
				while (_invite.moveToNext());
				if (builder.length() > 0)
					InvitationState.setListIds(inviteState, builder.toString().substring(1));
			}
			return true;
		} catch (Exception ex) {
			ErrorLogger.logError(ex, context);
		} finally {
			if (_invite != null)
				_invite.close();
			db.close();
		}

		return false;
	}

	/**
	 * Saves the invitation built in state; the insert returns -1 on failure, which becomes false,
	 * and an exception is shown to the user.
	 */
	private boolean saveAssignment() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);

		try {
			db.open();
			return (db.insertInvitation(db.resolveStudentId(InvitationState.getIdStudent(state)), InvitationState.getDates(state), InvitationState.getListIds(state)) != -1);
		} catch (Exception e) {
			ErrorLogger.showError(e, this);
		} finally {
			db.close();
		}
		return false;
	}

	/**
	 * Summarises weeks, speaker and talk numbers in an OK/cancel dialog; OK saves, clears the
	 * checked rows, refreshes the list and then opens the send dialog for the saved state.
	 */
	private void confirmInvitation() {
		StringBuilder sb = new StringBuilder();
		sb.append(getString(2131755721)).append("\n");

		int selected = InvitationState.getDates(state).size();
		if (selected != 0) {
			if (selected == 1)
				sb.append(" • ").append(StringUtils.format(this, 2131755185, InvitationState.getDates(state).get(0).getDisplayText(this))).append("\n");
			else
				sb.append(" • ").append(StringUtils.format(this, 2131755190, joinDateNames(this, state))).append("\n");
		}

		sb.append(" • ").append(StringUtils.format(this, 2131755569, InvitationState.getStudentName(state))).append("\n");

		if (!StringUtils.isEmpty(InvitationState.getListIds(state)))
			appendTalkNumbers(sb);

		new AlertDialog.Builder(this).setIcon(CommonUtils.getDialogIcon(this)).setTitle(2131755693).setMessage(sb.toString()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (saveAssignment()) {
					ErrorLogger.showToast(InvitationListActivity.this, 2131755720);
					if (listFragment != null)
						listFragment.selectNone();
					refreshList();
					// state is passed as it stands after the save, so the send text uses exactly
					// the values just stored.
					showActionDialog(InvitationListActivity.this, state);
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Counts the talks found for listIds and appends their numbers with one of two formats
	 * depending on the count; numbers 12 and 40 append "12, 40".
	 */
	private void appendTalkNumbers(StringBuilder sb) {
		StringBuilder numbers = new StringBuilder();

		ScheduleDatabase db = new ScheduleDatabase(this, true);
		Cursor _talks = null;
		int selected = 0;
		try {
			db.open();
			_talks = db.fetchTalks(InvitationState.getListIds(state), "");
			if ((_talks != null) && _talks.moveToFirst()) {
				int colNumber = _talks.getColumnIndex("Number");
				do {
					numbers.append(", ").append(_talks.getInt(colNumber));
					selected++;
				} while (_talks.moveToNext());
			}
		} catch (Exception ex) {
			ErrorLogger.showError(ex, this);
		} finally {
			if (_talks != null)
				_talks.close();
			db.close();
		}

		// No line is added when no talk was found, even if listIds was not empty.
		if (selected != 0) {
			if (selected == 1)
				sb.append(" • ").append(StringUtils.format(this, 2131755774, numbers.toString().substring(2)));
			else
				sb.append(" • ").append(StringUtils.format(this, 2131755775, numbers.toString().substring(2)));
		}
	}

	/**
	 * Each talk adds a line "\n • Title (12)", or "\n • Title ( *12*)" when marked; one talk and
	 * several talks use different lead-in texts.
	 */
	private static void appendTalkTitles(Context context, InvitationState inviteState, StringBuilder sb, boolean marked) {
		StringBuilder titles = new StringBuilder();
		int selected = 0;
		if (!StringUtils.isEmpty(InvitationState.getListIds(inviteState))) {
			ScheduleDatabase db = new ScheduleDatabase(context, true);
			Cursor _talks = null;
			try {
				db.open();
				_talks = db.fetchTalks(InvitationState.getListIds(inviteState), "");
				if ((_talks != null) && _talks.moveToFirst()) {
					int colNumber = _talks.getColumnIndex("Number");
					int colTitle = _talks.getColumnIndex("Title");
					do {
						titles.append("\n").append(" • ").append(_talks.getString(colTitle)).append(" ").append("(").append(marked ? " *" : "").append(_talks.getInt(colNumber)).append(marked ? "*" : "").append(")");
						selected++;
					} while (_talks.moveToNext());
				}
			} catch (Exception ex) {
				ErrorLogger.logError(ex, context);
			} finally {
				if (_talks != null)
					_talks.close();
				db.close();
			}
		}

		if (selected != 0) {
			if (selected == 1)
				sb.append("\n").append(PredefinedTextsPreference.getPredefinedText06(context)).append(titles);
			else
				sb.append("\n").append(PredefinedTextsPreference.getPredefinedText07(context)).append(titles);
		}
	}

	/**
	 * Turns invitation rows into dialog entries. A new _id starts a group of a header, a dated
	 * entry, a send entry with the positive id and no tag, and a delete entry with the negated id.
	 * Errors are logged and leave what was added so far.
	 */
	public static void buildChoiceList(Context context, List<ModeState> choices, Cursor calendarDates, boolean timeOnly, CalendarDate selectedDate) {
		try {
			if (calendarDates != null && calendarDates.moveToFirst()) {
				int colId = calendarDates.getColumnIndex("_id");
				int colStudentName = calendarDates.getColumnIndex("StudentName");
				long last = -1;

				do {
					CalendarDate reformat;
					// With no selected date, every entry uses the row's Week column and looks up
					// its weekday; otherwise all entries show the selected date.
					if (selectedDate.isEmpty()) {
						reformat = new CalendarDate(calendarDates, "Week");
						reformat.setWeekday(InvitationListActivity.lookupDate(context, reformat));
					} else
						reformat = selectedDate;

					// The long id is cast to int; both send and delete entries use the same cast,
					// so handleAction gets back matching values.
					ModeState _choice = new ModeState((int) calendarDates.getLong(colId), StringUtils.format(context, 2131755627, reformat.getDisplayText(context)));
					_choice.setTag(reformat.toLong());

					// Only the previous row's id is compared, so rows must arrive grouped by _id.
					// A repeated id inserts its date at size minus 3: group [H, d1, send, del]
					// plus d2 gives [H, d2, d1, send, del].
					if (last != calendarDates.getLong(colId)) {
						last = calendarDates.getLong(colId);

						String header, header2;
						if (timeOnly)
							header =
							StringUtils.format(context, 2131755720, StringUtils.join((new CalendarDate(calendarDates)).getDisplayText(context),
									calendarDates.getString(calendarDates.getColumnIndexOrThrow("Hour"))));
						else
							header =
							StringUtils.formatTitle(context, context.getString(2131755693), calendarDates.getString(colStudentName));

						// The header text differs by mode: date and Hour column when timeOnly is
						// set, otherwise a title with the speaker's name; it also becomes the
						// delete entry's tag.
						choices.add(new ModeState(header));
						choices.add(_choice);
						choices.add(new ModeState((int) calendarDates.getLong(colId), context.getString(2131755797)));
						header2 = context.getString(2131755255, "");
						ModeState delete = new ModeState((int) -calendarDates.getLong(colId), header2);
						delete.setTag(header);

						choices.add(delete);

					} else
						choices.add(choices.size() - 3, _choice);

				} while (calendarDates.moveToNext());
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex, context);
		}
	}

	/**
	 * Fetches the invitations stored for the week and appends their entries after the items the
	 * caller already added; the cursor and database are closed on every path.
	 */
	private void addChoices(List<ModeState> choices, CalendarDate date) {
		ScheduleDatabase db = new ScheduleDatabase(this, true);
		Cursor invitations = null;
		try {
			db.open();
			invitations = db.fetchInvitations(MeetingDates.toDatabaseValue(date));
			buildChoiceList(this, choices, invitations, false, date);
		} catch (Exception ex) {
			ErrorLogger.showError(ex, this);
		} finally {
			if (invitations != null)
				invitations.close();
			db.close();
		}
	}

	/**
	 * A row with a positive first column opens its assignment detail. Otherwise, when column 37
	 * holds a positive value and the row is checked, a dialog offers the zero-id entry and the
	 * week's stored invitations. Taps matching neither case do nothing here.
	 */
	@Override
	public void onItemClick(Cursor item, View view, final int position, boolean select) {
		if (item.getLong(0) > 0) {
			Bundle params = CommonUtils.toBundle(item);
			listFragment.setItemChecked(position, false);
			GroupActivityHelper.startAssignmentDetail(this, params, REQUEST_ASSIGNMENT);
		} else
			if ((item.getInt(37) > 0) && listFragment.isItemChecked(position)) {
				final List<ModeState> choices = new ArrayList<ModeState>();

				CalendarDate date = new CalendarDate(item);
				choices.add(new ModeState(date.getDisplayText(this)));
				// Id 0 is the entry handleAction uses to re-check the row.
				choices.add(new ModeState(0, getString(2131755795)));
				addChoices(choices, date);

				final ScheduleMode adapter = new ScheduleMode(this, choices);

				// The row is unchecked while the dialog is open; only the zero-id choice checks it
				// again.
				listFragment.setItemChecked(position, false);
				new AlertDialog.Builder(this).setTitle(2131755774).setIcon(CommonUtils.getTintedIcon(this, 2131230938)).setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleAction(position, choices.get(which));
					}
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
			}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Only RESULT_OK is handled; a cancelled step leaves state as it was, and the next creation
	 * overwrites it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_STUDENT_SELECTION:
				handleStudentResult(data);
				break;
			case REQUEST_SPEAKER_SELECTION:
				// The speaker chosen for an already picked talk completes the invitation: id, name
				// and congregation come from this result.
				Bundle extras = data.getExtras();
				if (extras != null) {
					InvitationState.setIdStudent(state, extras.getLong("_id"));
					InvitationState.setStudentName(state, extras.getString("FullName"));
					InvitationState.setIdCongregation(state, extras.getLong("idCongregation"));
					confirmInvitation();
				}
				break;
			case REQUEST_TALK_SELECTION:
				// Which talk screen was opened depends on whether a speaker was set, so the same
				// request code is split by idStudent.
				if (InvitationState.getIdStudent(state) == 0)
					handleSpeakerResult(data);
				else {
					Bundle d = data.getExtras();
					if (d != null)
						InvitationState.setListIds(state, d.getString("ListIds"));
					else
						InvitationState.setListIds(state, "");
					confirmInvitation();
				}
				break;
			// The invitation opened from the week dialog was used, so it is deleted and the list
			// refreshed.
			case REQUEST_PREVIEW:
				if (removeInvitationById(invitationId))
					refreshList();
				break;
			case REQUEST_ASSIGNMENT:
				refreshList();
				break;
			}

		}
	}

	/**
	 * Reuses a fragment restored after recreation instead of adding a second one, and in both
	 * cases switches it to invitation mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.setupActivity(this, 2131492907, 2131755694, false);

		listFragment = (ScheduleFragment) getSupportFragmentManager().findFragmentById(R.id.details_frame);
		if (listFragment == null) {
			listFragment = new ScheduleFragment();
			listFragment.enableInvitationMode();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.details_frame, listFragment);
			ft.commit();
		} else
			listFragment.enableInvitationMode();

		getSupportActionBar().setTitle(2131755775);

		FloatingActionButton addAssignment = findViewById(R.id.add_assignment);
		addAssignment.setIcon(2131230839);
		addAssignment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSpeakerSelection();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(2131558401, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancel finishes with RESULT_CANCELED; select all and select none change the checked weeks
	 * that openSpeakerSelection later reads.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();

			return true;
		case R.id.selectall:
			listFragment.selectAll();

			return true;
		case R.id.select_none:
			listFragment.selectNone();

			return true;
		case android.R.id.home:
			finish();
		}
		return false;
	}

	/**
	 * Every context item is reported as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Restores the values written by onSaveInstanceState under the same keys; dates are read back
	 * from the keys "0" up to the saved count minus one.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		invitationId = bundle.getLong("idInvitation");
		InvitationState.setIdStudent(state, bundle.getLong("idStudent"));
		InvitationState.setStudentName(state, bundle.getString("StudentName"));
		InvitationState.setIdCongregation(state, bundle.getLong("idCongregation"));
		InvitationState.setListIds(state, bundle.getString("ListIds"));

		// Dates are replaced only when some were saved; with a count of 0 an existing list is
		// kept.
		int dates = bundle.getInt("datesIndex", 0);
		if ((dates > 0) || (InvitationState.getDates(state) == null)) {
			state.dates = new ArrayList<CalendarDate>();
			for (int i = 0; i < dates; i++)
				state.dates.add(new CalendarDate(bundle, String.valueOf(i)));
		}
	}

	/**
	 * Each week saves itself under its index as key, and the count goes under "datesIndex"; a null
	 * list writes no count, so a restore reads 0.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("idInvitation", invitationId);
		outState.putLong("idStudent", InvitationState.getIdStudent(state));
		outState.putString("StudentName", InvitationState.getStudentName(state));
		outState.putLong("idCongregation", InvitationState.getIdCongregation(state));
		outState.putString("ListIds", InvitationState.getListIds(state));

		if (InvitationState.getDates(state) != null) {
			int d = 0;
			for (CalendarDate week : InvitationState.getDates(state))
				week.saveState(outState, String.valueOf(d++));
			outState.putInt("datesIndex", d);
		}
	}

	/**
	 * Empty handler for the list header tap.
	 */
	public void HeaderClickHandler(View v) {
		// Do nothing on header click
	}

	/**
	 * Plain holder for one invitation; all access goes through static accessors that take the
	 * instance, and each send or open builds its own instance apart from the activity's field.
	 */
	private static class InvitationState {
		private long idStudent;
		private String studentName;

		private long idCongregation;

		/**
		 * Chosen weeks; null until set, so readers that may run first check for null.
		 */
		private List<CalendarDate> dates;

		/**
		 * Comma-separated talk ids such as "12,40"; empty or null means no talk was chosen.
		 */
		private String listIds;

		static List<CalendarDate> getDates(InvitationState inviteState) {
			return inviteState.dates;
		}

		static long getIdCongregation(InvitationState inviteState) {
			return inviteState.idCongregation;
		}

		static long getIdStudent(InvitationState inviteState) {
			return inviteState.idStudent;
		}

		static String getListIds(InvitationState inviteState) {
			return inviteState.listIds;
		}

		static String getStudentName(InvitationState inviteState) {
			return inviteState.studentName;
		}

		static void setDates(InvitationState inviteState, List<CalendarDate> _dates) {
			inviteState.dates = _dates;
		}

		static void setIdCongregation(InvitationState inviteState, long _idCongregation) {
			inviteState.idCongregation = _idCongregation;
		}

		static void setIdStudent(InvitationState inviteState, long _idStudent) {
			inviteState.idStudent = _idStudent;
		}

		static void setListIds(InvitationState inviteState, String _listIds) {
			inviteState.listIds = _listIds;
		}

		static void setStudentName(InvitationState inviteState, String studentName) {
			inviteState.studentName = studentName;
		}
	}
}
