/*
 * Shows one week's schedule page inside a ScheduleActivity. The page has a header with the week's
 * date and type, checkboxes for the living parts, a class-count field and a list of assignment
 * rows. The fragment keeps an index into the activity's weeks and a calendar shifted by that
 * index. setIndexAndCalendar supplies both, and updateWeekView, setCalendar and reloadAssignments
 * re-read the week from the activity. Tapping add or a row opens a dialog that edits an
 * AssignmentData in place; on OK it either adds the assignment to the activity and the list or
 * refreshes the row. Checkbox and count edits are pushed back to the activity, but checkbox writes
 * wait until resumed is set.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.meetingschedule.ScheduleActivity.WeekData;
import base.DetailFragment.BaseFragment;
import utils.StringUtils;

public class WeekDayFragment extends BaseFragment {
	private ScheduleActivity activity;
	/**
	 * Week date already moved forward by index weeks through shiftCalendarToDay; null until
	 * setCalendar runs or state is restored.
	 */
	private MeetingDates.CalendarDate calendar;

	private CheckBox checkBoxOne, checkBoxTwo, checkBoxThree;
	private EditText countInput;
	private TextView countHint;
	private Button addButton;
	private LinearLayout assignmentContainer;
	/**
	 * Position of this week in the activity's week list; every getWeek, setLivings, setClasses,
	 * addAssignment and removeAssignment call passes it.
	 */
	private int index;
	/**
	 * Last enabled state applied to the inputs. It starts true to match the enabled layout, so
	 * updateWeekView only calls setInputsEnabled when a week reports a different value.
	 */
	private boolean hasAssignments = true;
	private TextView weekLabel = null;
	/**
	 * Gates setLivings in the checkbox listeners. It is set in onActivityCreated and onResume and
	 * cleared in onSaveInstanceState, so the setChecked calls made by bindStudyPoints while the
	 * view is built do not write back to the activity.
	 */
	private boolean resumed = false;
	/**
	 * Created once in onCreate and attached to every row so a tap reopens the dialog for that
	 * row's assignment.
	 */
	private View.OnClickListener itemClickListener;
	private TextView summaryLabel;

	/**
	 * The dialog inputs are fields so the listeners and the OK handler share them; each
	 * showAssignmentDialog call overwrites them with the new dialog's views.
	 */
	private EditText otherTextInput;
	private EditText minutesInput;
	private EditText pointTextInput;
	private EditText pointInput;
	private EditText numberInput;
	private CheckBox videoCheckBox;
	private View optionsRow;
	private RadioButton radioFull10;
	private RadioButton radioFull20;
	private RadioButton radioFull30;
	private RadioButton radioType60;
	private RadioButton radioType65;
	private RadioButton radioType66;
	private RadioButton radioType70;
	private RadioButton radioType5;
	private RadioButton radioNone;


	/**
	 * Does nothing until the view exists and a calendar is set. weekType 0 hides the summary
	 * label, and weekType 1 hides the class count and its hint.
	 */
	private void updateWeekView(final WeekData week) {
		if (weekLabel == null || calendar == null || week == null) {
			return;
		}
		weekLabel.setText(calendar.getDisplayText(this.getContext()));
		boolean newHasAssignments = week.hasAssignments;

		if (week.weekType == 0) {
			summaryLabel.setText("");
			summaryLabel.setVisibility(View.GONE);
		} else {
			summaryLabel.setText(WeekListFragment.getWeekTypeName(activity, week.weekType));
			summaryLabel.setVisibility(View.VISIBLE);
		}
		// Toggles only when the flag changes, so repeated calls for the same week leave the add
		// button and rows as they are.
		if (this.hasAssignments != newHasAssignments) {
			this.hasAssignments = newHasAssignments;
			setInputsEnabled(hasAssignments);
		}
		if (week.weekType == 1) {
			countInput.setVisibility(View.GONE);
			countHint.setVisibility(View.GONE);
		} else {
			countInput.setVisibility(View.VISIBLE);
			countHint.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * A null view means a new assignment: fields start blank except the number, there is no delete
	 * button, and OK appends a row. Otherwise the dialog is prefilled from the assignment and OK
	 * refreshes the given row. The assignment is changed only after validation passes.
	 */
	private void showAssignmentDialog(final AssignmentView view, final AssignmentData assignment) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.meeting_details, null);
		StringUtils.initInputs(activity, customView, 2131296974, 2131296964, 2131296912);

		minutesInput = customView.findViewById(R.id.editMin);
		pointInput = customView.findViewById(R.id.editStudyPoint);
		pointTextInput = customView.findViewById(R.id.editStudyText);
		numberInput = customView.findViewById(R.id.editNumPart);
		optionsRow = customView.findViewById(R.id.OptionsRow);
		radioFull10 = customView.findViewById(R.id.RadioFull10);
		radioFull20 = customView.findViewById(R.id.RadioFull20);
		radioFull30 = customView.findViewById(R.id.RadioFull30);
		radioType60 = customView.findViewById(R.id.RadioType60);
		radioType65 = customView.findViewById(R.id.RadioType65);
		radioType66 = customView.findViewById(R.id.RadioType66);
		radioType70 = customView.findViewById(R.id.RadioType70);
		radioType5 = customView.findViewById(R.id.RadioType5);
		radioNone = customView.findViewById(R.id.RadioNone);
		otherTextInput = customView.findViewById(R.id.editOther);
		videoCheckBox = customView.findViewById(R.id.checkVideo);

		TextView weekLabel = customView.findViewById(R.id.weekLabel);
		weekLabel.setText(calendar.getDisplayText(activity));
		// Calendars after the AssignmentDetailSave cutoff take the study point as free text;
		// earlier ones take an integer.
		if (usesNumbering()) {
			pointInput.setVisibility(View.GONE);
			pointTextInput.setVisibility(View.VISIBLE);
		} else {
			pointInput.setVisibility(View.VISIBLE);
			pointTextInput.setVisibility(View.GONE);
		}

		// None and the typed options are kept exclusive here. Checking None unchecks every typed
		// option and shows the free-text input. Checking any typed option unchecks None and hides
		// that input.
		radioNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					radioFull10.setChecked(false);
					radioFull20.setChecked(false);
					radioFull30.setChecked(false);
					radioType60.setChecked(false);
					radioType65.setChecked(false);
					radioType66.setChecked(false);
					radioType70.setChecked(false);
					radioType5.setChecked(false);
					otherTextInput.setVisibility(View.VISIBLE);
					updateOptionsVisibility();
				}
			}
		});

		CompoundButton.OnCheckedChangeListener changer = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					radioNone.setChecked(false);
					otherTextInput.setVisibility(View.GONE);
					updateOptionsVisibility();
				}
			}
		};
		radioFull10.setOnCheckedChangeListener(changer);
		radioFull20.setOnCheckedChangeListener(changer);
		radioFull30.setOnCheckedChangeListener(changer);
		radioType60.setOnCheckedChangeListener(changer);
		radioType65.setOnCheckedChangeListener(changer);
		radioType66.setOnCheckedChangeListener(changer);
		radioType70.setOnCheckedChangeListener(changer);
		radioType5.setOnCheckedChangeListener(changer);

		// A video assignment needs no study point or number, so those inputs are disabled while
		// the box is checked.
		videoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pointInput.setEnabled(!isChecked);
				pointTextInput.setEnabled(!isChecked);
				numberInput.setEnabled(!isChecked);
			}
		});

		// Prefill runs only for an existing row. Types 40 and 50 have no radio of their own and
		// show as 30, so saving one writes back 30.
		if (view != null) {
			switch (assignment.type) {
				case 0:
					radioNone.setChecked(true);
					break;
				case 5:
					radioType5.setChecked(true);
					break;
				case 10:
					radioFull10.setChecked(true);
					break;
				case 20:
					radioFull20.setChecked(true);
					break;
				case 30:
				case 40:
				case 50:
					radioFull30.setChecked(true);
					break;
				case 60:
					radioType60.setChecked(true);
					break;
				case 65:
					radioType65.setChecked(true);
					break;
				case 66:
					radioType66.setChecked(true);
					break;
				case 70:
					radioType70.setChecked(true);
					break;
			}
			otherTextInput.setText(assignment.otherText);

			videoCheckBox.setChecked(assignment.video);

			// A zero minute count is shown as an empty field rather than "0".
			if (assignment.minutes == 0) {
				minutesInput.setText("");
			} else {
				minutesInput.setText(String.valueOf(assignment.minutes));
			}

			// clear both inputs then set with the one set value
			pointInput.setText("");
			pointTextInput.setText("");
			// If both are stored, the text form wins and the integer field stays empty.
			if (!StringUtils.isEmpty(assignment.studyPointText)) {
				pointTextInput.setText(assignment.studyPointText);
			} else if (assignment.studyPoint != 0) {
				pointInput.setText(String.valueOf(assignment.studyPoint));
			}
		}

		// Runs for new assignments too, where the add button may already have put the last row's
		// number plus one.
		if (assignment.number == 0) {
			numberInput.setText("");
		} else {
			numberInput.setText(String.valueOf(assignment.number));
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setView(customView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Left empty because the real handler is attached to the button after show(); a
				// dialog's own button listener would always close the dialog, even when validation
				// fails.
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(false);
		if (view != null) {
			// Removes the assignment from the activity by week index, then drops its row; the
			// dialog then closes as usual.
			builder.setNeutralButton(activity.getString(R.string.DeletePrompt, ""), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// delete this listing
					activity.removeAssignment(assignment, index);
					assignmentContainer.removeView(view);
				}
			});
		}

		final AlertDialog dialog = builder.create();
		dialog.show();

		// getButton only returns the button once the dialog is shown, which is why this follows
		// show().
		Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean passedCheck = true;
				// With no option chosen, the error is shown on the first radio and the check
				// fails.
				if (!radioFull10.isChecked() && !radioFull20.isChecked() && !radioFull30.isChecked() &&
					!radioType60.isChecked() && !radioType65.isChecked() && !radioType66.isChecked() &&
					!radioType70.isChecked() && !radioType5.isChecked() && !radioNone.isChecked()) {
					radioFull10.setError(activity.getString(R.string.error));
					passedCheck = false;
				}
				// With numbering, an empty number on a type 10 assignment defaults to 3 before the
				// required check. Without numbering, a study point is required unless the
				// assignment is a video.
				if (usesNumbering()) {
					if (StringUtils.isEmptyInput(numberInput) && radioFull10.isChecked()) {
						numberInput.setText("3");
					}
					if (!CommonUtils.validateRequired(numberInput, activity, passedCheck)) {
						passedCheck = false;
					}
				} else {
					if (!videoCheckBox.isChecked() && !CommonUtils.validateRequired(pointInput, activity, passedCheck)) {
						passedCheck = false;
					}
				}

				if (passedCheck) {
					// Maps the checked radio back to its code. Only the final None branch stores
					// otherText; other types keep whatever otherText they had.
					if (radioFull10.isChecked()) {
						assignment.type = 10;
					} else if (radioFull20.isChecked()) {
						assignment.type = 20;
					} else if (radioFull30.isChecked()) {
						assignment.type = 30;
					} else if (radioType60.isChecked()) {
						assignment.type = 60;
					} else if (radioType65.isChecked()) {
						assignment.type = 65;
					} else if (radioType66.isChecked()) {
						assignment.type = 66;
					} else if (radioType70.isChecked()) {
						assignment.type = 70;
					} else if (radioType5.isChecked()) {
						assignment.type = 5;
					} else {
						assignment.type = 0;
						assignment.otherText = otherTextInput.getText().toString();
					}

					assignment.video = videoCheckBox.isChecked();
					assignment.minutes = CommonUtils.getIntValue(minutesInput);
					assignment.number = CommonUtils.getIntValue(numberInput);
					// Only the study-point form that matches the calendar is written; the other
					// form keeps its old value.
					if (usesNumbering()) {
						assignment.studyPointText = pointTextInput.getText().toString();
					} else {
						assignment.studyPoint = CommonUtils.getIntValue(pointInput);
					}

					// A new assignment is registered with the activity at this week's index and
					// gets a row appended. An existing one only has its row refreshed.
					if (view == null) {
						// add to activity
						activity.addAssignment(assignment, index);
						addAssignmentRow(assignment);
					} else {
						view.updateCalendar(calendar);
					}
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Each row is bound to its assignment and the current calendar, and gets the shared click
	 * listener.
	 */
	private void addAssignmentRow(AssignmentData assignment) {
		if (assignment == null) {
			return;
		}
		AssignmentView assignmentRow = new AssignmentView(activity);
		assignmentRow.bind(assignment, this.calendar);
		assignmentContainer.addView(assignmentRow);
		assignmentRow.setOnClickListener(itemClickListener);
	}

	/**
	 * Mutable record of one assignment. Its slot and the week index together form the Bundle key
	 * suffix, so each assignment in each week saves under distinct keys.
	 */
	public static class AssignmentData {
		private int slot; // part of the saved-state keys
		int type;
		String otherText;
		boolean video;
		int minutes;
		int studyPoint;
		String studyPointText;
		int number;

		/**
		 * For example, index 2 and slot 1 give "_2_1", so the type is stored under
		 * "Assignment_2_1".
		 */
		private String buildKeySuffix(int index, int slot) {
			return "_".concat(String.valueOf(index)).concat("_").concat(String.valueOf(slot));
		}

		public AssignmentData(int slot) {
			this.slot = slot;
		}

		public void saveTo(Bundle outState, int index) {

			String keyEnd = buildKeySuffix(index, slot);

			outState.putInt("Assignment".concat(keyEnd), this.type);
			outState.putString("OtherTxt".concat(keyEnd), this.otherText);
			outState.putInt("Minutes".concat(keyEnd), this.minutes);
			outState.putInt("StudyPoint".concat(keyEnd), this.studyPoint);
			outState.putString("StudyPointTxt".concat(keyEnd), this.studyPointText);
			outState.putInt("Number".concat(keyEnd), this.number);
			outState.putBoolean("Video".concat(keyEnd), this.video);
		}

		/**
		 * Reads the keys written by saveTo for the same index and slot. Missing keys give Bundle
		 * defaults: 0, null or false.
		 */
		protected AssignmentData(Bundle savedInstance, int index, int slot) {
			this.slot = slot;

			String keyEnd = buildKeySuffix(index, slot);

			this.type = savedInstance.getInt("Assignment".concat(keyEnd));
			this.otherText = savedInstance.getString("OtherTxt".concat(keyEnd));
			this.minutes = savedInstance.getInt("Minutes".concat(keyEnd));
			this.studyPoint = savedInstance.getInt("StudyPoint".concat(keyEnd));
			this.studyPointText = savedInstance.getString("StudyPointTxt".concat(keyEnd));
			this.number = savedInstance.getInt("Number".concat(keyEnd));
			this.video = savedInstance.getBoolean("Video".concat(keyEnd));
		}

		/**
		 * Builds an assignment from coded text. A points value of "V" marks a video. Otherwise a
		 * school week keeps points as text and other weeks parse it with toInt. Minutes are always
		 * parsed from minsValue.
		 */
		public AssignmentData(int slot, String code, String minsValue, String points, boolean isSchoolWeek) {
			this.slot = slot;
			if (StringUtils.areEqual(points, "V")) {
				video = true;
			} else if (isSchoolWeek) {
				this.studyPointText = points;
			} else {
				this.studyPoint = CommonUtils.toInt(points);
			}

			// The letter code is first mapped to a small ordinal, then the ordinal to a type. An
			// unknown code gives -1, which leaves type at 0.
			int assignCode;

			switch (code) {
				case "C":
					assignCode = 0;
					break;
				case "D":
					assignCode = 1;
					break;
				case "E":
					assignCode = 2;
					break;
				case "F":
					assignCode = 3;
					break;
				case "I":
					assignCode = 4;
					break;
				case "L":
					assignCode = 5;
					break;
				case "R":
					assignCode = 6;
					break;
				case "DP":
					assignCode = 7;
					break;
				case "E1":
					assignCode = 8;
					break;
				case "E2":
					assignCode = 9;
					break;
				default:
					assignCode = -1;
					break;
			}

			switch (assignCode) {
				case 0: // C
				case 6: // R
					type = 30;
					break;
				case 1: // D
					// Example: code "D" with points "V" first sets video true, then lands here as
					// type 5 with video cleared. Code "D" with any other points becomes type 70.
					if (StringUtils.areEqual(points, "V")) {
						type = 5;
						video = false;
					} else {
						type = 70;
					}
					break;
				case 2: // E
				case 3: // F
					type = 60;
					break;
				case 4: // I
					type = 20;
					break;
				case 5: // L
					type = 10;
					break;
				case 7: // DP
					type = 5;
					break;
				case 8: // E1
					type = 65;
					break;
				case 9: // E2
					type = 66;
					break;
				default:
					break;
			}
			this.minutes = CommonUtils.toInt(minsValue);
		}
	}

	private boolean usesNumbering() {
		return AssignmentDetailSave.isAfter2024(this.calendar);
	}

	/**
	 * The options row is hidden for type 60. On calendars without numbering it is also hidden
	 * unless 20 or 30 is checked. For example, 10 checked on an older calendar hides it, while on
	 * a newer one it stays visible.
	 */
	private void updateOptionsVisibility() {
		int visibility = View.VISIBLE;
		boolean usesNumbering = AssignmentDetailSave.isAfter2024(this.calendar);
		if (radioType60.isChecked() ||
			(!usesNumbering && !radioFull20.isChecked() && !radioFull30.isChecked())) {
			visibility = View.GONE;
		}
		optionsRow.setVisibility(visibility);
	}

	/**
	 * Removes only AssignmentView children, walking backwards so each removal does not shift the
	 * children still to visit. It then rebuilds the rows and rebinds the checkboxes from the
	 * activity's current week.
	 */
	public void reloadAssignments() {

		if (activity == null || assignmentContainer == null) {
			return;
		}

		WeekData week = activity.getWeek(index);
		for (int i = assignmentContainer.getChildCount() - 1; i >= 0; i--) {
			View view = assignmentContainer.getChildAt(i);
			if (view instanceof AssignmentView) {
				assignmentContainer.removeView(view);
			}
		}

		addAssignmentRows(week);
	}

	private Drawable getDrawableCompat(int resId) {
		// Context.getDrawable is only available from API 21, so older devices go through
		// Resources.
		if (Build.VERSION.SDK_INT < 21) {
			return activity.getResources().getDrawable(resId);
		} else {
			return activity.getDrawable(resId);
		}
	}

	/**
	 * Greys out or restores the add button and the count input, and shows or hides every child of
	 * the container, not only assignment rows.
	 */
	private void setInputsEnabled(boolean isEnabled) {
		Button clearTime1Button = this.addButton;
		if (isEnabled) {
			clearTime1Button.setEnabled(true);
			clearTime1Button.setTextColor(CommonUtils.getColor(activity, R.color.colorPrimary));
			clearTime1Button.setCompoundDrawablesWithIntrinsicBounds(getDrawableCompat(R.drawable.ic_add_schedule), null, null, null);

			countInput.setEnabled(true);
			countInput.setTextColor(CommonUtils.getColor(activity, R.color.black));
		} else {
			clearTime1Button.setEnabled(false);
			clearTime1Button.setTextColor(CommonUtils.getColor(activity, R.color.disabled_text));
			clearTime1Button.setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getTintedDrawable(activity, R.drawable.ic_add_schedule, R.color.disabled_text), null, null, null);

			countInput.setEnabled(false);
			countInput.setTextColor(CommonUtils.getColor(activity, R.color.disabled_text));
		}

		int visible = isEnabled ? View.VISIBLE : View.GONE;
		for (int i = 0; i < assignmentContainer.getChildCount(); i++) {
			View view = assignmentContainer.getChildAt(i);
			view.setVisibility(visible);
		}
	}

	/**
	 * Returns the number of the last row, or 2 when there is no container, no child, or the last
	 * child is not a row. The add button adds one, so the first new numbered assignment gets 3.
	 */
	private int lastAssignmentNumber() {
		if (assignmentContainer == null) {
			return 2;
		}
		int childCount = assignmentContainer.getChildCount();
		if (childCount > 0) {
			View lastView = assignmentContainer.getChildAt(childCount - 1);
			if (lastView instanceof AssignmentView) {
				return ((AssignmentView) lastView).getAssignment().number;
			}
		}
		return 2;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ScheduleActivity; any other activity makes this cast throw.
		this.activity = (ScheduleActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AssignmentView view = (AssignmentView) v.getParent();
				showAssignmentDialog(view, view.getAssignment());
			}
		};

		// Uses the same keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			calendar = new MeetingDates.CalendarDate(savedInstanceState);
			index = savedInstanceState.getInt("Index");
			hasAssignments = savedInstanceState.getBoolean("weekHasAssignments");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.schedule_week_day, container, false);

		this.checkBoxOne = view.findViewById(R.id.check1);
		this.checkBoxTwo = view.findViewById(R.id.check2);
		this.checkBoxThree = view.findViewById(R.id.check3);


		weekLabel = view.findViewById(R.id.day2Label);
		summaryLabel = view.findViewById(R.id.summaryLabel);

		assignmentContainer = view.findViewById(R.id.assignmentContainer);
		countInput = view.findViewById(R.id.editCount);
		countHint = view.findViewById(R.id.countHint);
		StringUtils.styleLabel(activity, this.countHint);
		addButton = view.findViewById(R.id.buttonAdd);

		// Needs the activity attached and index already set. A null week adds no rows.
		WeekData thisWeek = this.activity.getWeek(index);
		addAssignmentRows(thisWeek);
		// Rows were just added above, so a restored false flag hides them again.
		if (!hasAssignments) {
			// if the the ui view was made after we got the data
			// and the data showed no assignments then hide the assignment list
			setInputsEnabled(false);
		}
		updateWeekView(thisWeek);
		// Only 1 or 2 is shown. Any other value, including a missing week, leaves the field blank.
		final int classValue = thisWeek != null ? thisWeek.classes : 0;
		if (classValue == 1 || classValue == 2) {
			this.countInput.setText(String.valueOf(classValue));
		} else {
			this.countInput.setText("");
		}
		// The listener below is not attached yet, so the third box's visibility is set here from
		// the bound state.
		if (this.checkBoxTwo.isChecked()) {
			this.checkBoxThree.setVisibility(View.VISIBLE);
		}



		this.checkBoxTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The count is one, plus one for the second box, plus one for the third only while
				// the second is checked. Unchecking the second gives 1 and hides the third box
				// even if it stays checked.
				int value = 1;
				if (isChecked) {
					value++;
					if (checkBoxThree.isChecked()) {
						value++;
					}
				}
				if (resumed) {
					activity.setLivings(index, value);
				}
				int visibility = isChecked ? View.VISIBLE : View.GONE;
				checkBoxThree.setVisibility(visibility);
			}
		});
		this.checkBoxThree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked third box gives 3 regardless of the second box.
				int value = isChecked ? 3 : checkBoxTwo.isChecked() ? 2 : 1;
				if (resumed) {
					activity.setLivings(index, value);
				}
			}
		});

		// Added after the initial setText, so only user edits reach setClasses. Each edit sends
		// the raw text, and this write does not depend on resumed.
		this.countInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				activity.setClasses(index, s.toString());
			}
		});

		this.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new slot is the current child count. With numbering, the new number follows
				// the last row's number.
				AssignmentData newGuy = new AssignmentData(assignmentContainer.getChildCount());
				if (usesNumbering()) {
					newGuy.number = lastAssignmentNumber() + 1;
				}
				showAssignmentDialog(null, newGuy);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On a fresh start this binds the checkboxes again before resumed is set, so their
		// setChecked calls do not reach setLivings.
		if (savedInstanceState == null) {
			if (activity != null) {
				WeekData thisWeek = this.activity.getWeek(index);
				bindStudyPoints(thisWeek);
			}
		}
		resumed = true;
	}

	public void bindStudyPoints(WeekData thisWeek) {
		// A null checkBoxTwo means the view is not built yet, so there is nothing to bind.
		if (thisWeek == null || this.checkBoxTwo == null){
			return;
		}

		// For example, livings 2 checks the second box and leaves the third unchecked.
		this.checkBoxTwo.setChecked(thisWeek.livings >= 2);
		this.checkBoxThree.setChecked(thisWeek.livings >= 3);

		this.checkBoxOne.setText(buildStudyPointLabel(thisWeek.living1Title, thisWeek.living1Time, R.string.Study1));
		this.checkBoxTwo.setText(buildStudyPointLabel(thisWeek.living2Title, thisWeek.living2Time, R.string.Study2));
		this.checkBoxThree.setText(buildStudyPointLabel(thisWeek.living3Title, thisWeek.living3Time, R.string.Study3));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clears resumed so checkbox changes until the next onResume are not sent to the activity.
		resumed = false;

		// calendar must already be set here.
		this.calendar.saveState(outState);
		outState.putInt("Index", index);
		outState.putBoolean("weekHasAssignments", this.hasAssignments);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	/**
	 * Appends a row for each of the week's assignments, then binds the study-point checkboxes.
	 */
	private void addAssignmentRows(WeekData week) {
		if (week == null) {
			return;
		}
		for (AssignmentData assignment : week.assignments) {
			addAssignmentRow(assignment);
		}
		bindStudyPoints(week);
	}

	/**
	 * Works on a copy so the caller's calendar is not moved. dayIndex 1 keeps the date; dayIndex 3
	 * adds 14 days.
	 */
	public static MeetingDates.CalendarDate shiftCalendarToDay(MeetingDates.CalendarDate calendar, int dayIndex) {
		// copy so the offset does not change the passed calendar
		MeetingDates.CalendarDate clone = calendar.copy();
		clone.addDays((dayIndex - 1) * 7);
		return clone;
	}

	public void setCalendar(MeetingDates.CalendarDate updateCalendar) {
		// The stored calendar is replaced only when the shifted date differs. The header and every
		// row's calendar are refreshed only while an activity is attached.
		MeetingDates.CalendarDate newCalendar = WeekDayFragment.shiftCalendarToDay(updateCalendar, index);

		if (this.calendar == null || !this.calendar.isSameDate(newCalendar)) {
			this.calendar = newCalendar;

			if (activity != null) {
				updateWeekView(activity.getWeek(index));
				if (assignmentContainer != null) {
					for (int i = 0; i < assignmentContainer.getChildCount(); i++) {
						View child = assignmentContainer.getChildAt(i);
						if (child instanceof AssignmentView) {
							AssignmentView assignmentView = (AssignmentView) child;
							assignmentView.updateCalendar(this.calendar);
						}
					}
				}
			}
		}
	}

	public void setIndexAndCalendar(MeetingDates.CalendarDate calendarDate, int index) {
		// Must be assigned before setCalendar, because the shift uses index.
		this.index = index;
		setCalendar(calendarDate);
	}

	/**
	 * Uses the title, or the default string when the title is empty, and appends the minutes in a
	 * colored span when positive. The result is parsed as HTML so that span renders.
	 */
	private Spanned buildStudyPointLabel(String title, int minutes, int defaultKey) {
		StringBuilder builder = new StringBuilder();
		if (StringUtils.isEmpty(title)) {
			builder.append(getString(defaultKey));
		} else {
			builder.append(title);
		}
		if (minutes > 0) {
			builder.append(" ").append(CommonUtils.colorize(activity, this.activity.getString(R.string.min_format, String.valueOf(minutes)), R.color.disabled_text));
		}
		return Html.fromHtml(builder.toString());
	}
}
