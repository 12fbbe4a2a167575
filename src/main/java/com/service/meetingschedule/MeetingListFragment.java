package com.service.meetingschedule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.MeetingDates.CalendarDate;
import com.service.meetingschedule.preferences.ImportPreference;

import java.util.ArrayList;
import java.util.List;

import data.ContactImageLoader;
import schedule.DbHandle;
import data.ListAdapterBase.GroupedListAdapter;
import data.ListAdapterBase;
import data.ListAdapterBase.SimpleListAdapter;
import export.ExportFileHelper;
import export.ExportFileHelper.ExportCallback;
import export.ExportFileHelper.ExportSession;
import lists.BaseListFragment;
import lists.BaseListFragment.LayoutResolver;
import report.CellListener;
import report.ColumnList;
import report.TableBuilder;
import utils.ErrorLogger;
import utils.StringUtils;

/**
 * Fragment that lists students, publishers, brothers or assignment candidates.
 */
public class MeetingListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks {
	public static String filerParentKey = "FilerParent";
	public static String editingModeKey = "EditingMode";
	public static final String KEY_FOR_PARENT = filerParentKey, KEY_EDITING = editingModeKey;
	public static String listModeKey = "ListMode";
	private static String itemKey = "Item";

	private int sortMenu;
	private boolean sortAscending;
	private boolean groupBy;
	private int idMenu;
	private String familyName;
	private long familyId = 0L;
	private boolean filerParent;
	private boolean editingMode;
	private ListMode listMode;
	private Bundle assignmentArgs;
	private ContactImageLoader imageLoader;
	private ListAdapterBase listAdapter;

	/**
	 * Defines the mode values for schedule list types.
	 */
	public enum ListMode {
		Students(0),
		Publishers(1),
		Brothers(2),
		Assignments(3);

		private final int value;

		private ListMode(int value) {
			this.value = value;
		}

		/**
		 * Returns the mode that matches the saved integer value.
		 *
		 * @param value Saved mode value.
		 *
		 * @return Matching mode, or {@link #Students} when the value is unknown.
		 */
		public static ListMode fromValue(int value) {
			// An unknown value falls back to Students, so a bad saved value still restores a
			// usable list.
			for (ListMode m : ListMode.values()) {
				if (m.getValue() == value) {
					return m;
				}
			}
			return Students;
		}

		/**
		 * Returns the integer value used to save or restore the mode.
		 *
		 * @return Saved value for the mode.
		 */
		public int getValue() {
			return value;
		}
	}

	public boolean pendingUpdate = false;

	/**
	 * Grouping needs groupBy set, the extra flag clear and idMenu other than -2000. For example,
	 * (5, true, false) is true, but (-2000, true, false) is false.
	 */
	public static boolean isGroupingActive(int idMenu, boolean groupBy, boolean extra) {
		boolean result = false;

		if (!extra && groupBy && (idMenu != -2000)) {
			result = true;
		}

		return result;
	}

