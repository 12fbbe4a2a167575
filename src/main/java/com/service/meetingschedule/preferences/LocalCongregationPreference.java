/*
 * Drives the local congregation settings screen: text values and a halls count are stored in the
 * default SharedPreferences, while midweek and weekend meeting times and service groups are stored
 * in ScheduleDatabase. Both constructors run LoadPreferences. It binds each preference to its
 * stored value for the summary, and to a click handler that opens an input dialog, saves the
 * answer and refreshes the summary. Meeting times go from a list dialog (OpenListMeetingTimes) to
 * an edit dialog (InputMeetingTime), and every path out of the edit dialog reopens the list. The
 * static getters and the service group dialog helpers need no instance, and close() releases the
 * lazily opened database helper.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.MeetingDates.CalendarDate.Weekday;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.GroupCallback;
import com.service.common.CommonUtils.OkCallback;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.meetingschedule.ScheduleActivity;
import com.service.meetingschedule.StudentListActivity;
import com.service.meetingschedule.ScheduleDatabase;
import com.service.meetingschedule.GroupActivityHelper;

import utils.ErrorLogger;
import utils.StringUtils;

public class LocalCongregationPreference extends PreferenceBase {

	/**
	 * Each SharedPreferences key is also the key of a preference looked up in LoadPreferences, so
	 * the click handlers can save under preference.getKey() and hit the same entry the static
	 * getters read.
	 */
	private static final String KEY_prefLocalCongregationName = "prefLocalCongregationName";
	private static final String KEY_prefLocalCongregationAddress = "prefLocalCongregationAddress";
	private static final String KEY_prefLocalCongregationMeetingTimesMidweek = "prefLocalCongregationMeetingTimesMidweek";
	private static final String KEY_prefLocalCongregationMeetingTimesWeekend = "prefLocalCongregationMeetingTimesWeekend";
	private static final String KEY_prefLocalResponsibleName = "prefLocalResponsibleName";
	private static final String KEY_prefLocalWatchtowerConductor = "prefLocalWatchtowerConductor";
	private static final String KEY_prefLocalWatchtowerSubstitute = "prefLocalWatchtowerSubstitute";
	private static final String KEY_prefLocalZoom = "prefLocalZoom";
	
	/**
	 * Stores the halls count as an int, unlike the string keys above it.
	 */
	private static final String KEY_prefLocalHalls = "prefLocalHalls";

	/**
	 * The halls values serve both as the stored int and as the menu item ids, so the clicked
	 * item's id can be saved directly.
	 */
	public static final int HALLS_NONE = 0;
	public static final int HALLS_ONE = 1;
	public static final int HALLS_TWO = 2;
	
	/**
	 * Lazily opened by getmDbHelper and shared by the meeting time list dialogs; close() closes it
	 * and resets it to null.
	 */
	private ScheduleDatabase mDbHelper;

	private PreferenceScreen prefLocalCongregationName;
	private PreferenceScreen prefLocalCongregationAddress;
	private PreferenceScreen prefLocalCongregationMeetingTimesMidWeek;
	private PreferenceScreen prefLocalCongregationMeetingTimesWeekend;

	private SimpleMenuPreference prefHalls;

	private PreferenceScreen prefLocalResponsibleName;

	private PreferenceScreen prefLocalWatchtowerConductor;

	private PreferenceScreen prefLocalWatchtowerSubstitute;
	
	private PreferenceScreen prefLocalZoom;
	
	
	/**
	 * Both constructors load the preferences right after the base class is built, because the
	 * bindings need findPreference and the activity/context fields it provides.
	 */
	public LocalCongregationPreference(PreferenceFragment obj) {
		super(obj);
		LoadPreferences();
	}
	
	public LocalCongregationPreference(PreferenceActivity obj) {
		super(obj);
		LoadPreferences();
	}

	/**
	 * Builds the two-line row adapter for the meeting time list: DayOfWeek goes to text1 and Year
	 * to text2. The binder replaces both raw values with formatted text.
	 */
	private static SimpleCursorAdapter GetAdapterMeetingTime(Cursor cursor, Context context) {
		String[] from = new String[] {
			"DayOfWeek",
			"Year",
		};
		int[] to = new int[] {
			android.R.id.text1,
			android.R.id.text2,
		};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, 2131492947, cursor, from, to, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// The Year column stands for the whole row's date: CalendarDate is built from the
				// cursor row, and its formatted title replaces the raw year.
				if (columnIndex == cursor.getColumnIndex("Year")) {
					CalendarDate date = new CalendarDate(cursor);
					((TextView) view).setText(getMeetingTimeTitle(context, date));
					return true;
				} else if (columnIndex == cursor.getColumnIndex("DayOfWeek")) {
					((TextView) view).setText(getMeetingTimeSummary(context, cursor, columnIndex));
					return true;
				} else {
					// Returning false leaves any other column to the adapter's default binding.
					return false;
				}
			}
		});
		return adapter;
	}

	/**
	 * Every callback except onSearchClick reopens the groups dialog once its work is done, so the
	 * list reflects the change or the cancel. Write failures are logged and reported as false or
	 * -1, not thrown.
	 */
	public static GroupCallback GetCallBackServiceGroup(final Activity context) {
		return new GroupCallback() {
			@Override
			public boolean onEditGroup(long id, String name, View view) {
				// The finally block runs after UpdateServiceGroup has produced its result, so the
				// reopened list already holds the new name.
				try {
					return UpdateServiceGroup(context, id, name);				
				} finally {
					OpenListGroupsService(context);
				}
			}
			
			@Override
			public void onSearchClick(long id) {
				// Opens the student list in multi-selection mode under this group id and tab 1.
				// Request code 1016 is the same one that onActivityResult handles.
				Intent intent = new Intent(context, StudentListActivity.class);
				intent.putExtra("ForMultiSelection", true);
				intent.putExtra("IdParent", id);
				intent.putExtra("IdTab", 1);
				context.startActivityForResult(intent, 1016);			
			}

			@Override
			public boolean onDeleteGroup(long id) {
				// Each callback opens its own database connection and closes it in finally, so it
				// does not depend on the instance helper.
				ScheduleDatabase db = new ScheduleDatabase(context, false);
				try {
					db.open();
					return db.deleteGroup(id);
				} catch (Exception e) {
					ErrorLogger.logException(e, context);
					return false;
				} finally {
					db.close();
					OpenListGroupsService(context);
				}
			}

			@Override
			public long onNewGroup(String name, View view) {
				ScheduleDatabase db = new ScheduleDatabase(context, false);
				try {
					db.open();
					return GroupActivityHelper.createGroup(name, db);				
				} catch (Exception e) {
					ErrorLogger.logException(e, context);
					return -1;
				} finally {
					db.close();
					OpenListGroupsService(context);
				}
			}

			@Override
			public void onCancel() {
				OpenListGroupsService(context);
			}
		};
	}

	/**
	 * Shows the add/edit dialog for one meeting time. An id of -1 means a new record, and any
	 * other id edits that row and enables a delete button. Hour and notes may be null for a new
	 * record.
	 */
	private void InputMeetingTime(final boolean weekend,
			final long id, final CalendarDate date, final int weekday, final String hour, final String notes) {
		View view = ViewMeetingTime(mActivity);
		StringUtils.applyViewStyle(mActivity, view, 2131296887, 2131296857);

		final EditTextDate txtDate = view.findViewById(2131296821);
		txtDate.setDate(date);
		
		final Spinner spinMeetingDay = view.findViewById(2131296705);		
		// Maps the stored day code to a spinner position. Code 0 goes to the last position 6, and
		// codes 1 to 6 go to position code - 1. For example, day 3 selects position 2. The save
		// handler applies the inverse.
		if (weekday == 0) {
			spinMeetingDay.setSelection(6);
		} else {
			spinMeetingDay.setSelection(weekday - 1);
		}
		
		final EditTextHour txtHour = view.findViewById(2131296856);	
		txtHour.setText(hour);
		
		final EditText txtNotes = view.findViewById(2131296280);
		txtNotes.setText(notes);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
			.setTitle(weekend ? 2131755734 : 2131755730)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {}})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reopens the list with selecting=true so that an empty list does not start a
					// new insert dialog.
					OpenListMeetingTimes(getmDbHelper(), weekend, true);
				}});
		
		// Delete is offered only for existing rows. The summary is refreshed only when the delete
		// reports success, but the list is reopened either way.
		if (id != -1) {			
			builder.setNeutralButton(mActivity.getResources().getString(2131755255, ""), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final EditTextDate txtDate = (EditTextDate) ((AlertDialog) dialog).findViewById(2131296821);					
					CommonUtils.confirm(mActivity, getMeetingTimeTitle(mActivity, txtDate.getDate()), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ScheduleDatabase db = new ScheduleDatabase(mActivity, false);
							try {
								db.open();								
								if (db.deleteMeetingTime(id)) {
									if (weekend) {
										setSummaryMeetingTimesWeekend();
									} else {
										setSummaryMeetingTimesMidWeek();
									}
								}
							} finally {
								db.close();
							}
							OpenListMeetingTimes(getmDbHelper(), weekend, true);
						}});
				}});
		}
		final AlertDialog alertDialog = builder.create(); 
		alertDialog.show();

		// getButton returns the button only after show(), so this line must stay after
		// alertDialog.show().
		Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Check values
				if (!txtDate.validate(true, true)) 
					return;
				// Returning early leaves the dialog open so the user can correct the field.
				if (!txtHour.validate(true, false))
					return;

				final int selectedDay;
				// Inverse of the mapping in the setup: position 6 gives day 0 and position p gives
				// p + 1. For example, position 2 saves day 3.
				if (spinMeetingDay.getSelectedItemPosition() == 6) {
					selectedDay = 0;
				} else {
					selectedDay = spinMeetingDay.getSelectedItemPosition() + 1;
				}

				// Flags day codes 0 and 6. Combined with the weekend flag, this decides whether a
				// confirmation or a warning is shown before saving.
				boolean empty = selectedDay == 0 || selectedDay == 6;
				// Saving is wrapped in a listener so it can run directly or after one of the
				// confirmation dialogs. The edit dialog is dismissed only here, after the write.
				DialogInterface.OnClickListener saveBtnListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ScheduleDatabase db = new ScheduleDatabase(mActivity, false);
						try {
							db.open();
							ContentValues values = db.buildMeetingTimeValues(weekend, txtDate.getDate(), selectedDay, txtHour.getHour(), txtNotes.getText().toString());
							// An id of -1 inserts a new row, and any other id updates that row in
							// place.
							if (id != -1) 
								db.updateMeetingTime(id, values);
							else
								db.insertMeetingTime(values);																
							if (weekend) {
								setSummaryMeetingTimesWeekend();
							} else {
								setSummaryMeetingTimesMidWeek();
							}
						} catch (Exception e) {
							ErrorLogger.logException(e, mActivity);
						} finally {
							db.close();
						}
						alertDialog.dismiss();
						
						OpenListMeetingTimes(getmDbHelper(), weekend, true);
					}
				};

				// Weekend times with a flagged day and midweek times without one save straight
				// away. The other two combinations ask first through ScheduleActivity, which
				// passes the same save listener along.
				if (weekend && !empty) {
					ScheduleActivity.showMidweekConfirm(mContext, saveBtnListener);					
				} else if (!weekend && empty) {
					ScheduleActivity.showMidweekWarning(mContext, saveBtnListener);
				} else {
					saveBtnListener.onClick(alertDialog, 0);
				}
			}
		});
	}
	
	/**
	 * Starts a new meeting time whose date is set from the current date to the following year with
	 * month 0 and day 1. For example, year Y becomes Y + 1. The preselected weekday comes from the
	 * saturday or monday ordinal.
	 */
	private void InsertMeetingTime(boolean weekend) {
		CalendarDate date = MeetingDates.current();
		date.year++;
		date.month = 0;
		date.day = 1;
		final Weekday firstWeekDay = weekend ? Weekday.saturday : Weekday.monday;
		InputMeetingTime(weekend, -1, date, firstWeekDay.ordinal(), null, null);
	}

	/**
	 * Binds every preference in turn. The findPreference casts assume the preference XML holds
	 * these keys with these types.
	 */
	private void LoadPreferences() {
		
		// Congregation's properties
		prefLocalCongregationName = (PreferenceScreen) findPreference(KEY_prefLocalCongregationName);
		setSummaryCongregationName();
		// Text preferences all follow the same pattern: the input dialog opens prefilled with the
		// stored value. On OK, the value is saved under the preference's key and shown as the
		// summary without rereading storage.
		prefLocalCongregationName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				OkCallback callback = new OkCallback() {
					@Override
					public void onOkClicked(int field, String value) {
						saveSettings(preference.getKey(), value);
						setSummaryCongregationName(value);						
					}
				};
				CommonUtils.showTextInput(getCongregationName(mContext), 
						2131755628, 
						2131755278, 
						mActivity, 
						0, 
						callback);
				return true;
			}
		});

		prefLocalCongregationMeetingTimesMidWeek = (PreferenceScreen) findPreference(KEY_prefLocalCongregationMeetingTimesMidweek);
		setSummaryMeetingTimesMidWeek();
		prefLocalCongregationMeetingTimesMidWeek.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				// selecting=false here: if no meeting times exist yet, the add dialog opens
				// directly instead of an empty list.
				OpenListMeetingTimes(getmDbHelper(), false, false);
				return true;
			}
		});
		
		prefLocalCongregationMeetingTimesWeekend = (PreferenceScreen) findPreference(KEY_prefLocalCongregationMeetingTimesWeekend);
		setSummaryMeetingTimesWeekend();
		prefLocalCongregationMeetingTimesWeekend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				OpenListMeetingTimes(getmDbHelper(), true, false);
				return true;
			}
		});

		prefLocalCongregationAddress = (PreferenceScreen) findPreference(KEY_prefLocalCongregationAddress);
		setSummaryCongregationAddress();
		prefLocalCongregationAddress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				OkCallback callback = new OkCallback() {
					@Override
					public void onOkClicked(int field, String value) {
						saveSettings(preference.getKey(), value);
						setSummaryCongregationAddress(value);						
					}
				};
				CommonUtils.showLongTextInput(getCongregationAddress(mContext),
						2131755629, 
						2131755165, 
						mActivity, 
						0, 						 
						callback);
				return true;
			}
		});

		prefLocalZoom = (PreferenceScreen) findPreference(KEY_prefLocalZoom);
		setSummaryZoom();
		prefLocalZoom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				OkCallback callback = new OkCallback() {
					@Override
					public void onOkClicked(int field, String value) {
						saveSettings(preference.getKey(), value);
						setSummaryZoom(value);						
					}
				};
				CommonUtils.showLongTextInput(getZoomId(mContext),
						2131755839, 
						2131755840, 
						mActivity, 
						0, 						 
						callback);
				return true;
			}
		});



		// Service group
		final PreferenceScreen prefConfServiceGroups = (PreferenceScreen) findPreference("prefConfServiceGroups");
		// Service groups have no stored summary; a click only opens the groups dialog.
		prefConfServiceGroups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				OpenListGroupsService(mActivity);
				return true;
			}
		});
		
		
		prefLocalWatchtowerConductor = (PreferenceScreen) findPreference(KEY_prefLocalWatchtowerConductor);
		setSummaryWatchtowerConductor();
		prefLocalWatchtowerConductor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				OkCallback callback = new OkCallback() {
					@Override
					public void onOkClicked(int field, String value) {
						saveSettings(preference.getKey(), value);
						setSummaryWatchtowerConductor(value);						
					}
				};
				CommonUtils.showTextInput(getWatchtowerConductor(mContext),
						2131755592, 
						2131755278, 
						mActivity, 
						0, 
						callback);
				return true;
			}
		});
		
		prefLocalWatchtowerSubstitute = (PreferenceScreen) findPreference(KEY_prefLocalWatchtowerSubstitute);
		setSummaryWatchtowerSubstitute();
		prefLocalWatchtowerSubstitute.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				OkCallback callback = new OkCallback() {
					@Override
					public void onOkClicked(int field, String value) {
						saveSettings(preference.getKey(), value);
						setSummaryWatchtowerSubstitute(value);						
					}
				};
				CommonUtils.showTextInput(getWatchtowerSubstitute(mContext),
						2131755593, 
						2131755278, 
						mActivity, 
						0, 
						callback);
				return true;
			}
		});

		prefLocalResponsibleName = (PreferenceScreen) findPreference(KEY_prefLocalResponsibleName);
		setSummaryResponsibleName();
		prefLocalResponsibleName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				OkCallback callback = new OkCallback() {
					@Override
					public void onOkClicked(int field, String value) {
						saveSettings(preference.getKey(), value);
						setSummaryResponsibleName(value);						
					}
				};
				CommonUtils.showTextInput(getResponsibleName(mContext),
						2131755786, 
						2131755278, 
						mActivity, 
						0, 
						callback);
				return true;
			}
		});

		prefHalls = (SimpleMenuPreference) findPreference(KEY_prefLocalHalls);
		setHallsSummary();
		// The popup menu is filled on each click with the three halls values. The clicked item's
		// id is both shown and saved as an int.
		prefHalls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Menu menu = prefHalls.getSimpleMenu();
				menu.add(Menu.NONE, HALLS_NONE, Menu.NONE, String.valueOf(HALLS_NONE));
				menu.add(Menu.NONE, HALLS_ONE, Menu.NONE, String.valueOf(HALLS_ONE));
				menu.add(Menu.NONE, HALLS_TWO, Menu.NONE, String.valueOf(HALLS_TWO));
				
				prefHalls.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						final int halls = item.getItemId();
						setHallsSummary(halls);
						saveSettings(KEY_prefLocalHalls, halls);
						return true;
					}
				});
				prefHalls.showSimpleMenu();
				return true;
			}
		});
	}

	/**
	 * Shows the service group list with the callbacks from GetCallBackServiceGroup. Those
	 * callbacks call this method again, so the dialog reappears after every edit, delete, add or
	 * cancel. The helper's pending group name is reset before each showing.
	 */
	public static void OpenListGroupsService(Activity mActivity) {
		GroupActivityHelper.pendingGroupName = "";
		ScheduleDatabase db = new ScheduleDatabase(mActivity, true);
		try {
			db.open();
			CommonUtils.showGroupsDialog(db.getGroups(),
				2131755885, 
				2131755067, 
				mActivity, 
				GetCallBackServiceGroup(mActivity));
		} catch (Exception e) {
			ErrorLogger.logException(e, mActivity);
		} finally {
			db.close();
		}
	}	

	/**
	 * Shows the meeting times of one kind, or goes straight to the add dialog when there are none
	 * and selecting is false. With selecting true and no rows, nothing is shown.
	 */
	private void OpenListMeetingTimes(final ScheduleDatabase db, final boolean weekend, final boolean selecting) {
		final Cursor cursor = db.getMeetingTimes(weekend);
		// A null cursor ends the flow quietly, with no dialog.
		if (cursor == null) return;
		
		if (cursor.getCount() == 0) {
			cursor.close();
			if (!selecting) {
				InsertMeetingTime(weekend);
			}
		} else {
			// The cursor stays open while the dialog is up, because the adapter and the item click
			// both read it. The dismiss listener closes it.
			new AlertDialog.Builder(mActivity)
				.setTitle(2131755733)
				.setIcon(CommonUtils.alertIcon(mActivity))
				.setAdapter(GetAdapterMeetingTime(cursor, mActivity), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Edit record
						cursor.moveToPosition(which);
						InputMeetingTime(weekend,
								cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
								new CalendarDate(cursor),
								cursor.getInt(cursor.getColumnIndexOrThrow("DayOfWeek")),
								cursor.getString(cursor.getColumnIndexOrThrow("Hour")),
								cursor.getString(cursor.getColumnIndexOrThrow("Notes")));						
					}})
				.setNegativeButton(2131755254, null)
				.setNeutralButton(2131755225, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Add new record
						InsertMeetingTime(weekend);
					}})
				.show()
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						cursor.close();
					}});
		}
	}
	
	/**
	 * Returns the database's update result, or false when opening or updating throws. The
	 * connection is closed in every case.
	 */
	public static boolean UpdateServiceGroup(Context context, long id, String name) {
		ScheduleDatabase db = new ScheduleDatabase(context, false);
		try {
			db.open();
			return db.updateGroup(id, name);
		} catch (Exception e) {
			ErrorLogger.logError(e, context);
			return false;
		} finally {
			db.close();
		}
	}

	private static View ViewMeetingTime(Context context) {
		return CommonUtils.inflate(context, 2131492960);
	}

	public static String getCongregationAddress(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String res = sharedPref.getString(KEY_prefLocalCongregationAddress, "");
		return res;
	}

	public static String getCongregationName(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String res = sharedPref.getString(KEY_prefLocalCongregationName, "");
		return res;
	}
	
	/**
	 * Falls back to HALLS_ONE when no halls count has been saved yet.
	 */
	public static int getHalls(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(KEY_prefLocalHalls, HALLS_ONE);
	}

	/**
	 * Builds the weekday name plus the formatted hour for the current cursor row. The weekday
	 * array is loaded only for codes 0 to 6: code 2 gives the array's item 2, and a code outside
	 * that range leaves the day text null before the join.
	 */
	public static String getMeetingTimeSummary(Context context, Cursor cursor, int columnIndex) {
		String[] weekdays = null;
		int weekday = cursor.getInt(columnIndex);
		if (weekday >= 0 && weekday <= 6) { 
			weekdays = context.getResources().getStringArray(2130903050);
		}
		String weekdayStr =  weekdays != null ? weekdays[weekday] : null;
		
		String hour = cursor.getString(cursor.getColumnIndexOrThrow("Hour"));
		hour = MeetingDates.formatHour(hour, context);
		
		String summary = StringUtils.join(weekdayStr, hour);
		return summary;
	}

	/**
	 * Used both as the list row title and as the delete confirmation text.
	 */
	private static String getMeetingTimeTitle(Context mContext, CalendarDate date) {
		String title = StringUtils.join(mContext.getString(2131755578), date.formatTitle(mContext));
		return title;
	}
	
	/**
	 * Returns a copy of startDate moved to the weekday of the first weekend meeting time found
	 * from startDate onward, or to saturday when none is found. startDate itself is left as is,
	 * because the weekday is set on the copy.
	 */
	public static CalendarDate getPublictalkAssignmentDate(Context context, CalendarDate startDate) {
		CalendarDate date = startDate.copy();
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		Cursor cursor =  null;
		try {
			db.open();
			cursor = db.findMeetingTimesFrom(startDate, true);
			// Uses the found row only when the cursor already sits on its first row; otherwise it
			// falls back to saturday.
			if (cursor != null && cursor.isFirst()) {
				int weekday = cursor.getInt(cursor.getColumnIndexOrThrow("DayOfWeek"));
				date.setWeekday(CalendarDate.weekdayOf(weekday));
			} else {
				date.setWeekday(Weekday.saturday);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return date;
	}

	public static String getResponsibleName(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String res = sharedPref.getString(KEY_prefLocalResponsibleName, "");
		return res;
	}

	public static String getWatchtowerConductor(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String res = sharedPref.getString(KEY_prefLocalWatchtowerConductor, "");
		return res;
	}
	
	public static String getWatchtowerSubstitute(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String res = sharedPref.getString(KEY_prefLocalWatchtowerSubstitute, "");
		return res;
	}

	public static String getZoomId(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String res = sharedPref.getString(KEY_prefLocalZoom, "");
		return res;
	}

	/**
	 * Opens the shared helper on first use and keeps it open until close(), so repeated list
	 * dialogs reuse one connection.
	 */
	private ScheduleDatabase getmDbHelper() {
		if (mDbHelper == null) {
			mDbHelper = new ScheduleDatabase(mActivity, false);
			mDbHelper.open();
		}
		return mDbHelper;
	}

	private void setHallsSummary() {
		setHallsSummary(getHalls(mContext));
	}
	
	/**
	 * Shows the count as plain text, for example 2 becomes "2".
	 */
	private void setHallsSummary(final int halls) {
		prefHalls.setSummary(halls + "");
	}
	
	
	private void setSummaryCongregationAddress() {
		setSummaryCongregationAddress(getCongregationAddress(mContext));
	}

	/**
	 * A blank value shows a fixed resource string instead of an empty summary.
	 */
	private void setSummaryCongregationAddress(String res) {
		if (StringUtils.isBlank(res)) 
			prefLocalCongregationAddress.setSummary(2131755165);
		else 
			prefLocalCongregationAddress.setSummary(res);
	}

	private void setSummaryCongregationName() {
		setSummaryCongregationName(getCongregationName(mContext));
	}

	private void setSummaryCongregationName(String name) {
		if (StringUtils.isBlank(name)) 
			prefLocalCongregationName.setSummary(2131755278);
		else 
			prefLocalCongregationName.setSummary(name);
	}

	
	private void setSummaryMeetingTimesMidWeek() {
		setSummaryMeetingTimesMidWeek(prefLocalCongregationMeetingTimesMidWeek, false);
	}

	/**
	 * Serves both meeting kinds despite its name: the weekend flag selects which times to search
	 * from the current date. The pref argument receives the first match's day and hour, or a
	 * placeholder string when there is none.
	 */
	private void setSummaryMeetingTimesMidWeek(final PreferenceScreen pref, boolean weekend) {
		String summary;
		ScheduleDatabase db = new ScheduleDatabase(mContext, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.findMeetingTimesFrom(MeetingDates.current(), weekend);
			if (cursor != null && cursor.isFirst()) {
				summary = getMeetingTimeSummary(mContext, cursor, cursor.getColumnIndex("DayOfWeek"));
			} else {
				summary = mContext.getString(2131755733);
			}
		} finally {
			if (cursor != null) 
				cursor.close();
			db.close();
		}
		// The summary is applied after the finally block, so the cursor and database are already
		// closed when the UI is updated.
		pref.setSummary(summary);
	}

	private void setSummaryMeetingTimesWeekend() {
		setSummaryMeetingTimesMidWeek(prefLocalCongregationMeetingTimesWeekend, true);
	}

	private void setSummaryResponsibleName() {
		setSummaryResponsibleName(getResponsibleName(mContext));
	}

	private void setSummaryResponsibleName(String name) {
		if (StringUtils.isBlank(name)) 
			prefLocalResponsibleName.setSummary(2131755278);
		else 
			prefLocalResponsibleName.setSummary(name);
	}

	private void setSummaryWatchtowerConductor() {
		setSummaryWatchtowerConductor(getWatchtowerConductor(mContext));
	}

	private void setSummaryWatchtowerConductor(String name) {
		if (StringUtils.isBlank(name)) 
			prefLocalWatchtowerConductor.setSummary(2131755278);
		else 
			prefLocalWatchtowerConductor.setSummary(name);
	}
	
	private void setSummaryWatchtowerSubstitute() {
		setSummaryWatchtowerSubstitute(getWatchtowerSubstitute(mContext));
	}

	private void setSummaryWatchtowerSubstitute(String name) {
		if (StringUtils.isBlank(name)) 
			prefLocalWatchtowerSubstitute.setSummary(2131755278);
		else 
			prefLocalWatchtowerSubstitute.setSummary(name);
	}

	private void setSummaryZoom() {
		setSummaryZoom(getZoomId(mContext));
	}

	private void setSummaryZoom(String name) {
		if (StringUtils.isBlank(name)) 
			prefLocalZoom.setSummary(2131755840);
		else 
			prefLocalZoom.setSummary(name);
	}


	/**
	 * Nulling the helper after closing it lets a later getmDbHelper call open a fresh connection
	 * instead of reusing a closed one.
	 */
	@Override
	public void close() {
		dispose();
		
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored. Only request 1016 from the student picker is
		// handled, and its errors are logged rather than thrown.
		if (resultCode != Activity.RESULT_OK) return;
		
		switch (requestCode) {
			case 1016 : {
				try {
					GroupActivityHelper.handleActivityResult(requestCode, resultCode, data, mActivity);
				} catch (Exception e) {
					ErrorLogger.logException(e, mActivity);
				}
				break;
			}
		}		
	}
}