	/**
	 * Binds the contact photo, status and last assignment columns shared by several list layouts.
	 *
	 * @param context Context used for formatted label text.
	 * @param imageLoader Contact image loader.
	 * @param hasContactsPermission Whether contact images can be loaded.
	 * @param view View currently bound to a cell.
	 * @param cursor Cursor row currently being displayed.
	 * @param colIndex Index of the column rendered in the view.
	 *
	 * @return {@code true} when the cell was handled.
	 */
	private static boolean bindCommonColumn(final Context context, ContactImageLoader imageLoader,
										  boolean hasContactsPermission, View view, Cursor cursor, int colIndex) {
		boolean result = false;

		// Columns not matched here return false so the adapter's default binding fills them.
		if (colIndex == cursor.getColumnIndex("IdContact")) {
			result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
		} else if (colIndex == cursor.getColumnIndex("Status")) {
			formatStatusCell(context, view, cursor, colIndex);
			result = true;
		} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.LAST_COLUMN)) {
			CalendarDate last = new CalendarDate(cursor, "Last");

			if (last.isEmpty()) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				final String frequencyName = formatFrequency(context, cursor.getInt(cursor.getColumnIndex("Frequency")));
				((TextView) view).setText(StringUtils.joinWith(last.toDisplayName(context), frequencyName));
			}

			result = true;
		}

		return result;
	}

	/**
	 * Creates the binder that shows the assignment of each person for the selected date.
	 *
	 * @param context Context used to format assignment labels.
	 * @param bundle Assignment arguments keyed by person id.
	 * @param imageLoader Contact image loader.
	 * @param hasContactsPermission Whether contact images can be loaded.
	 *
	 * @return View binder configured with assignment data.
	 */
	private static ViewBinder createTaskViewBinder(final Context context, final Bundle bundle, final ContactImageLoader imageLoader, final boolean hasContactsPermission) {
		return new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int colIndex) {
				boolean result;

				if (colIndex == cursor.getColumnIndex("_id")) {
					String value;

					if (bundle != null) {
						// The bundle maps a person's decimal id to prepared text. For example, row
						// id 42 is looked up under "42".
						value = bundle.getString(String.valueOf(cursor.getLong(colIndex)));
					} else {
						value = null;
					}

					int colAssignment = cursor.getColumnIndex("Assignment");
					if ((colAssignment > 0) && !cursor.isNull(colAssignment)) {
						// The date comes from the bundle; without one, today's date is used to
						// name the part.
						CalendarDate date = bundle != null ? new CalendarDate(bundle) : DateUtils.today();

						final String taskName = MeetingPartsFragment.buildPartName(context, cursor, colAssignment, date, "");
						if (taskName != null) {
							// The part name is appended after a bullet separator to whatever text
							// the bundle gave.
							value = StringUtils.append(value, " \u2022 ".concat(taskName));
						}
					}

					// When neither the bundle text nor a part name exists, the view is hidden
					// instead of showing an empty line.
					if (StringUtils.isEmpty(value)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(value);
					}

					result = true;
				} else {
					result = bindCommonColumn(context, imageLoader, hasContactsPermission, view, cursor, colIndex);
				}

				return result;
			}
		};
	}

	/**
	 * Creates the binder that lists the midweek and weekend parts a person already holds on the selected date.
	 *
	 * @param context Context used to resolve assignment labels.
	 * @param bundle Assignment arguments.
	 * @param imageLoader Contact image loader.
	 * @param hasContactsPermission Whether contact images can be loaded.
	 *
	 * @return View binder configured with assignment detail data.
	 */
	private static ViewBinder createTaskDetailBinder(final Context context, final Bundle bundle, final ContactImageLoader imageLoader, final boolean hasContactsPermission) {
		return new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int colIndex) {
				boolean result;

				// Each flag column compared with 1 marks a part this person already holds.
				// getColumnIndexOrThrow throws when the query lacks a flag column, so midweek and
				// weekend queries must supply every column read below.
				if (colIndex == cursor.getColumnIndex("_id")) {
					String value;

					if (bundle != null) {
						value = bundle.getString(String.valueOf(cursor.getLong(colIndex)));

						if (bundle.getBoolean("Midweek")) {
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idChairmanLAMM")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755618)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idTreasures")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755435)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idGems")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755429)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idCounselor1")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755517)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idCounselor2")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755518)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idLiving1")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755431)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idLiving2")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755432)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idLiving3")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755433)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idCongregationBS")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755427)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idReaderBS")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755508)));
							}
						}

						if (bundle.getBoolean("Weekend")) {
							if (cursor.getInt(cursor.getColumnIndexOrThrow("Chairman")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755619)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idStudent")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755569)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idSymposium")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755582)));
							}
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idReader")) == 1) {
								value = StringUtils.append(value, " \u2022 ".concat(context.getString(2131755509)));
							}
						}
					} else {
						value = null;
					}

					if (StringUtils.isEmpty(value)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(value);
					}

					result = true;
				} else {
					result = bindCommonColumn(context, imageLoader, hasContactsPermission, view, cursor, colIndex);
				}

				return result;
			}
		};
	}

	/**
	 * Creates the binder for previous, next and last assignment dates, highlighting dates close to the selected day.
	 *
	 * @param context Context used to format dates and labels.
	 * @param bundle Assignment arguments holding the selected date.
	 * @param imageLoader Contact image loader.
	 * @param hasContactsPermission Whether contact images can be loaded.
	 *
	 * @return View binder configured with publisher duty data.
	 */
	private static ViewBinder createPublisherViewBinder(final Context context, final Bundle bundle, final ContactImageLoader imageLoader, final boolean hasContactsPermission) {
		return new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int colIndex) {
				boolean result = false;

				if (colIndex == cursor.getColumnIndex("IdContact")) {
					result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
				} else if (colIndex == cursor.getColumnIndex("Status")) {
					formatStatusCell(context, view, cursor, colIndex);
					result = true;
				} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.LAST_COLUMN)) {
					CalendarDate last = new CalendarDate(cursor, "Last");

					if (last.isEmpty()) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);

						final String value = buildAssignmentLabel(context, last, view, cursor, "Last", true, true);

						((TextView) view).setText(value);
					}

					result = true;
				} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.PREV_COLUMN)) {
					CalendarDate prev = new CalendarDate(cursor, "Prev");
					CalendarDate last = new CalendarDate(cursor, "Last");

					// Prev is hidden when it is empty or later than Last. Its frequency is shown
					// only when Last is empty, so the frequency appears on exactly one of the two
					// labels.
					if (prev.isEmpty() || prev.isAfter(last)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);

						final String value = buildAssignmentLabel(context, prev, view, cursor, "Prev", true, last.isEmpty());

						((TextView) view).setText(value);

						// Distance in whole days from the selected date, ignoring direction. For
						// example, Prev two days before the selected date gives |-2| = 2, which is
						// within 3 and gets the highlight color.
						int days = Math.abs(prev.daysBetween(new CalendarDate(bundle)));
						if (days <= 3) {
							((TextView) view).setTextColor(CommonUtils.colorOf(context, 2131099822));
						} else {
							if (last.isEmpty()) {
								((TextView) view).setTextColor(CommonUtils.colorOf(context, 2131099754));
							} else {
								((TextView) view).setTextColor(CommonUtils.colorOf(context, 2131099759));
							}
						}
					}

					result = true;
				} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.NEXT_COLUMN)) {
					CalendarDate next = new CalendarDate(cursor, "Next");

					if (next.isEmpty()) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);

						final String value = buildAssignmentLabel(context, next, view, cursor, "Next", true, false);

						((TextView) view).setText(value);

						// The same three-day window applies to Next, measured from the selected
						// date.
						int days = Math.abs(new CalendarDate(bundle).daysBetween(next));
						if (days <= 3) {
							((TextView) view).setTextColor(CommonUtils.colorOf(context, 2131099822));
						} else {
							((TextView) view).setTextColor(CommonUtils.colorOf(context, 2131099759));
						}
					}

					result = true;
				}

				return result;
			}
		};
	}

	/**
	 * Creates the binder that shows previous and next dates, transport and the partners of a publisher.
	 *
	 * @param context Context used to format counts and labels.
	 * @param bundle Assignment arguments.
	 * @param imageLoader Contact image loader.
	 * @param hasContactsPermission Whether contact images can be loaded.
	 *
	 * @return View binder configured with partner data.
	 */
	private static ViewBinder createTransportViewBinder(final Context context, Bundle bundle, final ContactImageLoader imageLoader, final boolean hasContactsPermission) {
		return new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int colIndex) {
				boolean result = false;

				if (colIndex == cursor.getColumnIndex("IdContact")) {
					result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
				} else if (colIndex == cursor.getColumnIndex("Status")) {
					formatStatusCell(context, view, cursor, colIndex);
					result = true;
				} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.PREV_COLUMN)) {
					CalendarDate prev = new CalendarDate(cursor, "Prev");

					if (prev.isEmpty()) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);

						final String value = buildAssignmentLabel(context, prev, view, cursor, "Prev", true, true);

						((TextView) view).setText(value);
					}

					result = true;
				} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.NEXT_COLUMN)) {
					CalendarDate next = new CalendarDate(cursor, "Next");

					if (next.isEmpty()) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);

						final String value = buildAssignmentLabel(context, next, view, cursor, "Next", true, false);

						((TextView) view).setText(value);
					}

					result = true;
				} else if (colIndex == cursor.getColumnIndex("Transport")) {
					if (cursor.getInt(colIndex) == 1) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}

					result = true;
				} else if (colIndex == cursor.getColumnIndex("PartnerName1")) {
					StringBuilder sb = new StringBuilder();

					// Partner name and count columns alternate, four pairs starting at PartnerName1
					for (int index = 0; index < 4; index++) {
						// This relies on the query returning the partner columns in order, name
						// then count, four times. For example, if PartnerName1 is column 10, names
						// are read from 10, 12, 14 and 16, and counts from 11, 13, 15 and 17.
						int colIndexName = colIndex + (index * 2);
						int colIndexCount = colIndexName + 1;

						// A null name skips that partner. Line breaks are added only between
						// partners that are present, so there is no leading newline.
						if (!cursor.isNull(colIndexName)) {
							if (sb.length() > 0) {
								sb.append("\n");
							}

							sb.append(context.getString(2131755838));
							sb.append(" ");
							sb.append(cursor.getString(colIndexName));
							sb.append(context.getString(2131755338));
							sb.append(" ");
							sb.append(cursor.getInt(colIndexCount));
						}
					}

					if (sb.length() == 0) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(sb.toString());
					}

					result = true;
				}

				return result;
			}
		};
	}

	/**
	 * Creates the binder that summarizes recent, previous and next assignments of students.
	 *
	 * @param context Context used to format assignment text.
	 * @param imageLoader Contact image loader.
	 * @param hasContactsPermission Whether contact images can be loaded.
	 *
	 * @return View binder configured with assignment summaries.
	 */
	private static ViewBinder createAssistantViewBinder(final Context context, final ContactImageLoader imageLoader, final boolean hasContactsPermission) {
		return new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int colIndex) {
				boolean result = false;

				if (colIndex == cursor.getColumnIndex("IdContact")) {
					result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
				} else if (colIndex == cursor.getColumnIndex("AssignmentPrev")) {
					result = bindAssignmentColumn(context, view, cursor, colIndex, "Prev");
				} else if (colIndex == cursor.getColumnIndex("AssignmentNext")) {
					result = bindAssignmentColumn(context, view, cursor, colIndex, "Next");
				} else if (colIndex == cursor.getColumnIndex("AssignmentRecent")) {
					result = bindAssignmentColumn(context, view, cursor, colIndex, "Recent");
				} else if (colIndex == cursor.getColumnIndex("AssignmentAssistant")) {
					int assistant = cursor.getInt(colIndex);

					if (assistant == 0) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);

						// The plural form is chosen from the assistant count, and the count is
						// also passed as the format argument.
						final String text = context.getResources().getQuantityString(2131689483, assistant, Integer.valueOf(assistant));

						((TextView) view).setText(text);
					}

					result = true;
				} else if (colIndex == cursor.getColumnIndex("idChairmanLAMM")) {
					// Each part column holds the id of the person assigned. A row lists the parts
					// whose id equals its own _id. Counselor 1 and 2 share one label, and Living 1
					// to 3 share another.
					long idContact = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					StringBuilder value = new StringBuilder();

					if (cursor.getLong(colIndex) == idContact) {
						value.append(", ").append(context.getString(2131755617));
					}
					if (cursor.getLong(cursor.getColumnIndexOrThrow("idTreasures")) == idContact) {
						value.append(", ").append(context.getString(2131755435));
					}
					if (cursor.getLong(cursor.getColumnIndexOrThrow("idGems")) == idContact) {
						value.append(", ").append(context.getString(2131755429));
					}
					if ((cursor.getLong(cursor.getColumnIndexOrThrow("idCounselor1")) == idContact)
							|| (cursor.getLong(cursor.getColumnIndexOrThrow("idCounselor2")) == idContact)) {
						value.append(", ").append(context.getString(2131755426));
					}
					if ((cursor.getLong(cursor.getColumnIndexOrThrow("idLiving1")) == idContact)
							|| (cursor.getLong(cursor.getColumnIndexOrThrow("idLiving2")) == idContact)
							|| (cursor.getLong(cursor.getColumnIndexOrThrow("idLiving3")) == idContact)) {
						value.append(", ").append(context.getString(2131755481));
					}
					if (cursor.getLong(cursor.getColumnIndexOrThrow("idCongregationBS")) == idContact) {
						value.append(", ").append(context.getString(2131755428));
					}
					if (cursor.getLong(cursor.getColumnIndexOrThrow("idReaderBS")) == idContact) {
						value.append(", ").append(context.getString(2131755508));
					}

					if (value.length() == 0) {
						view.setVisibility(View.GONE);
					} else {
						// substring(2) drops the leading ", " that every appended part starts
						// with.
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(" \u2022 " + value.substring(2));
					}

					result = true;
				}

				return result;
			}
		};
	}

	/**
	 * Writes the brothers, publishers or students list to a sheet of the given workbook.
	 *
	 * @return {@code false} when the query returned nothing or the export failed.
	 */
	public static boolean exportMeetingSheet(TableBuilder workbook, Activity activity, ListMode listMode, String searchQuery,
											 CommonUtils.QueryArgs queryArgs, int idMenu, Bundle assignmentArgs) {
		ScheduleDatabase db = new ScheduleDatabase(activity, true);
		try {
			db.open();

			Cursor cursor;
			if (listMode == ListMode.Brothers) {
				cursor = db.queryBrothersForExport(searchQuery, "", queryArgs, idMenu, false, assignmentArgs, true, true);
			} else if (listMode == ListMode.Publishers) {
				cursor = db.queryPublishersForExport(searchQuery, "", queryArgs, idMenu, false, assignmentArgs, true, true);
			} else {
				cursor = db.queryStudentsForExport(searchQuery, "", queryArgs, idMenu, false, assignmentArgs, true);
			}

			if (cursor == null) {
				return false;
			}

			CellListener listener = new CellListener() {
				@Override
				public void onCellWritten(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, int column, TableBuilder.TableModel.RowWriter row) {
				}

				@Override
				public void onCellStyle(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, TableBuilder.TableModel.CellData cell, TableBuilder.TableModel.RowWriter row) {
				}

				/**
				 * Returns {@code true} when the cell value is written here or left empty.
				 */
				@Override
				public boolean handleCell(TableBuilder.TableModel sheet, Cursor cursor, int colIndex, int column, TableBuilder.TableModel.RowWriter row) {
					// Returning true leaves the cell as handled here; false lets writeSheet write
					// the raw value. For these 0/1 flag columns a 0 becomes an empty cell and a 1
					// is written as is.
					if ((colIndex == cursor.getColumnIndex("BibleReading")) || (colIndex == cursor.getColumnIndex("Assistant"))
							|| (colIndex == cursor.getColumnIndex("InitialCall")) || (colIndex == cursor.getColumnIndex("ReturnVisits"))
							|| (colIndex == cursor.getColumnIndex("Explaining")) || (colIndex == cursor.getColumnIndex("BibleStudy"))
							|| (colIndex == cursor.getColumnIndex("Talk")) || (colIndex == cursor.getColumnIndex("Pioneer"))
							|| (colIndex == cursor.getColumnIndex("Disabled"))) {
						return cursor.getInt(colIndex) == 0;
					}
					if ((colIndex == cursor.getColumnIndex("Prayers")) || (colIndex == cursor.getColumnIndex("ChairmanLAMM"))
							|| (colIndex == cursor.getColumnIndex("Treasures")) || (colIndex == cursor.getColumnIndex("Gems"))
							|| (colIndex == cursor.getColumnIndex("discussion")) || (colIndex == cursor.getColumnIndex("Counselor"))
							|| (colIndex == cursor.getColumnIndex("Living")) || (colIndex == cursor.getColumnIndex("CongregationBS"))
							|| (colIndex == cursor.getColumnIndex("ReaderBS")) || (colIndex == cursor.getColumnIndex("Chairman"))
							|| (colIndex == cursor.getColumnIndex("ReaderW"))) {
						return cursor.getInt(colIndex) == 0;
					}
					if ((colIndex == cursor.getColumnIndex("FieldServiceMeeting"))
							|| (colIndex == cursor.getColumnIndex("PublicWitnessing"))
							|| (colIndex == cursor.getColumnIndex("PublicMetropolitan"))) {
						return cursor.getInt(colIndex) == 0;
					}
					if ((colIndex == cursor.getColumnIndex("Frequency"))
							|| (colIndex == cursor.getColumnIndex("PublicWitnessingFrequency"))
							|| (colIndex == cursor.getColumnIndex("FieldServiceMeetingFrequency"))) {
						// Null and the default frequency 100 both leave the cell empty. Any other
						// code is written as its raw number.
						return cursor.isNull(colIndex) || (cursor.getInt(colIndex) == 100);
					}
					// The Status value is spread over four columns as a single 1 marker. Status 1
					// marks DayBirth, 2 marks DayBapt, 3 marks the Status column itself and 4
					// marks MonthBapt. For example, a row with Status 3 gets 1 under Status and
					// leaves the other three empty. These columns never show their own data.
					if (colIndex == cursor.getColumnIndex("DayBirth")) {
						if (cursor.getInt(cursor.getColumnIndex("Status")) == 1) {
							row.setValue(column, 1);
						}
						return true;
					}
					if (colIndex == cursor.getColumnIndex("DayBapt")) {
						if (cursor.getInt(cursor.getColumnIndex("Status")) == 2) {
							row.setValue(column, 1);
						}
						return true;
					}
					if (colIndex == cursor.getColumnIndex("Status")) {
						if (cursor.getInt(colIndex) == 3) {
							row.setValue(column, 1);
						}
						return true;
					}
					if (colIndex == cursor.getColumnIndex("MonthBapt")) {
						if (cursor.getInt(cursor.getColumnIndex("Status")) == 4) {
							row.setValue(column, 1);
						}
						return true;
					}
					// The group name is left empty for rows that have no idGroup.
					if ((colIndex == cursor.getColumnIndex("GroupDesc"))
							&& cursor.isNull(cursor.getColumnIndexOrThrow("idGroup"))) {
						return true;
					}
					return false;
				}
			};

			// Columns are written in the order they are added here, and each gets a width factor.
			// Columns present in only one mode must stay inside that mode's branch.
			ColumnList columns = new ColumnList(activity, cursor);
			columns.headerEnabled = true;
			columns.addTextColumn("FirstName", "", 2.5F);
			columns.addColumn("LastName", 2131755274, 2.5F);
			if (listMode == ListMode.Brothers) {
				columns.addColumn("Prayers", 2131755434, 1.5F);
				columns.addColumn("ChairmanLAMM", 2131755618, 1.5F);
				columns.addColumn("Treasures", 2131755435, 1.5F);
				columns.addColumn("Gems", 2131755429, 1.5F);
				columns.addColumn("discussion", 2131755466, 1.5F);
				columns.addColumn("Counselor", 2131755426, 1.5F);
				columns.addColumn("Living", 2131755481, 1.5F);
				columns.addColumn("CongregationBS", 2131755427, 1.5F);
				columns.addColumn("ReaderBS", 2131755508, 1.5F);
				columns.addColumn("Chairman", 2131755619, 1.5F);
				columns.addColumn("ReaderW", 2131755509, 1.5F);
			} else if (listMode == ListMode.Publishers) {
				columns.addColumn("GroupDesc", 2131755884, 2.7F);
				columns.addColumn("FieldServiceMeeting", 2131755463, 1.5F);
				columns.addColumn("FieldServiceMeetingFrequency", 2131755479, 1.5F);
				columns.addColumn("PublicWitnessing", 2131755496, 1.5F);
				columns.addColumn("PublicWitnessingFrequency", 2131755479, 1.5F);
				columns.addColumn("PublicMetropolitan", 2131755498, 1.5F);
				columns.addColumn("Transport", 2131755458, 1.5F);
				columns.addColumn("SexMF", 2131755231, 1.5F);
				columns.addColumn("DayBapt", 2131755453, 1.7F);
			} else {
				columns.addColumn("SexMF", 2131755231, 1.5F);
				columns.addColumn("BibleReading", 2131755536, 1.5F);
				columns.addColumn("Assistant", 2131755446, 1.5F);
				columns.addColumn("InitialCall", 2131755546, 1.5F);
				columns.addColumn("ReturnVisits", 2131755544, 1.5F);
				columns.addColumn("BibleStudy", 2131755548, 1.5F);
				columns.addColumn("Explaining", 2131755542, 1.5F);
				columns.addColumn("Talk", 2131755559, 1.5F);
				columns.addColumn("Frequency", 2131755479, 1.5F);
				columns.addColumn("DayBirth", 2131755880, 1.7F);
				columns.addColumn("DayBapt", 2131755453, 1.7F);
			}
			columns.addColumn("Pioneer", 2131755490, 1.2F);
			columns.addColumn("Status", 2131755566, 2.0F);
			columns.addColumn("MonthBapt", 2131755469, 2.0F);
			columns.addColumn("Disabled", 2131755196, 2.0F);
			columns.addColumn(ScheduleDatabase.BIRTH_COLUMN, 2131755457, 1.7F);
			columns.addColumn(ScheduleDatabase.BAPT_COLUMN, 2131755452, 1.7F);
			columns.addColumn("PhoneMobile", 2131755755, 2.2F);
			columns.addColumn("Email", 2131755645, 3.8F);
			columns.addColumn("Notes", 2131755291, 5.0F);

			// Students and Assignments modes both write to the students sheet name.
			TableBuilder.TableModel sheet = workbook.addSheet(listMode == ListMode.Brothers ? "IMPORT_BROTHERS_MS"
					: listMode == ListMode.Publishers ? "IMPORT_PUBLISHERS_MS" : "IMPORT_STUDENTS_MS");
			// This moves the sheet's row position back by one before writeSheet starts writing.
			sheet.currentRow--;
			ExportFileHelper.writeSheet(activity, sheet, cursor, columns, listener);
		} catch (Error err) {
			ErrorLogger.logError(err, activity);
			return false;
		} catch (Exception e) {
			ErrorLogger.logException(e, activity);
			return false;
		} finally {
			db.close();
		}

		return true;
	}

	/**
	 * An item is added only when the privilege flag is 1. Frequency 0 adds a colored label, the
	 * default 100 adds nothing, and any other code adds its name in brackets. Each item starts
	 * with ", " for callers to strip.
	 */
	private static void appendPrayerItem(Context context, StringBuilder sb, int privilege, int frequency, int labelId) {
		if (privilege == 1) {
			sb.append(", ");
			sb.append(context.getString(labelId));

			if (frequency == 0) {
				sb.append(" (");
				sb.append(CommonUtils.formatColored(context, 2131755662, 2131099705));
				sb.append(")");
			} else if (frequency != 100) {
				sb.append(" (");
				sb.append(GroupActivityHelper.formatPercent(frequency));
				sb.append(")");
			}
		}
	}

	private static ListAdapterBase buildAdapter(final Context context, BaseListFragment listFragment, final ContactImageLoader imageLoader,
										 final long entityId, final int idMenu, boolean groupBy, String sortColumn, final int sortMenu, final boolean filerParent,
										 final Bundle assignmentArgs, final ListMode listMode) {
		List<String> columns = new ArrayList<>();
		List<Integer> headers = new ArrayList<>();

		columns.add("IdContact");
		headers.add(Integer.valueOf(2131296648));

		columns.add("FullName");
		headers.add(Integer.valueOf(2131296848));

		final boolean hasContactsPermission = CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);

		ListAdapterBase adapter;
		ViewBinder viewBinder;
		int layout;

		// idMenu -2000 is checked first, so it overrides the list mode, Assignments included. Date
		// sorts (13, 21) come next, then the default layout. In every branch, each columns.add is
		// paired with a headers.add, and the two lists must stay the same length and order.
		if (idMenu == -2000) {
			if (listMode == ListMode.Brothers) {
				columns.add("Status");
				headers.add(Integer.valueOf(2131296959));

				columns.add(ScheduleDatabase.LAST_COLUMN);
				headers.add(Integer.valueOf(2131296870));

				columns.add("_id");
				headers.add(Integer.valueOf(2131296786));

				adapter = new SimpleListAdapter(context, 2131493039, null, columns, headers, 0, sortColumn);

				// assignmentArgs is dereferenced without a null check, so brothers listed with
				// idMenu -2000 need an assignment bundle.
				if (assignmentArgs.containsKey("idTask")) {
					viewBinder = createTaskDetailBinder(context, assignmentArgs, imageLoader, hasContactsPermission);
				} else {
					viewBinder = createTaskViewBinder(context, assignmentArgs, imageLoader, hasContactsPermission);
				}
			} else if (listMode == ListMode.Publishers) {
				columns.add("Status");
				headers.add(Integer.valueOf(2131296959));

				columns.add(ScheduleDatabase.PREV_COLUMN);
				headers.add(Integer.valueOf(2131296784));
				columns.add(ScheduleDatabase.NEXT_COLUMN);
				headers.add(Integer.valueOf(2131296783));

				// The -220 option selects the layout with a Last column. Otherwise the layout
				// shows transport and partners.
				if (hasMidweekOption(assignmentArgs)) {
					columns.add(ScheduleDatabase.LAST_COLUMN);
					headers.add(Integer.valueOf(2131296781));

					adapter = new SimpleListAdapter(context, 2131493040, null, columns, headers, 0, sortColumn);
					viewBinder = createPublisherViewBinder(context, assignmentArgs, imageLoader, hasContactsPermission);
				} else {
					columns.add("Transport");
					headers.add(Integer.valueOf(2131296976));

					// Only PartnerName1 is mapped to a view. The transport binder reads the
					// following seven columns by position.
					columns.add("PartnerName1");
					headers.add(Integer.valueOf(2131296916));

					adapter = new SimpleListAdapter(context, 2131493041, null, columns, headers, 0, sortColumn);
					viewBinder = createTransportViewBinder(context, assignmentArgs, imageLoader, hasContactsPermission);
				}
			} else {
				columns.add("AssignmentPrev");
				headers.add(Integer.valueOf(2131296784));

				columns.add("AssignmentNext");
				headers.add(Integer.valueOf(2131296783));

				columns.add("AssignmentRecent");
				headers.add(Integer.valueOf(2131296785));

				// With the assistant flag set, the row shows an assistant count; otherwise it
				// lists the parts the person holds.
				if (hasAssistantFlag(assignmentArgs)) {
					columns.add("AssignmentAssistant");
					headers.add(Integer.valueOf(2131296787));
				} else {
					columns.add("idChairmanLAMM");
					headers.add(Integer.valueOf(2131296782));
				}

				adapter = new SimpleListAdapter(context, 2131493038, null, columns, headers, 0, sortColumn);
				viewBinder = createAssistantViewBinder(context, imageLoader, hasContactsPermission);
			}
		} else if (listMode == ListMode.Assignments) {
			columns.add("PhoneMobile");
			headers.add(Integer.valueOf(2131296918));

			columns.add("Email");
			headers.add(Integer.valueOf(2131296837));

			// A grouped list adds GroupDesc as its section column and uses the section header
			// layout. The sort column is not passed to the grouped adapter.
			if (isGroupingEnabled(idMenu, groupBy)) {
				columns.add("GroupDesc");
				headers.add(Integer.valueOf(2131296855));
				adapter = new GroupedListAdapter(context, 2131493053, 2131492945, null, columns, headers);
			} else {
				adapter = new SimpleListAdapter(context, 2131493053, null, columns, headers, 0, sortColumn);
			}

			viewBinder = new ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int colIndex) {
					boolean result = false;

					if (colIndex == cursor.getColumnIndex("IdContact")) {
						result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
					} else {
						// Only visibility is set here. Returning false lets the default binding
						// still write the text.
						view.setVisibility(StringUtils.isEmpty(cursor.getString(colIndex)) ? View.GONE : View.VISIBLE);
					}

					return result;
				}
			};
		} else if (isMidweekType(sortMenu)) {
			columns.add(ScheduleDatabase.BIRTH_COLUMN);
			headers.add(Integer.valueOf(2131296797));

			columns.add(ScheduleDatabase.BAPT_COLUMN);
			headers.add(Integer.valueOf(2131296793));

			if (listMode == ListMode.Students) {
				columns.add("Assistant");
				headers.add(Integer.valueOf(2131296769));

				columns.add("Frequency");
				headers.add(Integer.valueOf(2131296846));

				viewBinder = new ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int colIndex) {
						boolean result;

						if (colIndex == cursor.getColumnIndex(ScheduleDatabase.BIRTH_COLUMN)) {
							result = formatDateCell(context, view, cursor, 2131755455, "Birth");
						} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.BAPT_COLUMN)) {
							result = formatDateCell(context, view, cursor, 2131755450, "Bapt");
						} else if (colIndex == cursor.getColumnIndex("IdContact")) {
							result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
						} else {
							result = bindStudentCell(context, view, cursor, colIndex);
						}

						return result;
					}
				};
			} else if (listMode == ListMode.Brothers) {
				columns.add("Prayers");
				headers.add(Integer.valueOf(2131296769));

				final GroupActivityHelper.PrivilegeFlags privileges = new GroupActivityHelper.PrivilegeFlags(context);

				viewBinder = new ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int colIndex) {
						boolean result;

						if (colIndex == cursor.getColumnIndex(ScheduleDatabase.BIRTH_COLUMN)) {
							result = formatDateCell(context, view, cursor, 2131755455, "Birth");
						} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.BAPT_COLUMN)) {
							result = formatDateCell(context, view, cursor, 2131755450, "Bapt");
						} else if (colIndex == cursor.getColumnIndex("IdContact")) {
							result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
						} else {
							result = bindPrayerColumn(context, view, cursor, colIndex, privileges);
						}

						return result;
					}
				};
			} else {
				viewBinder = new ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int colIndex) {
						boolean result;

						if (colIndex == cursor.getColumnIndex(ScheduleDatabase.BIRTH_COLUMN)) {
							result = formatDateCell(context, view, cursor, 2131755455, "Birth");
						} else if (colIndex == cursor.getColumnIndex(ScheduleDatabase.BAPT_COLUMN)) {
							result = formatDateCell(context, view, cursor, 2131755450, "Bapt");
						} else if (colIndex == cursor.getColumnIndex("IdContact")) {
							result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
						} else {
							result = bindFieldServiceColumn(context, view, cursor, colIndex);
						}

						return result;
					}
				};
			}

			// The layout is resolved here only for the date-sort branch; the other branches use
			// fixed layouts.
			layout = LayoutResolver.resolveGroupLayout(context, listFragment, 2131493045, 2131493044, 2131493042);

			if (isGroupingEnabled(idMenu, groupBy)) {
				columns.add("GroupDesc");
				headers.add(Integer.valueOf(2131296855));

				adapter = new GroupedListAdapter(context, layout, 2131492945, null, columns, headers);
			} else {
				adapter = new SimpleListAdapter(context, layout, null, columns, headers, 0, sortColumn);
			}
		} else {
			if (listMode == ListMode.Students) {
				columns.add("Assistant");
				headers.add(Integer.valueOf(2131296769));

				columns.add("Frequency");
				headers.add(Integer.valueOf(2131296846));
			} else if (listMode == ListMode.Brothers) {
				columns.add("Prayers");
				headers.add(Integer.valueOf(2131296786));
			} else if (listMode == ListMode.Publishers) {
				columns.add("FieldServiceMeeting");
				headers.add(Integer.valueOf(2131296786));
			}

			// The family-parent filter uses one fixed layout whatever the list mode.
			if (filerParent) {
				layout = 2131493047;
			} else if (listMode == ListMode.Students) {
				layout = LayoutResolver.resolveLayout(context, listFragment, 2131493050, 2131493048);
			} else {
				layout = 2131493046;
			}

			if (isGroupingEnabled(idMenu, groupBy)) {
				columns.add("GroupDesc");
				headers.add(Integer.valueOf(2131296855));

				adapter = new GroupedListAdapter(context, layout, 2131492945, null, columns, headers);
			} else {
				// Ungrouped brothers and publishers still get a GroupDesc column shown as plain
				// text; students do not.
				if (listMode != ListMode.Students) {
					columns.add("GroupDesc");
					headers.add(Integer.valueOf(2131296852));
				}

				adapter = new SimpleListAdapter(context, layout, null, columns, headers, 0, sortColumn);
			}

			if (listMode == ListMode.Students) {
				viewBinder = new ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int colIndex) {
						boolean result;

						if (colIndex == cursor.getColumnIndex("IdContact")) {
							result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
						} else {
							result = bindStudentCell(context, view, cursor, colIndex);
						}

						return result;
					}
				};
			} else if (listMode == ListMode.Brothers) {
				final GroupActivityHelper.PrivilegeFlags privileges = new GroupActivityHelper.PrivilegeFlags(context);

				viewBinder = new ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int colIndex) {
						boolean result;

						if (colIndex == cursor.getColumnIndex("IdContact")) {
							result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
						} else {
							result = bindPrayerColumn(context, view, cursor, colIndex, privileges);
						}

						return result;
					}
				};
			} else {
				viewBinder = new ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int colIndex) {
						boolean result;

						if (colIndex == cursor.getColumnIndex("IdContact")) {
							result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
						} else {
							result = bindFieldServiceColumn(context, view, cursor, colIndex);
						}

						return result;
					}
				};
			}
		}

		// Every branch above assigns both adapter and viewBinder, which the compiler requires
		// before this line.
		adapter.setViewBinder(viewBinder);

		return adapter;
	}

	/**
	 * Identifies sort menu options that sort by birth or baptism date.
	 *
	 * @param menu Current sort menu value.
	 *
	 * @return {@code true} when the menu is a date sort option.
	 */
	private static boolean isMidweekType(int menu) {
		// These are the same two sort values that buildQuery turns into Birth and Bapt fields, and
		// updateArguments rebuilds the adapter when a sort crosses into or out of this set.
		return ((menu == 13) || (menu == 21));
	}

	/**
	 * Binds a birth or baptism date column.
	 *
	 * @param context Context used to format labels.
	 * @param view View currently bound to a cell.
	 * @param cursor Cursor row currently being displayed.
	 * @param labelId Label resource passed to the date formatter.
	 * @param prefix Date column group to format.
	 *
	 * @return Always {@link Boolean#TRUE}.
	 */
	private static Boolean formatDateCell(Context context, View view, Cursor cursor, int labelId, String prefix) {
		TextView txtView = (TextView) view;
		String dates = GroupActivityHelper.formatGroup(context, labelId, cursor, prefix);

		if (StringUtils.isEmpty(dates)) {
			txtView.setVisibility(View.GONE);
			// The text is cleared as well as hidden, so a recycled row view keeps no date from a
			// previous row.
			txtView.setText(null);
		} else {
			txtView.setVisibility(View.VISIBLE);
			txtView.setText(dates);
		}

		return Boolean.TRUE;
	}

	/**
	 * Binds the prayers column with a summary of the midweek and weekend privileges of a brother.
	 *
	 * @param context Context used to format text.
	 * @param view View currently bound to a cell.
	 * @param cursor Cursor row currently being displayed.
	 * @param colIndex Index of the column rendered in the view.
	 * @param privilegeFlags Which meeting sections are enabled.
	 *
	 * @return {@code true} when the cell was handled.
	 */
	private static boolean bindPrayerColumn(Context context, View view, Cursor cursor, int colIndex, GroupActivityHelper.PrivilegeFlags privilegeFlags) {
		boolean result = false;

		if (colIndex == cursor.getColumnIndex("Prayers")) {
			TextView textView = (TextView) view;
			StringBuilder sb = new StringBuilder();

			// Chairman-only privileges show only the chairman item. The midweek and weekend
			// summaries below are skipped.
			if (privilegeFlags.hasChairmanRole && !privilegeFlags.hasAssistantRole && !privilegeFlags.hasFullRole) {
				int chairman = cursor.getInt(cursor.getColumnIndex("Chairman"));
				int chairmanFrequency = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));

				StringBuilder sbPrayer = new StringBuilder();

				appendPrayerItem(context, sbPrayer, chairman, chairmanFrequency, 2131755619);

				if (sbPrayer.length() > 0) {
					sb.append("\u2022 ");
					// Drops the leading comma that appendPrayerItem wrote.
					sb.append(sbPrayer.substring(1));
				}
			} else {
				if (privilegeFlags.hasFullRole) {
					int prayers = cursor.getInt(colIndex);
					int prayersFrequency = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));

					int chairmanLAMM = cursor.getInt(cursor.getColumnIndex("ChairmanLAMM"));
					int chairmanLAMMFrequency = cursor.getInt(cursor.getColumnIndex("ChairmanLAMMFrequency"));

					int treasures = cursor.getInt(cursor.getColumnIndex("Treasures"));
					int treasuresFrequency = cursor.getInt(cursor.getColumnIndex("TreasuresFrequency"));

					int gems = cursor.getInt(cursor.getColumnIndex("Gems"));
					int gemsFrequency = cursor.getInt(cursor.getColumnIndex("GemsFrequency"));

					int discussion = cursor.getInt(cursor.getColumnIndex("discussion"));
					int discussionFrequency = cursor.getInt(cursor.getColumnIndex("DiscussionFrequency"));

					int counselor = cursor.getInt(cursor.getColumnIndex("Counselor"));
					int counselorFrequency = cursor.getInt(cursor.getColumnIndex("CounselorFrequency"));

					int living = cursor.getInt(cursor.getColumnIndex("Living"));
					int livingFrequency = cursor.getInt(cursor.getColumnIndex("LivingFrequency"));

					int casbs = cursor.getInt(cursor.getColumnIndex("CongregationBS"));
					int casbsFrequency = cursor.getInt(cursor.getColumnIndex("CongregationBSFrequency"));

					int wtbr = cursor.getInt(cursor.getColumnIndex("ReaderBS"));
					int wtbrFrequency = cursor.getInt(cursor.getColumnIndex("ReaderBSFrequency"));

					// Each flag is 0 or 1, so full counts enabled midweek privileges out of nine.
					// For example, all nine enabled at the default frequency gives the "all"
					// label, full = 0 gives the "none" label, and eight at the default frequency
					// gives "all but" followed by the one that is missing.
					int full = chairmanLAMM + prayers + treasures + gems + discussion + counselor + living + casbs + wtbr;

					// True when every enabled privilege uses the default frequency
					boolean allDefault = ((chairmanLAMM == 0) || (chairmanLAMMFrequency == 100))
									&& ((prayers == 0) || (prayersFrequency == 100))
									&& ((treasures == 0) || (treasuresFrequency == 100))
									&& ((gems == 0) || (gemsFrequency == 100))
									&& ((discussion == 0) || (discussionFrequency == 100))
									&& ((counselor == 0) || (counselorFrequency == 100))
									&& ((living == 0) || (livingFrequency == 100))
									&& ((casbs == 0) || (casbsFrequency == 100))
									&& ((wtbr == 0) || (wtbrFrequency == 100));

					// The heading label depends on whether only the full role is active or other
					// roles are present too.
					String summary = StringUtils.resString(context, !privilegeFlags.hasAssistantRole && !privilegeFlags.hasChairmanRole ? 2131755512 : 2131755485);
					sb.append(CommonUtils.highlight(context, summary, 2131099754));

					if ((full == 9) && allDefault) {
						sb.append(" ");
						sb.append(context.getString(2131755439));
					} else if (full == 0) {
						sb.append(" ");
						sb.append(context.getString(2131755441));
					} else if ((full == 8) && allDefault) {
						sb.append(" ");
						sb.append(context.getString(2131755440));
						sb.append(" ");

						if (prayers == 0) {
							sb.append(context.getString(2131755434));
						} else if (chairmanLAMM == 0) {
							sb.append(context.getString(2131755617));
						} else if (treasures == 0) {
							sb.append(context.getString(2131755435));
						} else if (gems == 0) {
							sb.append(context.getString(2131755429));
						} else if (discussion == 0) {
							sb.append(context.getString(2131755466));
						} else if (counselor == 0) {
							sb.append(context.getString(2131755424));
						} else if (living == 0) {
							sb.append(context.getString(2131755481));
						} else if (casbs == 0) {
							sb.append(context.getString(2131755428));
						} else if (wtbr == 0) {
							sb.append(context.getString(2131755508));
						}
					} else {
						StringBuilder sbPrayer = new StringBuilder();

						appendPrayerItem(context, sbPrayer, prayers, prayersFrequency, 2131755434);
						appendPrayerItem(context, sbPrayer, chairmanLAMM, chairmanLAMMFrequency, 2131755617);
						appendPrayerItem(context, sbPrayer, treasures, treasuresFrequency, 2131755435);
						appendPrayerItem(context, sbPrayer, gems, gemsFrequency, 2131755429);
						appendPrayerItem(context, sbPrayer, discussion, discussionFrequency, 2131755466);
						appendPrayerItem(context, sbPrayer, counselor, counselorFrequency, 2131755424);
						appendPrayerItem(context, sbPrayer, living, livingFrequency, 2131755481);
						appendPrayerItem(context, sbPrayer, casbs, casbsFrequency, 2131755428);
						appendPrayerItem(context, sbPrayer, wtbr, wtbrFrequency, 2131755508);

						if (sbPrayer.length() > 0) {
							// appendPrayerItem starts each item with ", ". substring(1) drops the
							// comma and keeps the space as the separator after the heading.
							sb.append(sbPrayer.substring(1));
						}
					}
				}

				if (privilegeFlags.hasAssistantRole || privilegeFlags.hasChairmanRole) {
					int chairman = cursor.getInt(cursor.getColumnIndex("Chairman"));
					int chairmanFrequency = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));

					int wtNum = cursor.getInt(cursor.getColumnIndex("ReaderW"));
					int wtNumFrequency = cursor.getInt(cursor.getColumnIndex("ReaderWFrequency"));

					int prayers = cursor.getInt(cursor.getColumnIndex("Prayers"));
					int prayersFrequency = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));

					// The weekend summary counts three privileges, so full = 3 at the default
					// frequency gives the "all" label.
					int full = chairman + wtNum + prayers;
					boolean allDefaultWeekend = !(((chairman != 0) && (chairmanFrequency != 100))
							|| ((prayers != 0) && (prayersFrequency != 100))
							|| ((wtNum != 0) && (wtNumFrequency != 100)));

					int txtId = privilegeFlags.hasFullRole ? 2131755594 : 2131755512;

					// A line break is written as HTML because the text is parsed with
					// Html.fromHtml below.
					if (sb.length() > 0) {
						sb.append("<br></br>");
					}
					sb.append(CommonUtils.highlight(context, StringUtils.resString(context, txtId), 2131099754));

					if ((full == 3) && allDefaultWeekend) {
						sb.append(" ");
						sb.append(context.getString(2131755439));
					} else if (full == 0) {
						sb.append(" ");
						sb.append(context.getString(2131755441));
					} else {
						StringBuilder sbWeekend = new StringBuilder();

						appendPrayerItem(context, sbWeekend, prayers, prayersFrequency, 2131755434);
						appendPrayerItem(context, sbWeekend, chairman, chairmanFrequency, 2131755617);
						appendPrayerItem(context, sbWeekend, wtNum, wtNumFrequency, 2131755509);

						if (sbWeekend.length() > 0) {
							sb.append(sbWeekend.substring(1));
						}
					}
				}
			}

			if (sb.length() > 0) {
				// The text is parsed as HTML so the highlighted headings and line breaks render.
				textView.setText(Html.fromHtml(sb.toString()));
				textView.setVisibility(View.VISIBLE);
			} else {
				textView.setVisibility(View.GONE);
			}

			// For GroupDesc, only visibility is set, and result stays false so the default binding
			// writes the text.
			result = true;
		} else if (colIndex == cursor.getColumnIndex("GroupDesc")) {
			view.setVisibility(StringUtils.isEmpty(cursor.getString(colIndex)) ? View.GONE : View.VISIBLE);
		}

		return result;
	}

	/**
	 * Loads the contact photo into a contact image view when permission allows it.
	 *
	 * @param imageLoader Contact image loader.
	 * @param hasContactsPermission Whether contact images can be loaded.
	 * @param view View currently bound to a cell.
	 * @param cursor Cursor row currently being displayed.
	 * @param colIndex Index of the column rendered in the view.
	 *
	 * @return Always {@code true}.
	 */
	public static boolean loadContactPhoto(ContactImageLoader imageLoader, boolean hasContactsPermission, View view, Cursor cursor, int colIndex) {
		// Without contacts permission no photo is loaded. True is still returned, so the default
		// binding never writes the raw id into the image view.
		if (hasContactsPermission) {
			imageLoader.loadPhoto(view, cursor.getString(colIndex),
							cursor.getString(cursor.getColumnIndex("thumbnailUri")));
		}

		return true;
	}

	/**
	 * Binds a frequency column, hiding it for the default frequency.
	 *
	 * @param view View currently bound to a cell.
	 * @param cursor Cursor row currently being displayed.
	 * @param colIndex Index of the column rendered in the view.
	 *
	 * @return Always {@link Boolean#TRUE}.
	 */
	private static Boolean formatFrequencyCell(View view, Cursor cursor, int colIndex) {
		int frequency = cursor.getInt(colIndex);

		TextView txtView = (TextView) view;
		// The null check keeps a null frequency, which getInt reads as a number, from being shown.
		// Null and 100 both hide the cell.
		if ((frequency != 100) && !cursor.isNull(colIndex)) {
			txtView.setVisibility(View.VISIBLE);
			if (frequency == 0) {
				txtView.setText(2131755662);
			} else {
				txtView.setText(GroupActivityHelper.formatPercent(frequency));
			}
		} else {
			txtView.setVisibility(View.GONE);
			txtView.setText("");
		}

		return Boolean.TRUE;
	}

	/**
	 * Binds the field service column of a publisher and hides an empty group text.
	 *
	 * @param context Context used to format labels.
	 * @param view View currently bound to a cell.
	 * @param cursor Cursor row currently being displayed.
	 * @param colIndex Index of the column rendered in the view.
	 *
	 * @return {@code true} when the cell was handled.
	 */
	private static boolean bindFieldServiceColumn(Context context, View view, Cursor cursor, int colIndex) {
		boolean result = false;

		if (colIndex == cursor.getColumnIndex("FieldServiceMeeting")) {
			TextView textView = (TextView) view;
			StringBuilder sb = new StringBuilder();

			appendFrequencyText(context, sb, cursor, colIndex, "FieldServiceMeetingFrequency", 2131755463);
			appendFrequencyByName(context, sb, cursor, "PublicWitnessing", "PublicWitnessingFrequency", 2131755496);
			appendFrequencyByName(context, sb, cursor, "PublicMetropolitan", null, 2131755497);
			appendFrequencyByName(context, sb, cursor, "Transport", null, 2131755458);

			// When no flag is set, a fixed label is shown instead of hiding the view.
			if (sb.length() == 0) {
				textView.setText(2131755511);
			} else {
				textView.setText(Html.fromHtml(sb.toString()));
			}

			result = true;
		} else if (colIndex == cursor.getColumnIndex("GroupDesc")) {
			view.setVisibility(StringUtils.isEmpty(cursor.getString(colIndex)) ? View.GONE : View.VISIBLE);
		}

		return result;
	}

	/**
	 * Checks the AssignmentAssistant flag of the bundle.
	 */
	private boolean isAssistantMode() {
		return hasAssistantFlag(assignmentArgs);
	}

	/**
	 * Binds a status column and appends pioneer status when set.
	 *
	 * @param context Context used to format status labels.
	 * @param view View currently bound to a cell.
	 * @param cursor Cursor row currently being displayed.
	 * @param colIndex Index of the column rendered in the view.
	 *
	 * @return Always {@link Boolean#TRUE}.
	 */
	public static Boolean formatStatusCell(Context context, View view, Cursor cursor, int colIndex) {
		String statusString;
		int status = cursor.getInt(colIndex);

		// Only statuses 3 and 4 have their own labels; every other value shares the default label.
		switch (status) {
			case 3:
				statusString = context.getString(2131755565);
				break;

			case 4:
				statusString = context.getString(2131755469);
				break;

			default:
				statusString = context.getString(2131755453);
				break;
		}

		// Pioneer must be present in the cursor, since getColumnIndexOrThrow throws otherwise.
		if (cursor.getInt(cursor.getColumnIndexOrThrow("Pioneer")) == 1) {
			statusString = StringUtils.joinWith(statusString, context.getString(2131755490));
		}

		((TextView) view).setText(statusString);
		return Boolean.TRUE;
	}

	/**
	 * Identifies whether the assignment arguments ask for assistants.
	 *
	 * @param bundle Assignment argument bundle.
	 *
	 * @return {@code true} when the assistant flag is set.
	 */
	private static boolean hasAssistantFlag(Bundle bundle) {
		boolean result = false;

		if (bundle != null) {
			result = bundle.getBoolean("AssignmentAssistant");
		}

		return result;
	}

	/**
	 * Binds a recent, previous or next assignment column with its date and hall.
	 *
	 * @param context Context used to format labels.
	 * @param view View currently bound to a cell.
	 * @param cursor Cursor row currently being displayed.
	 * @param colIndex Index of the column rendered in the view.
	 * @param columnSuffix Suffix of the related date, hall and assistant columns.
	 *
	 * @return Always {@link Boolean#TRUE}.
	 */
	private static Boolean bindAssignmentColumn(Context context, View view, Cursor cursor, int colIndex, String columnSuffix) {
		if (cursor.isNull(colIndex)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);

			CalendarDate date = new CalendarDate(cursor, columnSuffix);

			// The suffix selects the related columns; for example "Prev" reads HallPrev and
			// AssistantPrev.
			int hall = cursor.getInt(cursor.getColumnIndex("Hall".concat(columnSuffix)));

			String value;
			// The assistant flag overrides the part name. Otherwise hall 0 names the part from its
			// date, and any other hall names it from the argument columns.
			if (cursor.getInt(cursor.getColumnIndex("Assistant".concat(columnSuffix))) == 1) {
				value = context.getString(2131755446);
			} else if (hall == 0) {
				value = MeetingPartsFragment.buildPartName(context, cursor, colIndex, date, columnSuffix);
			} else {
				value = MeetingPartsFragment.buildPartNameFromArgs(context, cursor, colIndex, columnSuffix);
			}
			value = StringUtils.formatWithSuffix(context, value, date.toDisplayName(context));

			// Halls 1 and 2 get a bracketed hall label; other values add nothing.
			switch (hall) {
				case 1:
					value = value.concat(" (").concat(context.getString(2131755680)).concat(")");
					break;

				case 2:
					value = value.concat(" (").concat(context.getString(2131755682)).concat(")");
					break;
			}

			((TextView) view).setText(value);
		}

		return Boolean.TRUE;
	}

	/**
	 * Formats a frequency code.
	 *
	 * @param context Context used to load frequency labels.
	 * @param frequency Frequency value stored in the database.
	 *
	 * @return Frequency label, or an empty string for the default frequency.
	 */
	public static String formatFrequency(Context context, int frequency) {
		// 0 and the default 100 are handled here; every other code is named by
		// GroupActivityHelper.
		switch (frequency) {
			case 0:
				return context.getString(2131755662);

			case 100:
				return "";

			default:
				return GroupActivityHelper.formatPercent(frequency);
		}
	}

	private static boolean bindStudentCell(Context context, View view, Cursor cursor, int colIndex) {
		boolean result = false;

		if (colIndex == cursor.getColumnIndex("Frequency")) {
			result = formatFrequencyCell(view, cursor, colIndex);
		} else if (colIndex == cursor.getColumnIndex("Assistant")) {
			TextView txtView = (TextView) view;

			int assist = cursor.getInt(colIndex);
			int initialCall = cursor.getInt(cursor.getColumnIndex("InitialCall"));
			int returnVisit = cursor.getInt(cursor.getColumnIndex("ReturnVisits"));
			int studentSpeech = cursor.getInt(cursor.getColumnIndex("BibleStudy"));
			int explaining = cursor.getInt(cursor.getColumnIndex("Explaining"));

			// SexMF 1 weighs seven part flags; other rows weigh only five, without Bible reading
			// and talk.
			if (cursor.getInt(cursor.getColumnIndex("SexMF")) == 1) {
				int bible = cursor.getInt(cursor.getColumnIndex("BibleReading"));
				int talk = cursor.getInt(cursor.getColumnIndex("Talk"));

				if ((assist == 1) && (initialCall == 1) && (returnVisit == 1) && (studentSpeech == 1) && (explaining == 1) && (bible == 1) && (talk == 1)) {
					txtView.setText(2131755439);
				} else if ((assist == 1) && (initialCall == 0) && (returnVisit == 0) && (studentSpeech == 0) && (explaining == 0) && (bible == 0) && (talk == 0)) {
					txtView.setText(2131755448);
				} else if ((assist == 0) && (initialCall == 0) && (returnVisit == 0) && (studentSpeech == 0) && (explaining == 0) && (bible == 0) && (talk == 0)) {
					txtView.setText(2131755441);
				} else {
					int full = bible + initialCall + returnVisit + studentSpeech + explaining + talk + assist;
					// Six of seven flags set means exactly one is missing, and the chain names the
					// first missing one. For example, everything except talk gives "all but"
					// followed by the talk label.
					if (full == 6) {
						StringBuilder sb = new StringBuilder(context.getString(2131755440));
						if (bible == 0) {
							sb.append(" ").append(context.getString(2131755535));
						} else if (initialCall == 0) {
							sb.append(" ").append(context.getString(2131755545));
						} else if (returnVisit == 0) {
							sb.append(" ").append(context.getString(2131755553));
						} else if (studentSpeech == 0) {
							sb.append(" ").append(context.getString(2131755537));
						} else if (explaining == 0) {
							sb.append(" ").append(context.getString(2131755539));
						} else if (talk == 0) {
							sb.append(" ").append(context.getString(2131755557));
						} else if (assist == 0) {
							sb.append(" ").append(context.getString(2131755446));
						}
						txtView.setText(sb.toString());
					} else {
						StringBuilder sb = new StringBuilder();
						if (bible == 1) {
							sb.append(", ").append(context.getString(2131755535));
						}
						if (initialCall == 1) {
							sb.append(", ").append(context.getString(2131755545));
						}
						if (returnVisit == 1) {
							sb.append(", ").append(context.getString(2131755553));
						}
						if (studentSpeech == 1) {
							sb.append(", ").append(context.getString(2131755537));
						}
						if (explaining == 1) {
							sb.append(", ").append(context.getString(2131755539));
						}
						if (talk == 1) {
							sb.append(", ").append(context.getString(2131755557));
						}
						if (assist == 1) {
							sb.append(", ").append(context.getString(2131755446));
						}
						if (sb.length() > 0) {
							// Drops the leading ", " of the first listed part.
							txtView.setText(sb.substring(2));
						} else {
							txtView.setText("");
						}
					}
				}
			} else {
				if ((assist == 1) && (initialCall == 1) && (returnVisit == 1) && (studentSpeech == 1) && (explaining == 1)) {
					txtView.setText(2131755439);
				} else if ((assist == 1) && (initialCall == 0) && (returnVisit == 0) && (studentSpeech == 0) && (explaining == 0)) {
					txtView.setText(2131755448);
				} else if ((assist == 0) && (initialCall == 0) && (returnVisit == 0) && (studentSpeech == 0) && (explaining == 0)) {
					txtView.setText(2131755441);
				} else {
					int full = initialCall + returnVisit + studentSpeech + explaining + assist;
					// For the five-flag case, four set means one missing, which the chain below
					// names.
					if (full == 4) {
						StringBuilder sb = new StringBuilder(context.getString(2131755440));
						if (initialCall == 0) {
							sb.append(" ").append(context.getString(2131755545));
						} else if (returnVisit == 0) {
							sb.append(" ").append(context.getString(2131755553));
						} else if (studentSpeech == 0) {
							sb.append(" ").append(context.getString(2131755537));
						} else if (explaining == 0) {
							sb.append(" ").append(context.getString(2131755539));
						} else if (assist == 0) {
							sb.append(" ").append(context.getString(2131755446));
						}
						txtView.setText(sb.toString());
					} else {
						StringBuilder sb = new StringBuilder();
						if (initialCall == 1) {
							sb.append(", ").append(context.getString(2131755545));
						}
						if (returnVisit == 1) {
							sb.append(", ").append(context.getString(2131755553));
						}
						if (studentSpeech == 1) {
							sb.append(", ").append(context.getString(2131755537));
						}
						if (explaining == 1) {
							sb.append(", ").append(context.getString(2131755539));
						}
						if (assist == 1) {
							sb.append(", ").append(context.getString(2131755446));
						}
						if (sb.length() > 0) {
							txtView.setText(sb.substring(2));
						} else {
							txtView.setText("");
						}
					}
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Maps the current sort menu to the column used by the list adapter.
	 *
	 * @return Column to sort by, or {@code null} for other sorts.
	 */
	private String getSortColumn() {
		// Only sorts 11 and 12 map to a column. Every other sort passes null, and the adapter gets
		// no sort column.
		String result = null;
		switch (sortMenu) {
			case 11:
				result = "FullName";
				break;

			case 12:
				result = "LastName";
				break;
		}

		return result;
	}

	/**
	 * Builds the date label of an assignment: date, day of week, optional start hour and optional frequency.
	 */
	private static String buildAssignmentLabel(Context context, CalendarDate date, View view, Cursor cursor, String columnSuffix, boolean includeHour, boolean includeFrequency) {
		// For example, suffix "Prev" reads DayOfWeekPrev and HourStartPrev, giving "date (day
		// hour)" followed by " • frequency" unless the frequency is the default 100.
		StringBuilder sb = new StringBuilder(date.toDisplayName(context));
		sb.append(" (");
		sb.append(getDayOfWeekName(context, cursor, "DayOfWeek" + columnSuffix));
		if (includeHour) {
			sb.append(" ").append(cursor.getString(cursor.getColumnIndexOrThrow("HourStart" + columnSuffix)));
		}
		sb.append(")");

		if (includeFrequency) {
			final int frequency = cursor.getInt(cursor.getColumnIndexOrThrow("Frequency"));
			if (frequency != 100) {
				sb.append(" \u2022 ").append(formatFrequency(context, frequency));
			}
		}

		return sb.toString();
	}

	private ListAdapterBase createAdapter() {
		return buildAdapter(context, this, imageLoader, entityId, idMenu, groupBy, sortColumn, sortMenu, filerParent, assignmentArgs, listMode);
	}

	private static String getDayOfWeekName(Context context, Cursor cursor, String whichDay) {
		return DateUtils.dayOfWeekName(context, cursor.getInt(cursor.getColumnIndexOrThrow(whichDay)));
	}

	private static ListAdapterBase createDefaultAdapter(Context context, ContactImageLoader imageLoader, ListMode listMode) {
		// These values (idMenu 0, sort 23, no assignment bundle) always select the default branch
		// of buildAdapter.
		return buildAdapter(context, null, imageLoader, -2L, 0, false, "FullName", 23, false, null, listMode);
	}

	/**
	 * Despite its name, this checks the -220 option, not the assistant flag.
	 */
	private boolean hasAssistantArgs() {
		return hasMidweekOption(assignmentArgs);
	}

	public static ListAdapterBase createBrothersAdapter(final Context context, final ContactImageLoader imageLoader) {
		return createDefaultAdapter(context, imageLoader, ListMode.Brothers);
	}

	/** The arguments fix the selection when they carry the -220 option. */
	public static boolean hasFixedSelection(Bundle args) {
		return hasMidweekOption(args);
	}

	/**
	 * Identifies whether the assignment arguments carry the option value -220.
	 *
	 * @param bundle Assignment argument bundle.
	 *
	 * @return {@code true} when the option is set.
	 */
	public static boolean hasMidweekOption(Bundle bundle) {
		// A null bundle counts as no option.
		boolean result = false;

		if (bundle == null) {
			result = false;
		} else if (bundle.getInt("Option") == -220) {
			result = true;
		}

		return result;
	}

	public static ListAdapterBase createGroupAdapter(final Context context, final ContactImageLoader imageLoader) {
		List<String> columns = new ArrayList<>();
		List<Integer> headers = new ArrayList<>();

		columns.add("IdContact");
		headers.add(Integer.valueOf(2131296648));

		columns.add("FullName");
		headers.add(Integer.valueOf(2131296848));

		columns.add("GroupDesc");
		headers.add(Integer.valueOf(2131296852));

		final boolean hasContactsPermission = CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);

		SimpleListAdapter adapter = new SimpleListAdapter(context, 2131493051, null, columns, headers, 0, "FullName");
		// Only the photo is bound here. Name and group text use the default binding.
		adapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int colIndex) {
				boolean result = false;

				if (colIndex == cursor.getColumnIndex("IdContact")) {
					result = loadContactPhoto(imageLoader, hasContactsPermission, view, cursor, colIndex);
				}

				return result;
			}
		});

		return adapter;
	}

	public static ListAdapterBase createPublishersAdapter(final Context context, final ContactImageLoader imageLoader) {
		return createDefaultAdapter(context, imageLoader, ListMode.Publishers);
	}

	public static ListAdapterBase createStudentsAdapter(final Context context, final ContactImageLoader imageLoader) {
		return createDefaultAdapter(context, imageLoader, ListMode.Students);
	}

	/**
	 * Builds the task that writes the current list to a workbook and hands it over for import.
	 *
	 * @return Runnable that creates the import data on a background thread.
	 */
	private Runnable createImportRunnable(final ExportCallback callback, final int menuId, final Activity activity, final String fileName, final String adHoc, final String image) {
		return new Runnable() {
			@Override
			public void run() {
				// Error and Exception are both caught and logged so a failure does not escape the
				// background thread.
				try {
					ExportSession helper = ExportFileHelper.openSession(activity);

					// Nothing is written when startExport declines. The workbook is handed on only
					// when the sheet was written successfully.
					if (helper.startExport(activity, ExportFileHelper.callbackKey(callback))) {
						ErrorLogger.showLongToast(activity, activity.getString(2131755282));
						TableBuilder workbook = new TableBuilder();

						if (exportMeetingSheet(workbook, activity, listMode, searchQuery, new CommonUtils.QueryArgs(entityId),
											idMenu, assignmentArgs)) {
							String listName;
							if (listMode == ListMode.Brothers) {
								listName = activity.getString(2131755608);
							} else if (listMode == ListMode.Students) {
								listName = activity.getString(2131755580);
							} else {
								listName = activity.getString(2131755883);
							}

							String logFile = GroupActivityHelper.exportFileName(listMode, entityId, idMenu);

							ImportPreference.sendReadyToImport(callback, activity, workbook, helper, logFile, listName, adHoc, entityId);
						}
					}
				} catch (Error err) {
					ErrorLogger.logError(err, activity);
				} catch (Exception e) {
					ErrorLogger.logException(e, activity);
				}
			}
		};
	}

	/**
	 * Builds the export task for the current list.
	 *
	 * @return Runnable that exports the current list.
	 */
	private Runnable createExportRunnable(final ExportCallback callback, final int menuId, final Activity activity, final String fileName, final String adHoc, final String calendarName, final String image) {
		return new ScheduleLoadTask(MeetingListFragment.this, activity,
						image, menuId, calendarName, callback, fileName, adHoc);
	}

	/**
	 * Builds the task that exports publishers grouped by field service group.
	 *
	 * @param callback Export callback.
	 * @param activity Activity used to write the export file.
	 * @param whereClause Sort clause appended after the group column.
	 *
	 * @return Runnable that generates the group workbook.
	 */
	private Runnable createGroupDescRunnable(final ExportCallback callback, final Activity activity, final String whereClause) {
		return new Runnable() {
			@Override
			public void run() {
				ExportSession helper = ExportFileHelper.openSession(activity);

				if (helper.checkStorage(activity, callback)) {
					ScheduleDatabase scheduleDb = new ScheduleDatabase(activity, true);
					Cursor cursor = null;

					try {
						// GroupDesc leads the sort so rows of one group come one after another.
						// The loop below starts a new column block each time the group text
						// changes, so a group whose rows were not adjacent would get two blocks.
						String sortClause = "GroupDesc," + whereClause;
						scheduleDb.open();

						cursor = scheduleDb.queryPublishers("", sortClause, -2L, 0, false, null);
						// A null or empty cursor produces no workbook and no export. The finally
						// block still closes the database.
						if ((cursor != null) && cursor.moveToFirst()) {
							final int colIndexGroupDesc = cursor.getColumnIndex("GroupDesc");
							final int colIndexIdGroup = cursor.getColumnIndex("idGroup");
							final int colIndexFullName = cursor.getColumnIndex("FullName");
							final int colIndexStatus = cursor.getColumnIndex("Status");
							final int colIndexPioneer = cursor.getColumnIndex("Pioneer");
							final String tit = activity.getString(2131755885);

							TableBuilder workbook = new TableBuilder();
							TableBuilder.TableModel sheet = workbook.addSheet();

							TableBuilder.CellSpan titleSpan = sheet.createStyle();
							TableBuilder.CellFill fill1 = sheet.style.createFill();
							titleSpan.fill = fill1;
							fill1.bold = true;
							fill1.fontSize = 14;
							TableBuilder.CellAlignment.VerticalAlignment vertical;
							TableBuilder.CellAlignment.HorizontalAlignment horizontal;
							// The vertical and horizontal values are captured here so the group
							// and mark styles below reuse the same alignment.
							titleSpan.alignment = new TableBuilder.CellAlignment(vertical = TableBuilder.CellAlignment.VerticalAlignment.Center,
									horizontal = TableBuilder.CellAlignment.HorizontalAlignment.Center);
							titleSpan.background = sheet.colorOf("#A4C2F4");

							TableBuilder.TableModel.RowWriter titleRow = sheet.rowWriter();
							titleRow.setHeight(30.0F);
							titleRow.cell(0, tit).apply(titleSpan);
							sheet.rowAt(3).setHeight(48.0F);

							TableBuilder.CellSpan groupSpan = sheet.createStyle();
							TableBuilder.CellFill fill2 = sheet.style.createFill();
							groupSpan.fill = fill2;
							fill2.bold = true;
							fill2.fontSize = 12;
							groupSpan.alignment = new TableBuilder.CellAlignment(vertical, horizontal);
							groupSpan.background = sheet.colorOf("#C9DAF8");

							TableBuilder.CellSpan markSpan = sheet.createStyle();
							TableBuilder.CellFill fill3 = sheet.style.createFill();
							markSpan.fill = fill3;
							fill3.italic = true;
							fill3.color = new TableBuilder.ColorValue("#999999");
							markSpan.alignment = new TableBuilder.CellAlignment(horizontal);
							markSpan.background = sheet.colorOf("#F3F3F3");

							// Only the first character of each label is used as a mark. An empty
							// label would make substring(0, 1) throw.
							final String inactive = activity.getString(2131755469).substring(0, 1);
							final String unbaptized = activity.getString(2131755565).substring(0, 1);
							final String pioneer = activity.getString(2131755490).substring(0, 1);

							// Each group gets its own block of columns, all starting at row 4
							TableBuilder.TableModel.RowWriter groupRow = sheet.rowAt(4);
							groupRow.setHeight(20.0F);
							int rowIndex = groupRow.index;
							// Every group gets a block of three columns: status mark, name,
							// spacer. Starting at -3 puts the first group at column 0 (0 = -3 +
							// 3). Later groups go to 3, 6 and so on, with names at 1, 4, 7 and
							// spacers at 2, 5, 8.
							int column = -3;
							String groupName = null;

							while (true) {
								String groupDesc;

								// Rows without an idGroup are all collected under one fixed label,
								// whatever their GroupDesc holds.
								if (cursor.isNull(colIndexIdGroup)) {
									groupDesc = activity.getString(2131755066);
								} else {
									groupDesc = StringUtils.normalize(cursor.getString(colIndexGroupDesc));
								}

								int groupColumn;
								// A change of group text opens a new block on the header row. The
								// header is merged across the mark and name columns, and rowIndex
								// goes back to the header row so the group's people are listed
								// under it.
								if (!StringUtils.equalsNullable(groupName, groupDesc)) {
									groupColumn = column + 3;
									groupRow.cell(groupColumn, groupDesc).apply(groupSpan);
									int headerRow = groupRow.index;
									int nameColumn = column + 4;
									sheet.mergeRange(groupColumn, headerRow, nameColumn, headerRow);
									sheet.setColumnWidth(groupColumn, 2.96F);
									sheet.setColumnWidth(nameColumn, 21.92F);
									sheet.setColumnWidth(column + 5, 2.22F);
									rowIndex = groupRow.index;
								} else {
									// Same group as the previous row: keep its column block and
									// keep adding rows under the previous person.
									groupDesc = groupName;
									groupColumn = column;
								}

								// Each person goes one row below the previous one within the
								// current block. Blocks never share rows with each other except by
								// row index.
								rowIndex++;
								TableBuilder.TableModel.RowWriter row = sheet.createRow(rowIndex);

								String status;
								// Status 4 gives the elder mark and status 3 the ministerial servant
								// mark. The pioneer mark is appended to either, so a row can carry
								// two letters, or one letter when only Pioneer is set.
								if (cursor.getInt(colIndexStatus) == 4) {
									status = inactive;
								} else if (cursor.getInt(colIndexStatus) == 3) {
									status = unbaptized;
								} else {
									status = "";
								}
								if (cursor.getInt(colIndexPioneer) == 1) {
									status = status.concat(pioneer);
								}

								row.cell(groupColumn, status).apply(markSpan);
								int nameColumn = groupColumn + 1;
								row.cell(nameColumn, cursor.getString(colIndexFullName));

								// After the last row, the title on row 1 is merged from column 0
								// to the last name column, and today's date is written
								// right-aligned in that column on row 2. The export runs only
								// once, here.
								if (!cursor.moveToNext()) {
									sheet.mergeRange(0, 1, nameColumn, 1);

									TableBuilder.CellSpan dateSpan = sheet.createStyle();
									(dateSpan.fill = sheet.style.createFill()).italic = true;
									dateSpan.alignment = new TableBuilder.CellAlignment(TableBuilder.CellAlignment.HorizontalAlignment.Right);

									TableBuilder.TableModel.RowWriter body = sheet.rowAt(2);
									body.cell(nameColumn, DateUtils.today().toDisplayName(activity)).apply(dateSpan);
									body.setRowSpan(groupColumn + 2);

									Uri uri = helper.buildUri(activity, workbook, tit);
									if (uri != null) {
										ExportFileHelper.exportFile(callback, uri, activity, activity.getString(2131755883), tit,
														GroupActivityHelper.EXPORT_TYPE, 2131230916, null,
														GroupActivityHelper.privilegeFlagsOf(activity));
									}
									break;
								}

								// The current group and column are remembered so the next row can
								// tell whether it starts a new block.
								groupName = groupDesc;
								column = groupColumn;
							}
						}
					} catch (Error err) {
						ErrorLogger.logError(err, activity);
					} catch (Exception e) {
						ErrorLogger.logException(e, activity);
					} finally {
						// The database and cursor are closed on every path, including after a
						// logged failure.
						scheduleDb.close();

						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		};
	}

	/**
	 * Applies the current sort menu selection and derives the sortable column name.
	 *
	 * @param sortMenu Sort menu value selected by the user.
	 * @param sortAscending Whether sorting should use ascending order.
	 * @param idMenu Schedule menu item currently selected.
	 */
	private void applySortState(int sortMenu, boolean sortAscending, int idMenu) {
		this.idMenu = idMenu;
		this.sortMenu = sortMenu;
		this.sortAscending = sortAscending;
		// This must run after sortMenu is assigned, because getSortColumn reads the field and not
		// the argument.
		this.sortColumn = getSortColumn();
	}

	/**
	 * Builds the sort clause for the current list state.
	 */
	private String buildSelectColumns() {
		// The -220 option check is passed to buildQuery as its assistant flag.
		return buildQuery(context, sortMenu, sortAscending, idMenu, groupBy,
						listMode, hasAssistantArgs());
	}

	/**
	 * Appends a privilege label and its frequency when the privilege is enabled.
	 *
	 * @param context Context used to resolve strings.
	 * @param sb Content being built.
	 * @param cursor Database cursor.
	 * @param colIndexFlag Index of the column containing the privilege flag.
	 * @param frequencyName Frequency column name, or {@code null} when there is none.
	 * @param labelId Label resource identifier.
	 */
	private static void appendFrequencyText(Context context, StringBuilder sb, Cursor cursor, int colIndexFlag, String frequencyName, int labelId) {
		// Nothing is appended unless the flag is exactly 1. A missing frequency column name or a
		// null frequency adds only the label.
		if (cursor.getInt(colIndexFlag) == 1) {
			if (sb.length() > 0) {
				sb.append("<br></br>");
			}
			sb.append(CommonUtils.highlight(context, context.getString(labelId), 2131099754));

			if (frequencyName != null) {
				final int colIndex = cursor.getColumnIndexOrThrow(frequencyName);
				if (!cursor.isNull(colIndex)) {
					int frequency = cursor.getInt(colIndex);

					if (frequency == 0) {
						sb.append(" (");
						sb.append(CommonUtils.formatColored(context, 2131755662, 2131099705));
						sb.append(")");
					} else if (frequency != 100) {
						sb.append(" (");
						sb.append(GroupActivityHelper.formatPercent(frequency));
						sb.append(")");
					}
				}
			}
		}
	}

	/**
	 * Sort 12 and unknown sorts return early without finish. Sort 23 adds nothing but still runs
	 * finish. Sorts 5 to 8 add ordering only when idMenu is -2000.
	 */
	public static String buildQuery(final Context context, int sortMenu, boolean sortAscending, int idMenu, boolean groupBy, ListMode listMode, Boolean hasAssistantFlag) {
		DbHandle.QueryBuilder builder = new DbHandle.QueryBuilder("students", sortAscending);
		final String minTime = "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")");

		switch (sortMenu) {
			case 5:
				if (idMenu == -2000) {
					builder.addFlagOnly(null, "AssignmentAssistant");
					// Times are ordered opposite to the requested direction. The smaller of the
					// next and previous times comes first, and each time is then used alone as a
					// tie-breaker.
					builder.addOrder(null, minTime, !sortAscending);
					builder.addOrder(null, "TimeNext", !sortAscending);
					builder.addOrder(null, "TimePrev", !sortAscending);
				}
				break;

			case 6:
				if (idMenu == -2000) {
					builder.addOrder(null, minTime, !sortAscending);
					builder.addOrder(null, "TimeNext", !sortAscending);
					builder.addOrder(null, "TimePrev", !sortAscending);
				}
				break;

			case 7:
				if (idMenu == -2000) {
					builder.addOrder(null, "TimeLast", !sortAscending);
					// The assignment number follows the requested direction as a tie-breaker after
					// the last time.
					builder.addOrder(null, "AssignmentNumber", sortAscending);
				}
				break;

			case 8:
				if (idMenu == -2000) {
					// hasAssistantFlag is unboxed here, so it must not be null when sort 8 runs
					// with idMenu -2000.
					if (hasAssistantFlag) {
						builder.addOrder(null, "TimeLast", !sortAscending);
					}
					builder.addOrder(null, minTime, !sortAscending);
					builder.addOrder(null, "TimeNext", !sortAscending);
					builder.addOrder(null, "TimePrev", !sortAscending);
					builder.addOrder(null, "HourStart".concat("Next"), sortAscending);
					builder.addOrder(null, "HourStart".concat("Prev"), sortAscending);

					if (!hasAssistantFlag) {
						// Without the assistant flag, rows are further ordered by the total of the
						// four partner counts.
						builder.addOrder(null, "PartnerCount1+PartnerCount2+PartnerCount3+PartnerCount4", sortAscending);
						builder.addOrder(null, "_id".concat("Next"), sortAscending);
						builder.addOrder(null, "_id".concat("Prev"), sortAscending);
					}
				}
				break;

			case 12:
				builder.addTerminal(false);
				return builder.toString();

			case 13:
				builder.addField("Birth");
				break;

			case 21:
				builder.addField("Bapt");
				break;

			case 22:
				if (listMode == ListMode.Students) {
					builder.addSumField("Frequency");
					break;
				}
				if (idMenu == -2000) {
					builder.addSumField("Frequency");
					break;
				}
				if (listMode == ListMode.Brothers) {
					final GroupActivityHelper.PrivilegeFlags privileges = new GroupActivityHelper.PrivilegeFlags(context);
					// A grouped brothers list sums the frequency columns as separate fields. An
					// ungrouped list builds one expression below.
					if (isGroupingEnabled(idMenu, groupBy)) {
						if (privileges.hasChairmanRole && !privileges.hasAssistantRole && !privileges.hasFullRole) {
							builder.addSumField("ChairmanFrequency");
							break;
						}

						builder.addSumField("PrayersFrequency");

						if (privileges.hasFullRole) {
							builder.addSumField("ChairmanLAMMFrequency");
							builder.addSumField("TreasuresFrequency");
							builder.addSumField("GemsFrequency");
							builder.addSumField("DiscussionFrequency");
							builder.addSumField("CounselorFrequency");
							builder.addSumField("LivingFrequency");
							builder.addSumField("CongregationBSFrequency");
							builder.addSumField("ReaderBSFrequency");
						}

						if (privileges.hasAssistantRole || privileges.hasChairmanRole) {
							builder.addSumField("ChairmanFrequency");
							builder.addSumField("ReaderWFrequency");
						}
						break;
					}

					String selectField;

					if (privileges.hasChairmanRole && !privileges.hasAssistantRole && !privileges.hasFullRole) {
						selectField = " IfNull(".concat("ChairmanFrequency").concat(", 100)");
					} else {
						// Null frequencies count as the default 100. For example, a null
						// PrayersFrequency with ChairmanFrequency 50 gives 100 + 50 = 150.
						selectField = "IfNull(".concat("PrayersFrequency".concat(", 100)"));

						if (privileges.hasFullRole) {
							selectField = selectField.concat("+ IfNull(").concat("ChairmanLAMMFrequency").concat(", 100)")
											.concat("+ IfNull(").concat("TreasuresFrequency").concat(", 100)")
											.concat("+ IfNull(").concat("GemsFrequency").concat(", 100)")
											.concat("+ IfNull(").concat("DiscussionFrequency").concat(", 100)")
											.concat("+ IfNull(").concat("CounselorFrequency").concat(", 100)")
											.concat("+ IfNull(").concat("LivingFrequency").concat(", 100)")
											.concat("+ IfNull(").concat("CongregationBSFrequency").concat(", 100)")
											.concat("+ IfNull(").concat("ReaderBSFrequency").concat(", 100)");
						}

						if (privileges.hasAssistantRole || privileges.hasChairmanRole) {
							selectField = selectField.concat("+ IfNull(").concat("ChairmanFrequency").concat(", 100)")
											.concat("+ IfNull(").concat("ReaderWFrequency").concat(", 100)");
						}
					}

					builder.addSumField(selectField);
					break;
				}
				if (listMode == ListMode.Publishers) {
					if (isGroupingEnabled(idMenu, groupBy)) {
						builder.addSumField("PublicWitnessingFrequency");
						builder.addSumField("FieldServiceMeetingFrequency");
					} else {
						// The same rule applies to publishers: each missing frequency counts as
						// 100 in the sum.
						builder.addSumField("IfNull(".concat("PublicWitnessingFrequency".concat(", 100)")
								.concat("+ IfNull(").concat("FieldServiceMeetingFrequency").concat(", 100)")));
					}
				}
				break;

			case 23:
				break;

			default:
				builder.addDefault(false);
				return builder.toString();
		}

		builder.finish(context, false);

		return builder.toString();
	}

	private static void appendFrequencyByName(Context context, StringBuilder text, Cursor cursor, String colName, String nameFrequency, int id) {
		appendFrequencyText(context, text, cursor, cursor.getColumnIndexOrThrow(colName), nameFrequency, id);
	}

	/**
	 * The extra flag is always passed as false, so only groupBy and idMenu decide here.
	 */
	public static boolean isGroupingEnabled(int idMenu, boolean groupByFilter) {
		return isGroupingActive(idMenu, groupByFilter, false);
	}

	/**
	 * Restarts the loader with the current filters and sort state.
	 */
	public void reload() {
		startLoader(false, loaderManager());
	}

	/**
	 * Applies new list arguments and reloads or rebuilds the adapter when needed.
	 *
	 * @param entityId Selected entity identifier.
	 * @param sortMenu Sort menu value currently selected.
	 * @param sortAscending Whether sorting is ascending.
	 * @param idMenu Schedule menu item selected by the user.
	 * @param groupBy Whether grouping by group name is enabled.
	 */
	public void updateArguments(long entityId, int sortMenu, boolean sortAscending, int idMenu, boolean groupBy) {
		// The old field values must be compared before they are overwritten below. A change in
		// grouping, in date-sort type or in the -2000 menu each changes the column set or layout,
		// so the adapter has to be rebuilt, not just reloaded.
		if (isGroupingEnabled(this.idMenu, this.groupBy) != isGroupingEnabled(idMenu, groupBy)) {
			pendingUpdate = true;
		} else if (isMidweekType(this.sortMenu) != isMidweekType(sortMenu)) {
			pendingUpdate = true;
		} else if ((this.idMenu == -2000) ^ (idMenu == -2000)) {
			pendingUpdate = true;
		}

		// pendingUpdate is not cleared when the view is not ready. It stays set until
		// rebuildAdapter runs on a later call.
		this.entityId = entityId;
		this.groupBy = groupBy;

		applySortState(sortMenu, sortAscending, idMenu);

		if (isViewReady()) {
			if (pendingUpdate) {
				// The old adapter is detached before the loader restarts, so rows of the new query
				// are never bound by a binder built for the previous columns.
				setAdapter(null);
			}

			reload();

			if (pendingUpdate) {
				rebuildAdapter();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("IdMenuSort", sortMenu);
		outState.putBoolean("sortASC", sortAscending);
		outState.putBoolean("GroupBy", groupBy);
		outState.putInt(itemKey, idMenu);
		outState.putLong("idFamily", familyId);
		outState.putBoolean(filerParentKey, filerParent);
		outState.putBoolean(editingModeKey, editingMode);
		outState.putInt(listModeKey, listMode.getValue());
		// Only publisher lists without the -220 option pass their assignment bundle through
		// prepareBundle before it is saved.
		if ((listMode == ListMode.Publishers) && !hasMidweekOption(assignmentArgs) && (assignmentArgs != null)) {
			prepareBundle(assignmentArgs);
		}
		outState.putBundle("Assignment", assignmentArgs);

		outState.putString(SORT_KEY, buildSelectColumns());
	}

	public void setEntityId(long entityId) {
		updateArguments(entityId, this.sortMenu, this.sortAscending, idMenu, groupBy);
	}

	/**
	 * Stores whether grouped rows should be displayed.
	 *
	 * @param groupBy Whether grouping by group name is enabled.
	 */
	public void setGroupBy(boolean groupBy) {
		updateArguments(entityId, this.sortMenu, this.sortAscending, idMenu, groupBy);
	}

	public void setIdMenu(int idMenu) {
		updateArguments(entityId, this.sortMenu, this.sortAscending, idMenu, groupBy);
	}

	public void setSortMenu(int sortMenu, boolean sortAscending) {
		updateArguments(entityId, sortMenu, sortAscending, idMenu, groupBy);
	}

	/**
	 * Recreates the list adapter after settings that require a different layout.
	 */
	public void rebuildAdapter() {
		// Pending photo loads are cleared before views are bound by the new adapter.
		imageLoader.clear();

		setAdapter(listAdapter = createAdapter());

		pendingUpdate = false;
	}

	/**
	 * Restores the checked rows passed in the assignment arguments.
	 *
	 * @param savedInstanceState Saved fragment state bundle.
	 */
	@Override
	public void restoreListIds(Bundle savedInstanceState) {
		super.restoreListIds(savedInstanceState);

		if ((assignmentArgs != null) && assignmentArgs.containsKey("ListIds")) {
			restoreCheckedIds(assignmentArgs.getLongArray("ListIds"));
		}
	}

	/**
	 * Creates the background loader that queries the list data.
	 *
	 * @param id Requested loader identifier.
	 * @param args Saved list state.
	 *
	 * @return Loader instance for the list data.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new MeetingCursorLoader(context, args);
	}

	public void setSearchText(String searchText) {
		if (!this.searchText.equals(searchText)) {
			this.searchText = searchText;

			reload();
		}
	}

	/**
	 * Initializes the fragment and contact image loader.
	 *
	 * @param savedInstanceState Saved fragment state bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasMenu = true;

		imageLoader = new ContactImageLoader(context);

		// This only applies when configure ran before onCreate, since that is where assignmentArgs
		// is set.
		if (assignmentArgs != null) {
			emptyTextRes = 2131755084;
		}
	}

	/**
	 * Stores sort, grouping, family and assignment settings used to build the list.
	 *
	 * @param entityId Selected entity identifier.
	 * @param sortMenu Sort menu value currently selected.
	 * @param sortAscending Whether sorting is ascending.
	 * @param idMenu Schedule menu item selected by the user.
	 * @param groupBy Whether grouping by group name is enabled.
	 * @param loadAllSelectItems Value stored in the base list fragment flag.
	 * @param familyId Family identifier filter, or 0 when unused.
	 * @param familyName Family display name.
	 * @param filerParent Whether the list filters by family parent.
	 * @param editingMode Whether edit selection mode is active.
	 * @param assignmentArgs Assignment context of the list.
	 */
	public void configure(long entityId, int sortMenu, boolean sortAscending, int idMenu, boolean groupBy,
									boolean loadAllSelectItems, long familyId, String familyName, boolean filerParent,
									boolean editingMode, Bundle assignmentArgs) {
		applySortState(sortMenu, sortAscending, idMenu);
		this.entityId = entityId;

		this.groupBy = groupBy;

		this.extraFlag = loadAllSelectItems;

		this.familyId = familyId;
		this.familyName = familyName;
		this.filerParent = filerParent;
		this.editingMode = editingMode;
		this.assignmentArgs = assignmentArgs;

		// configure always resets the mode to Students. The configureX methods therefore set their
		// own mode after calling it, and that order must be kept.
		this.listMode = ListMode.Students;
	}

	/**
	 * Configures the fragment to list the students of one family.
	 *
	 * @param idContact Family identifier.
	 * @param contactName Family display name.
	 * @param filerParent Whether the list filters by family parent.
	 * @param editingMode Whether edit selection mode is active.
	 */
	public void configureStudents(long idContact, String contactName, boolean filerParent, boolean editingMode) {
		// Family student lists use entity -2, sort 23 and idMenu 0, with no assignment bundle.
		configure(-2L, 23, true, 0, false, false,
						idContact, contactName, filerParent, editingMode, null);
	}

	/**
	 * Configures the fragment to show assignment rows.
	 *
	 * @param entityId Selected entity identifier.
	 * @param sortMenu Sort menu value currently selected.
	 * @param sortAscending Whether sorting is ascending.
	 * @param idMenu Schedule menu item selected by the user.
	 * @param groupBy Whether grouping by group name is enabled.
	 * @param assignmentArgs Assignment context of the list.
	 */
	public void configureAssignments(long entityId, int sortMenu, boolean sortAscending, int idMenu, boolean groupBy, Bundle assignmentArgs) {
		// Assignment lists always pass true for the base fragment flag and use no family filter.
		configure(entityId, sortMenu, sortAscending, idMenu, groupBy, true, 0L, null, false, false, assignmentArgs);

		this.listMode = ListMode.Assignments;
	}

	/**
	 * Clears the contact image loader when the fragment pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Pending photo loads are dropped while the fragment is paused.
		imageLoader.clear();
	}

	public void checkAll() {
		selectAll();
	}

	public void uncheckAll() {
		selectNone();
	}

	/** The checked rows' ids, separated by commas: what the assignments page sends. */
	public String getAssignmentsText() {
		return getCheckedIds();
	}

	/**
	 * Collects the ids of checked contacts that have an e-mail address and unchecks the others.
	 *
	 * @return Contact ids separated by commas.
	 */
	public String getSelectedEmails() {
		StringBuilder email = new StringBuilder();
		StringBuilder fail = new StringBuilder();
		int colIndexEmail = -1;
		int colIndexId = -1;
		int colIndexName = -1;

		// Column indexes are looked up once, from the first checked row, because all rows share
		// the same cursor columns.
		for (int iA = 0; iA < listView.getCount(); iA++) {
			if (listView.isItemChecked(iA)) {
				Object obj = listView.getItemAtPosition(iA);
				if (obj instanceof Cursor) {
					Cursor cursor = (Cursor) obj;

					if (colIndexEmail == -1) {
						colIndexEmail = cursor.getColumnIndexOrThrow("Email");
					}
					if (colIndexId == -1) {
						colIndexId = cursor.getColumnIndexOrThrow("_id");
					}
					if (colIndexName == -1) {
						colIndexName = cursor.getColumnIndexOrThrow("FullName");
					}

					if (!cursor.isNull(colIndexEmail)) {
						email.append(",").append(cursor.getLong(colIndexId));
					} else {
						// Checked rows without an e-mail are unchecked and named in a single
						// toast.
						fail.append(", ").append(cursor.getString(colIndexName));

						setItemChecked(cursor.getLong(colIndexId), iA, false);
					}
				}
			}
		}

		if (fail.length() > 0) {
			ErrorLogger.showToast(context, StringUtils.formatString(context, 2131755671, fail.substring(2)));
		}

		// substring(1) drops the leading comma; for example, ids 3 and 7 give "3,7". With no
		// e-mail at all the result is an empty string.
		return email.length() > 0 ? email.substring(1) : "";
	}

	/**
	 * Configures the fragment to list brothers.
	 */
	public void configureOthers(long idContact, int sortMenu, boolean sortAscending, int idMenu, boolean groupBy, boolean loadAllSelectItems, Bundle assignmentArgs) {
		configure(idContact, sortMenu, sortAscending, idMenu, groupBy, loadAllSelectItems, 0L, null, false, false, assignmentArgs);

		this.listMode = ListMode.Brothers;
	}

	/**
	 * Configures the fragment to list publishers.
	 */
	public void configurePublishers(long idContact, int sortMenu, boolean sortAscending, int idMenu, boolean groupBy, boolean loadAllSelectItems, Bundle assignmentArgs) {
		configure(idContact, sortMenu, sortAscending, idMenu, groupBy, loadAllSelectItems, 0L, null, false, false, assignmentArgs);

		this.listMode = ListMode.Publishers;
	}

	/**
	 * Restores sort, grouping, mode and assignment values from a saved bundle.
	 *
	 * @param savedInstanceState Saved fragment state bundle.
	 */
	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		sortMenu = savedInstanceState.getInt("IdMenuSort");
		sortAscending = savedInstanceState.getBoolean("sortASC");
		groupBy = savedInstanceState.getBoolean("GroupBy");
		idMenu = savedInstanceState.getInt(itemKey);

		familyId = savedInstanceState.getLong("idFamily");
		filerParent = savedInstanceState.getBoolean(filerParentKey);
		editingMode = savedInstanceState.getBoolean(editingModeKey);
		// An unknown saved value restores the Students mode.
		listMode = ListMode.fromValue(savedInstanceState.getInt(listModeKey));
		assignmentArgs = savedInstanceState.getBundle("Assignment");
	}

	/**
	 * Shows the list header, creates the adapter and starts the loader.
	 */
	@Override
	public void populateList() {
		// The family header takes precedence. The assignment header is shown only when there is no
		// family filter and ShowHeader is set.
		if ((familyId != 0L) && !filerParent) {
			if (isHeaderVisible()) {
				showHeader(true, StringUtils.formatString(context, 2131755473, familyName));
			}
		} else if ((assignmentArgs != null) && assignmentArgs.getBoolean("ShowHeader", false) && isHeaderVisible()) {
			CalendarDate cal = new CalendarDate(assignmentArgs);
			// An empty date in the bundle falls back to today.
			if (cal.isEmpty()) {
				cal = DateUtils.today();
			}
			StringBuilder sb = new StringBuilder(cal.toDisplayName(context));

			if (listMode == ListMode.Publishers) {
				sb.append(" (").append(cal.toShortText(context));

				// The start hour is shown only when the bundle carries no end hour.
				if (!assignmentArgs.containsKey("HourEnd")) {
					final String start = assignmentArgs.getString("HourStart");
					if (!StringUtils.isEmpty(start)) {
						sb.append(" ").append(start);
					}
				}
				sb.append(")");
			}

			String title;
			if (isAssistantMode()) {
				if (assignmentArgs.containsKey("idStudent")) {
					title = context.getString(2131755447, assignmentArgs.getString("StudentName"));
				} else {
					title = context.getString(2131755446);
				}
			} else {
				if (assignmentArgs.containsKey("Assignment")) {
					title = MeetingPartsFragment.buildAssignmentTitle(context, assignmentArgs.getInt("Assignment"), cal);
				} else if (assignmentArgs.containsKey("Hint")) {
					title = assignmentArgs.getString("Hint");
				} else {
					title = null;
				}
			}

			showHeader(true, StringUtils.joinWith(sb.toString(), title));
		}

		setAdapter(listAdapter = createAdapter());

		setLoaderHost(loaderManager());
	}

	/**
	 * Starts the import or export work chosen by the user on a background thread.
	 *
	 * @param callback Export callback.
	 * @param menuId Action selected by the user.
	 * @param fileName Export file name.
	 * @param ad_hoc Description passed on to the import.
	 * @param calendarName Calendar name passed on to the export.
	 * @param image Image name passed on to the export.
	 */
	public void startBackgroundTask(final ExportCallback callback, int menuId, final CharSequence fileName, final CharSequence ad_hoc, final CharSequence calendarName, final String image) {
		Runnable runnable;
		// These two menu ids start the import task; every other id goes to the export task.
		if ((menuId == 2131296581) || (menuId == 2131296613)) {
			runnable = createImportRunnable(callback, menuId, getHostActivity(), (String) fileName, (String) ad_hoc, image);
		} else {
			runnable = createExportRunnable(callback, menuId, getHostActivity(), (String) fileName, (String) ad_hoc, (String) calendarName, image);
		}

		(new Thread(runnable)).start();
	}

	/**
	 * Stores the loaded flag and marks loading as complete.
	 *
	 * @param isLoaded Loaded flag.
	 */
	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
		// Loading is marked complete whatever flag is passed.
		this.loadComplete = true;
	}

	/**
	 * Starts the export of publishers grouped by field service group.
	 *
	 * @param callback Export callback.
	 */
	public void startGroupDescTask(final ExportCallback callback) {
		final Activity activity = getHostActivity();

		(new Thread(createGroupDescRunnable(callback, activity, buildSelectColumns()))).start();
	}

	/**
	 * Background loader that reads the list rows from the database.
	 */
	public final static class MeetingCursorLoader extends CursorLoader {
		private final Context context;
		private final String searchText;
		private final String sortOrder;
		private final long entityId;
		private final int idMenu;
		private final long familyId;
		private final boolean filerParent;
		private final boolean editingMode;
		private boolean groupBy;
		private final ListMode listMode;
		private final Bundle assignmentArgs;

		public MeetingCursorLoader(Context context, Bundle args) {
			super(context);

			this.context = context;
			this.searchText = args.getString(SEARCH_KEY);
			this.sortOrder = args.getString(SORT_KEY);
			this.entityId = args.getLong(ENTITY_KEY);
			this.idMenu = args.getInt(itemKey);
			this.familyId = args.getLong("idFamily");
			this.filerParent = args.getBoolean(filerParentKey);
			this.editingMode = args.getBoolean(editingModeKey);
			this.groupBy = args.getBoolean("GroupBy");
			this.listMode = ListMode.fromValue(args.getInt(listModeKey));
			this.assignmentArgs = args.getBundle("Assignment");
		}

		/**
		 * Queries the rows for the family filter or the current list mode.
		 *
		 * @return Cursor with the list rows, wrapped in sections when grouping is active.
		 */
		@Override
		public Cursor loadInBackground() {
			Cursor result;

			ScheduleDatabase db = new ScheduleDatabase(context, true);
			try {
				db.open();

				// A family filter takes precedence over the list mode.
				if (familyId != 0L) {
					result = db.queryFamilyRows(searchText, sortOrder, entityId, idMenu, groupBy, familyId, filerParent, editingMode);
				} else if (listMode == ListMode.Brothers) {
					result = db.queryBrothers(searchText, sortOrder, entityId, idMenu, groupBy, assignmentArgs);
				} else if (listMode == ListMode.Publishers) {
					result = db.queryPublishers(searchText, sortOrder, entityId, idMenu, groupBy, assignmentArgs);
				} else if (listMode == ListMode.Assignments) {
					result = db.queryAssignments(searchText, sortOrder, entityId, idMenu, groupBy, assignmentArgs);
				} else {
					result = db.queryStudents(searchText, sortOrder, entityId, idMenu, groupBy, assignmentArgs);
				}

				if (result == null) {
					return null;
				}

				// Grouped results are wrapped in a section cursor and returned straight away. The
				// count below runs only for ungrouped results.
				if (isGroupingEnabled(idMenu, groupBy)) {
					return new BaseListFragment.SectionCursor(result);
				}

				// Fills the cursor window while still on the background thread
				result.getCount();
			} finally {
				// The database is closed on every path, including the early returns above.
				db.close();
			}

			return result;
		}
	}

	// State the people-list export task (ScheduleLoadTask) reads from its fragment.

	static long getFamilyId(MeetingListFragment fragment) {
		return fragment.familyId;
	}

	static int getIdMenu(MeetingListFragment fragment) {
		return fragment.idMenu;
	}

	static boolean isGroupByEnabled(MeetingListFragment fragment) {
		return fragment.groupBy;
	}

	static ListMode getListMode(MeetingListFragment fragment) {
		return fragment.listMode;
	}

	static Bundle getAssignmentArgs(MeetingListFragment fragment) {
		return fragment.assignmentArgs;
	}

	static String getSearchQuery(MeetingListFragment fragment) {
		return fragment.searchQuery;
	}

	static long getEntityId(MeetingListFragment fragment) {
		return fragment.entityId;
	}
}
