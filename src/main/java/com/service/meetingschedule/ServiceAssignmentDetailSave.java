/*
 * Edits one service arrangement: its location, date, hours and notes, and then one of two kinds of
 * assignment. The location's group id picks which kind. Group id 1 uses a conductor and a set of
 * service groups. Group id 2 uses a list of time slots, each holding publishers. onCreate wires
 * the views and fills the form from intent extras, saved instance state or a background loader;
 * AssignmentState carries the group and conductor lists. The `slots` list and the rows in
 * `slotContainer` are kept in step by index. Pickers report back through onActivityResult by
 * request code. Saving validates, checks each slot against the location's requirements, then
 * writes the arrangement and its child rows in one database session.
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
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.ShareMessageBuilder;
import com.service.common.preferences.LanguagePreference;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import data.ContactImageLoader.ShareHelper;
import data.FilterableCursorAdapter.SuggestionAdapter;
import export.ExportFileHelper;
import popup.ItemPopupMenu;
import utils.ErrorLogger;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own LoaderCallbacks, so startLoader passes `this` and onLoadFinished hands
 * the result to applyLoadedState.
 */
public class ServiceAssignmentDetailSave extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ServiceAssignmentDetailSave.AssignmentState> {

	/**
	 * Used both as a bundle key for the arrangement id and as the id column read from every cursor
	 * in this class.
	 */
	private static final String RESULT_ID_KEY = "_id";

	private static final String GROUPLIST_KEY = "GroupList";
	private static final String CONDUCTORLIST_KEY = "ConductorList";

	private static final String LOCATION_ID_KEY = "idLocation";
	private static final String CONDUCTOR_ID_KEY = "idConductor";
    private static final String PUBLISHER_IDS_KEY = "PublisherListIds";
	private static final String PUBLISHER_COUNT_KEY = "publishers";
	private static final String CONDUCTOR_NAME_KEY = "ConductorName";
	private static final String LOCATION_NAME_KEY = "LocationName";

	private static final String START_HOUR_KEY = "HourStart";
	private static final String END_HOUR_KEY = "HourEnd";
	/**
	 * Appended to a list key to form the key of its id string, for example GROUPLIST_KEY gives
	 * "GroupListIds" in buildSaveArgs.
	 */
	private static final String IDS_SUFFIX = "Ids";
    private static final String TIME_SLOTS_COUNT_KEY = "Count";
    /**
     * Carries the slot index out to the student picker and back, so onActivityResult knows which
     * slot the chosen publishers belong to.
     */
    private static final String IDPARENT_KEY = "IdParent";

    /**
     * Each request code picks a branch in onActivityResult. REQUEST_CODE_REPLACE_PUBLISHERS clears
     * the slot before adding, while REQUEST_CODE_PUBLISHER appends.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    private static final int REQUEST_CODE_CONDUCTOR = 2;
    private static final int REQUEST_CODE_PUBLISHER = 3;
    private static final int REQUEST_CODE_REPLACE_PUBLISHERS = 4;

	/**
	 * Set in onCreate once assignmentId is known; true only when no "_id" extra gave an id, since
	 * -1 is the unsaved marker.
	 */
	private boolean isNew = false;

	/**
	 * Opened lazily by getDatabase for the autocomplete filter queries and closed in onDestroy;
	 * other methods open and close their own instance.
	 */
	private ScheduleDatabase database;
	private LoaderManager.LoaderCallbacks<AssignmentState> loaderCallbacks;

	private		boolean						use12HourFormat;
	private		Bundle						arguments;
	
	/**
	 * -1 until a saved arrangement's id is read from the extras or insertServiceAssignment returns
	 * a new one.
	 */
	private		long						assignmentId = -1;
	/**
	 * Compared to 1 and 2 by isConductorType and isGroupType to choose the form layout and what
	 * gets saved; resetIds sets it to 0.
	 */
	private		long						groupId;
	private		long						locationId;
	private		long						conductorId;
	
	private		TextView					titleView;
	private		EditTextAutoComplete		locationInput;
	private		EditTextDate				dateInput;
	private		TextView					dateLabel;
	private		EditTextHour				startHour;
	private		EditTextHour				endHour;
	private		android.widget.Spinner		publisherSpinner;
	private		android.widget.EditText		notesInput;
	private		TextView					typeLabel;
	private		android.widget.TableRow		conductorRow;
	private		View						publisherContainer;
	private		View						conductorRowExtra;
	private		View						groupRow;
	private		View						groupRowExtra;
	private		LinearLayout				slotContainer;
	private		TextView					typeSummary;
	private		TextView					conductorLabel;
	private		TextView					groupLabel;
	private		TextView					hintLabel;
	private		EditTextAutoComplete		conductorInput;
    private     TextView                    infoText;
	private		android.widget.Button		assignmentButton;

	/**
	 * Parallel to the children of slotContainer: slot n is drawn by child n. removeSlot and
	 * updateSlotFromResult depend on this.
	 */
	private List<TimeSlot> slots = new ArrayList<>();
	/**
	 * Replaced whole by loadState or applyLoadedState, so a reference held from an earlier state
	 * goes stale.
	 */
	private AssignmentState state;
	private ShareHelper shareHelper;

	/**
	 * Built in setupListeners, which onCreate calls before any slot row is made; createSlotRow
	 * attaches it to every new row.
	 */
	private View.OnClickListener slotClickListener;

    /**
     * A start and end hour pair returned by getSlotTimes, either from an existing slot or proposed
     * for a new one.
     */
    private static class HourRange {
        String startTime;
        String endTime;
    }
	
	/**
	 * Holds the comma-separated ids and the names of the service groups and conductors, plus the
	 * slots found by the loader.
	 */
	public static class AssignmentState {
        /**
         * Filled only by the loader in slot mode. It is not part of saveState; the slots go to the
         * bundle through saveSlots instead.
         */
        protected List<TimeSlot> slots;
		protected	GroupActivityHelper.AssignmentText groupList, conductorList;

		public AssignmentState() {
			groupList = new GroupActivityHelper.AssignmentText();
			conductorList = new GroupActivityHelper.AssignmentText();
		}

        /**
         * Writes under the same two keys that the Bundle constructor below reads back.
         */
        protected void saveState(Bundle outState) {
            groupList.saveToBundle(outState, GROUPLIST_KEY);
            conductorList.saveToBundle(outState, CONDUCTORLIST_KEY);
        }

		public AssignmentState(final Bundle in) {
			groupList = new GroupActivityHelper.AssignmentText(in, GROUPLIST_KEY);
			conductorList = new GroupActivityHelper.AssignmentText(in, CONDUCTORLIST_KEY);
		}
	}

    /**
     * One requirement of the location for a time range. It is either transport, pioneer or a
     * minimum role level (2, 3 or 4). `matched` is set once a publisher in the slot being checked
     * meets it.
     */
    public static class ScheduleConflict {
        boolean isTransport;
        boolean isPioneer;
        int roleLevel;
        boolean matched;

        public ScheduleConflict(boolean isTransport, boolean isPioneer) {
            this.isTransport = isTransport;
            this.isPioneer = isPioneer;
            this.roleLevel = 0;
            this.matched = false;
        }

        public ScheduleConflict(int roleLevel) {
            this.isTransport = false;
            this.isPioneer = false;
            this.roleLevel = roleLevel;
            this.matched = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<AssignmentState> loader) {
    }

    @Override
    public Loader<AssignmentState> onCreateLoader(int id, Bundle bundle) {
        // The bundle is the one startLoader builds, holding "_id", "idGroup" and "idArrangement".
        return new AssignmentLoader(this, bundle);
    }

	
	/**
	 * Loads the lists of an existing arrangement off the UI thread, opening its own database
	 * instance and closing it in `finally`.
	 */
	private static final class AssignmentLoader extends AsyncTaskLoader<ServiceAssignmentDetailSave.AssignmentState> {
		
		private final Context context;
		private final long assignmentId, groupId, arrangementId;

		public AssignmentLoader(Context context, Bundle arguments) {
			super(context);
			this.context = context;

			assignmentId = arguments.getLong(RESULT_ID_KEY);
			groupId = arguments.getLong("idGroup");
			arrangementId = arguments.getLong("idArrangement");
		}
		
		@Override
		public ServiceAssignmentDetailSave.AssignmentState loadInBackground() {
			ServiceAssignmentDetailSave.AssignmentState assignment = new ServiceAssignmentDetailSave.AssignmentState();
			ScheduleDatabase database = new ScheduleDatabase(context, true);
			try {
				database.open();

				// Group id 1 loads the group and conductor lists. Group id 2 loads the slots. Any
				// other id returns an empty state.
				if (isConductorType(groupId)) {
					assignment.groupList = parsePublishers(database.getAssignmentGroups(assignmentId));
					assignment.conductorList = parsePublishers(database.getArrangementConductors(arrangementId));

				} else if(isGroupType(groupId)){
                    assignment.slots = parseSlotsFromCursor(database.getAssignmentSlots(assignmentId));
                }

			} catch(Exception ex) {
				ErrorLogger.log(ex, context);
			} finally {
				database.close();
			}
			return assignment;
		}
	}
	
	/**
	 * Turns a cursor of id/Name rows into a comma list of ids and a "; " list of names, and closes
	 * the cursor. A null cursor gives two empty strings.
	 */
	public static GroupActivityHelper.AssignmentText parsePublishers(Cursor publishers) {
		final StringBuilder ids = new StringBuilder(), names = new StringBuilder();
		if(publishers != null) {
			if(publishers.moveToFirst()) {
				// Both columns must exist, or getColumnIndexOrThrow throws before any row is read.
				int idIndex = publishers.getColumnIndexOrThrow(RESULT_ID_KEY), nameIndex = publishers.getColumnIndexOrThrow("Name");
				do {
					ids.append(",").append(publishers.getLong(idIndex));
					names.append("; ").append(publishers.getString(nameIndex));
				} while(publishers.moveToNext());
			}
			publishers.close();
		}
		return buildPublisherSummary(ids, names);
	}

	/**
	 * Each part was built with a leading separator, which is cut off here. For example, ",3,7"
	 * becomes "3,7" and "; A; B" becomes "A; B"; an empty builder gives "".
	 */
	private static GroupActivityHelper.AssignmentText buildPublisherSummary(StringBuilder ids, StringBuilder names) {
        GroupActivityHelper.AssignmentText result = new GroupActivityHelper.AssignmentText();
        if(ids.length() == 0) {
            result.ids = "";
        } else {
            result.ids = ids.substring(1);
        }
        // The baseline copy starts equal to the ids just loaded.
        result.originalIds = result.ids;
        if(names.length() == 0) {
            result.names = "";
        } else {
            result.names = names.substring(2);
        }
        return result;
    }

	private static boolean isConductorType(long groupId) {
		return groupId == 1L;
	}

	private static boolean isGroupType(long groupId) {
		return groupId == 2L;
	}
	
	/**
	 * Builds the extras for the conductor filter and picker. The id is put only when positive and
	 * the date only when not empty, so an unsaved form sends neither.
	 */
	public static Bundle buildSaveArgs(MeetingDates.CalendarDate date, long id, long conductorId, String timeStart, AssignmentState state) {
		Bundle extras = new Bundle();
		extras.putInt("Option", -220);
		if (id > 0) {
			extras.putLong(RESULT_ID_KEY, id);
		}
		if(!date.isEmpty()) {
			date.saveToBundle(extras);
		}
		extras.putLong("idStudent", conductorId);
		extras.putString(START_HOUR_KEY, timeStart);
		extras.putString(GROUPLIST_KEY + IDS_SUFFIX, state.groupList.ids);
		extras.putString(CONDUCTORLIST_KEY + IDS_SUFFIX, state.conductorList.ids);
		return extras;
	}

	/**
	 * Used both by the conductor autocomplete query and by the conductor search button, so both
	 * see the same date, hour and group lists.
	 */
	private Bundle buildLocationArgs() {
		Bundle args = buildSaveArgs(dateInput.getDate(), assignmentId, conductorId, startHour.getHourFormated(), state);
		args.putString("Hint", (String) conductorInput.getHint());
		args.putBoolean("ShowHeader", true);
		return args;
	}

	/**
	 * Builds the extras for a slot's publisher picker. The ids of every slot's publishers are
	 * joined into one comma list, for example "3,7" and "9" become "3,7,9".
	 */
	public static Bundle buildSlotArgs(long locationId, MeetingDates.CalendarDate date, long id, String timeStart, String timeEnd, List<TimeSlot> slots) {
		Bundle extras = new Bundle();
		extras.putLong(LOCATION_ID_KEY, locationId);
		extras.putInt("Option", -200);
		if (id > 0) {
			extras.putLong(RESULT_ID_KEY, id);
		}
		if(!date.isEmpty()) {
			date.saveToBundle(extras);
		}

        if(slots != null) {
            StringBuilder ids = new StringBuilder();
            for(TimeSlot slot : slots) {
                GroupActivityHelper.AssignmentText publishers = slot.publishers;
                // Slots without publishers or with an empty id list are skipped, so no empty
                // entries appear between commas.
                if(publishers != null && publishers.hasIds()) {
                    ids.append(",").append(slot.publishers.ids);
                }
            }
            if(ids.length() > 0) {
                extras.putString(PUBLISHER_IDS_KEY, ids.substring(1));
            }
        }

		extras.putString(START_HOUR_KEY, timeStart);
		extras.putString(END_HOUR_KEY, timeEnd);
		return extras;
	}

    /**
     * The slot's own hours go into the extras and, formatted as a range, into the picker's hint.
     */
    private Bundle buildPublisherArgs(AssignmentRowView view) {
        HourRange slotTimes = getSlotTimes(view);
        Bundle args = buildSlotArgs(locationId, dateInput.getDate(), assignmentId,
                                    slotTimes.startTime, slotTimes.endTime, slots);
        StringBuilder hint = new StringBuilder();
        GroupActivityHelper.appendHourRange(this, hint, slotTimes.startTime, slotTimes.endTime, use12HourFormat);
        args.putString("Hint", hint.toString());
        args.putBoolean("ShowHeader", true);

        return args;
    }

    /**
     * Runs on the UI thread when the loader finishes. Both button labels are refreshed from the
     * new state, and slot rows are drawn only in slot mode.
     */
    public void applyLoadedState(Loader<AssignmentState> loader, AssignmentState state) {
        this.state = state;
        refreshGroupButtonLabel();
        refreshConductorLabels();

        if(isGroupMode()) {
            loadSlotsFromState();
        }
    }
	
	/**
	 * Keeps the current list when the loader found no slots, then adds a row for each slot.
	 */
	private void loadSlotsFromState() {
		if(state.slots != null) {
			slots = state.slots;
		}
		for(TimeSlot slot : slots) {
			createSlotRow(slot);
		}
	}

    /**
     * Groups cursor rows into slots by start hour. A new slot begins each time the start hour
     * differs from the previous row, so rows of one slot must be adjacent.
     */
    public static List<TimeSlot> parseSlotsFromCursor(Cursor cursor) {
        List<TimeSlot> result = new ArrayList<>();
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int startHourIndex = cursor.getColumnIndexOrThrow(START_HOUR_KEY);
                int endHourIndex = cursor.getColumnIndexOrThrow(END_HOUR_KEY);
                int idIndex = cursor.getColumnIndexOrThrow("idPublisher");
                int fullNameIndex = cursor.getColumnIndexOrThrow("PublisherName");

                StringBuilder idsText = new StringBuilder();
                StringBuilder namesText = new StringBuilder();

                String lastStartHour = null;
                TimeSlot currentSlot = null;
                do {
                    // For example, rows (09:00,10:00,5,A), (09:00,10:00,8,B), (10:00,11:00,null)
                    // give two slots: the first with ids "5,8" and names "A; B", the second with
                    // empty lists.
                    if(!StringUtils.areEqual(lastStartHour, cursor.getString(startHourIndex))) {
                        if(currentSlot != null) {
                            currentSlot.publishers = buildPublisherSummary(idsText, namesText);

                            idsText.setLength(0);
                            namesText.setLength(0);
                        }
                        lastStartHour = cursor.getString(startHourIndex);

                        currentSlot = new TimeSlot(result.size(), lastStartHour, cursor.getString(endHourIndex));
                        result.add(currentSlot);
                    }

                    // A row with a null publisher id still creates its slot but adds no publisher,
                    // so an empty slot survives the round trip.
                    if(!cursor.isNull(idIndex)) {
                        idsText.append(",").append(cursor.getLong(idIndex));
                        namesText.append("; ").append(cursor.getString(fullNameIndex));
                    }
                } while(cursor.moveToNext());

                // Closes the last group. currentSlot is set here because moveToFirst succeeded, so
                // the loop body ran at least once.
                currentSlot.publishers = buildPublisherSummary(idsText, namesText);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Compares the form with the extras it was opened with. End hour and publisher count count
     * only in slot mode, conductor and group list only in conductor mode.
     */
    private boolean hasUnsavedChanges() {
		return locationId != arguments.getLong(LOCATION_ID_KEY, 0) ||
				groupId != arguments.getLong("idGroup") ||
                CommonUtils.isHourChanged(startHour, START_HOUR_KEY, arguments) ||
				(isGroupMode() && ((CommonUtils.isHourChanged(endHour, END_HOUR_KEY, arguments)) || getPublisherCountValue() != getShiftCount())) ||
				(isConductorMode() && (conductorId != arguments.getLong(CONDUCTOR_ID_KEY, 0) || state.groupList.isChanged())) ||
                CommonUtils.isTextChanged(notesInput, "Notes", arguments);
    }
	
	/**
	 * Returns false when a confirmation dialog is shown and the activity stays open, and true when
	 * it finishes at once because nothing changed.
	 */
	private boolean confirmExitIfChanged() {
		if(hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
					.setTitle(getTitle())
					.setIcon(CommonUtils.getDialogIcon(this))
					.setMessage(2131755170)
					.setPositiveButton(2131755366, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dif, int which) {
							finishCancelled();
						}
					})
					.setNegativeButton(2131755285, null)
					.show();
			return false;
		}
		finishCancelled();
		return true;
	}

	private void setupListeners() {
		((android.widget.Button) findViewById(2131296375)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old hour errors are cleared before the dialog opens, so its fields start without
                // stale error marks.
                clearHourErrors();
                showSlotDialog(null);
            }
        });

        // The clicked view's parent is taken as the slot row. A slot with no publishers goes
        // straight to the picker; otherwise a popup menu offers editing, removing, replacing,
        // adding and per-publisher removal.
        slotClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHourErrors();

                final AssignmentRowView view = (AssignmentRowView) v.getParent();
                if (view.getAssignment().publishers == null) {
                    launchPublisherPicker(view);

                } else {
                    ItemPopupMenu mnuPublisherSlot = new ItemPopupMenu(ServiceAssignmentDetailSave.this, view, 2131558411, Gravity.START);
                    String strAssignment = getString(2131755821);
                    mnuPublisherSlot.getMenu().findItem(2131296572).setTitle(getString(2131755257, strAssignment));
                    mnuPublisherSlot.getMenu().findItem(2131296571).setTitle(getString(2131755255, strAssignment));

                    Menu rootMenu = mnuPublisherSlot.getMenu();
                    // Adds one entry per current publisher, and makes the replace entry visible
                    // only when at least one publisher was found.
                    addPublisherMenuItems(rootMenu, view.getAssignment().publishers.ids);
                    mnuPublisherSlot.setOnMenuItemClickListener(new ItemPopupMenu.MenuItemSelectListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 2131296571:
                                    removeSlot(view);
                                    return true;
                                case 2131296572:
                                    showSlotDialog(view);
                                    return true;
                                case 2131296597:
                                    launchStudentPicker(view, REQUEST_CODE_REPLACE_PUBLISHERS);
                                    return true;
                                case 2131296599:
                                    launchPublisherPicker(view);
                                    return true;
                                // Any other id is one of the entries added by
                                // addPublisherMenuItems, whose item ids are negated publisher ids.
                                default:
                                    applyPublisherMenuItem(view, item);
                                    break;
                            }
                            return true;
                        }
                    });
                    mnuPublisherSlot.show();
                }
            }
        };
	}

    /**
     * Each publisher of the slot becomes a menu entry in group 1 with id -publisherId, ordered
     * from 5 upward. For example, publisher 57 gets item id -57. Database errors are reported and
     * the menu is shown without these entries.
     */
    private void addPublisherMenuItems(Menu rootMenu, String currentIds) {
        if (!StringUtils.isEmpty(currentIds)) {
            ScheduleDatabase db = new ScheduleDatabase(ServiceAssignmentDetailSave.this, true);
            Cursor publishers = null;
            try {
                db.open();
                publishers = db.getStudentsByIds(currentIds);
                if (publishers != null && publishers.moveToFirst()) {
                    int idIndex = publishers.getColumnIndex(RESULT_ID_KEY);
                    int nameIndex = publishers.getColumnIndex("FullName");

                    int order = 5;
                    do {
                        // negative ids mark the "replace with" entries
                        final int id = (int) -publishers.getLong(idIndex);
                        rootMenu.add(1, id, order++, getString(2131755739, publishers.getString(nameIndex)))
                                .setIcon(2131230913);
                    } while (publishers.moveToNext());

                    // Shown only when at least one publisher row was found.
                    rootMenu.findItem(2131296597).setVisible(true);
                }

            } catch (Exception ex) {
                ErrorLogger.handle(ex, ServiceAssignmentDetailSave.this);
            } finally {
                if (publishers != null) {
                    publishers.close();
                }
                db.close();
            }
        }
    }

    /**
     * Negates the item id back into a publisher id and removes the first matching position from
     * the slot's list. For example, item -57 removes "57" from "12,57,80".
     */
    private void applyPublisherMenuItem(AssignmentRowView data, MenuItem item) {
        GroupActivityHelper.AssignmentText displayedPublishers = data.getAssignment().publishers;
        if(displayedPublishers != null && displayedPublishers.hasIds()) {
            String currentId = String.valueOf(-item.getItemId());
            String[] currentIdList = displayedPublishers.ids.split(",");

            for (int n = 0; n < currentIdList.length; n++) {
                if (currentId.equals(currentIdList[n])) {
                    // The position in the comma list is passed to removeAt, so the ids and names
                    // lists must stay in the same order.
                    displayedPublishers.removeAt(n);
                    data.refreshView();
                    break;
                }
            }
        }
    }

    /**
     * Empties the slot's lists in place before a replacement set is added; a slot with no ids is
     * left alone.
     */
    private void clearSlotPublishers(AssignmentRowView data) {
        GroupActivityHelper.AssignmentText displayedPublishers = data.getAssignment().publishers;
        if(displayedPublishers != null && displayedPublishers.hasIds()) {
			displayedPublishers.clear();
			data.refreshView();
        }
    }

	/**
	 * Edits an existing slot when slotData is given, otherwise proposes hours for a new one. Only
	 * an existing slot gets the neutral remove button.
	 */
	private void showSlotDialog(final AssignmentRowView slotData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(2131493004, null);
        final EditTextHour txbStart = dialogView.findViewById(2131296861);
        final EditTextHour txbEnd = dialogView.findViewById(2131296858);
        StringUtils.setViewLabels(this, dialogView, 2131296862, 2131296859);
        // Gets the slot's own hours or, for a new slot, hours derived from the form or from the
        // last slot.
        HourRange time = getSlotTimes(slotData);
        txbStart.setText(time.startTime);
        txbEnd.setText(time.endTime);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false);
        if (slotData != null) {
            builder.setNeutralButton(getString(2131755255, ""), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    removeSlot(slotData);
                }
            });
        }

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The positive button's listener is replaced after show(), so an invalid entry keeps the
        // dialog open; the empty listener given to the builder never closes it on its own.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasError = !txbStart.checkValue(true, true);
                // The non-short-circuit `|` checks the end field even when the start field already
                // failed, so both errors can show at once.
                hasError = !txbEnd.checkValue(!hasError, true) | hasError;
                // After both fields pass, the end must be later than the start. An equal or
                // earlier end marks the end field and keeps the dialog open.
                if (!hasError && !StringUtils.isGreater(txbEnd.getHour(), txbStart.getHour())) {
                    hasError = true;
                    txbEnd.setError(getString(2131755069));
                    txbEnd.requestFocus();
                }
                if (!hasError) {
                    // An existing slot is changed in place and redrawn. A new one is appended
                    // through addSlot, which also opens its publisher picker.
                    if (slotData != null) {
                        slotData.getAssignment().startHour = txbStart.getHour();
                        slotData.getAssignment().endHour = txbEnd.getHour();
                        slotData.refreshView();
                    } else {
                        addSlot(txbStart.getHour(), txbEnd.getHour());
                    }
                    dialog.dismiss();
                }
            }
        });
    }
	
    /**
     * The slot leaves both the list and the container. The remaining slots are renumbered so
     * each index matches its position.
     */
    private void removeSlot(AssignmentRowView view) {
		// Every slot after the removed one is rebuilt, because TimeSlot.index is final. For
		// example, removing slot 1 of 0,1,2 turns the old slot 2 into a new slot 1 with the same
		// hours and publishers.
		slots.remove(view.getAssignment());
		slotContainer.removeView(view);
		for(int n = 0; n < slots.size(); n++) {
			TimeSlot old = slots.get(n);
			if(old.index != n) {
				TimeSlot slot = new TimeSlot(n, old.startHour, old.endHour);
				slot.publishers = old.publishers;
				slots.set(n, slot);
				((AssignmentRowView) slotContainer.getChildAt(n)).setData(slot);
			}
		}
    }	
	
	/**
	 * Appends a row at the end of the container and gives it the shared click listener; callers
	 * keep the slot's index equal to the row position.
	 */
	private AssignmentRowView createSlotRow(TimeSlot slot) {
		AssignmentRowView row = new AssignmentRowView(this, use12HourFormat);
		row.setData(slot);
		slotContainer.addView(row);
		row.setOnClickListener(slotClickListener);
		return row;
	}

    /**
     * Adds the slot and opens its publisher picker. When it is the very first slot, it also fills
     * any empty form hours from it and may add more slots.
     */
    private void addSlot(String start, String end) {
        boolean hasFirstTime = slots.isEmpty();

        // The new index is the current row count, which keeps index and position equal.
        TimeSlot newSlot = new TimeSlot(slotContainer.getChildCount(), start, end);
        slots.add(newSlot);
        launchPublisherPicker(createSlotRow(newSlot));

        if(hasFirstTime) {
            if(startHour.isEmpty()) {
                startHour.setText(start);
            }
            if(endHour.isEmpty()) {
                endHour.setText(end);
            }
            // slotEndTime is the form's end hour and limitTime the new slot's end. More slots are
            // added only when the form ends later than the first slot.
            MeetingDates.TimeValue slotEndTime = new MeetingDates.TimeValue(endHour.getHour());
            MeetingDates.TimeValue limitTime = new MeetingDates.TimeValue(end);

            // fill the remaining time with slots of the same length
            if(slotEndTime.isAfter(limitTime)) {
                MeetingDates.TimeValue time = new MeetingDates.TimeValue(start);

                // The step is the first slot's length. For a first slot 09:00–10:00 and a form end
                // of 12:00, the step is 60 minutes and the loop adds 10:00–11:00 and 11:00–12:00,
                // stopping once the next start reaches 12:00.
                int hourShift = limitTime.getTotalMinutes() - time.getTotalMinutes();
                time.add(0, hourShift);
                limitTime.add(0, hourShift);

                do {
                    TimeSlot slot = new TimeSlot(slotContainer.getChildCount(), time.format(), limitTime.format());
                    slots.add(slot);
                    createSlotRow(slot);

                    time.add(0, hourShift);
                    limitTime.add(0, hourShift);
                } while(slotEndTime.isAfter(time));
            }
        }
    }

    /**
     * Returns the slot's own hours when editing. With no slots it proposes from the form's range,
     * otherwise it proposes the next slot after the last one.
     */
    private HourRange getSlotTimes(AssignmentRowView slotData) {
        HourRange result = new HourRange();
        if (slotData != null) {
            result.startTime = slotData.getAssignment().startHour;
            result.endTime = slotData.getAssignment().endHour;

        } else {
            if (slots.isEmpty()) {
                result.startTime = startHour.getHour();
                result.endTime = endHour.getHour();

                MeetingDates.TimeValue time = new MeetingDates.TimeValue(result.startTime);
                MeetingDates.TimeValue maxTime = new MeetingDates.TimeValue(result.endTime);

                // maxTime is moved on by the form's length, so the test compares twice that length
                // with 120 minutes. For example, a 09:00–13:00 form proposes 09:00–11:00.
                int hourShift = maxTime.getTotalMinutes() - time.getTotalMinutes();
                maxTime.add(0, hourShift);
                if (maxTime.getTotalMinutes() - time.getTotalMinutes() > 120) {
                    time.add(0, 120);
                    result.endTime = time.format();
                }

            } else {
                // The new slot starts where the last one ends and has the same length. For
                // example, a last slot of 10:00–11:00 gives 11:00–12:00.
                TimeSlot lastSlot = slots.get(slots.size() - 1);
                result.startTime = lastSlot.endHour;

                MeetingDates.TimeValue time = new MeetingDates.TimeValue(lastSlot.startHour);
                MeetingDates.TimeValue endTime = new MeetingDates.TimeValue(lastSlot.endHour);

                int hourShift = endTime.getTotalMinutes() - time.getTotalMinutes();
                endTime.add(0, hourShift);

                result.endTime = endTime.format();
                // A proposed end past "23:59" is left blank for the user to fill in.
                if (StringUtils.isGreater(result.endTime, "23:59")) {
                    result.endTime = "";
                }
            }
        }
        return result;
    }

    /**
     * Splits the range into slotsCount equal slots appended to `result`. For example, 3 slots over
     * 09:00–12:00 gives three 60-minute slots. Integer division leaves any spare minutes after the
     * last slot, so 100 minutes in 3 gives 33-minute slots ending at start plus 99. A slotsCount
     * of 0 throws ArithmeticException.
     */
    public static void splitTimeRange(int slotsCount, String startHour, String endHour, List<TimeSlot> result) {
        MeetingDates.TimeValue time = new MeetingDates.TimeValue(startHour);
        MeetingDates.TimeValue endTimeValue = new MeetingDates.TimeValue(endHour);
        int diff = endTimeValue.getTotalMinutes() - time.getTotalMinutes();
        int hourShift = diff / slotsCount;
        String endSlotTime;
        for (int n = 0; n < slotsCount; n++) {
            String startSlotTime = time.format();
            time.add(0, hourShift);

            endSlotTime = time.format();
            result.add(new TimeSlot(n, startSlotTime, endSlotTime));
        }
    }

	/**
	 * Opens the shared instance on first use only. onDestroy closes it and sets it back to null.
	 */
	private ScheduleDatabase getDatabase() {
		if(database == null) {
			database = new ScheduleDatabase(this, true);
			database.open();
		}
		return database;
	}

	/**
	 * Sets both the location and, through applyGroupSelection, the group id and layout from a
	 * location row.
	 */
	private void loadLocationFromCursor(Cursor cursor) {
		locationId = cursor.getLong(cursor.getColumnIndexOrThrow(RESULT_ID_KEY));
		applyGroupSelection(cursor.getLong(cursor.getColumnIndexOrThrow("idGroup")));
	}

	private void setupLocationInput() {
        SuggestionAdapter adaLocation = LocationListFragment.createLocationAdapter(this);
        adaLocation.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Picking a suggestion converts the row to text, and this side effect is what
                // stores the chosen location's ids.
                loadLocationFromCursor(cursor);
                return cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            }
        });
        adaLocation.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence filterText) {
                // A null filter clears the location and group ids and returns no suggestions.
                if(filterText == null) {
                    resetIds();
                    return null;
                }
                return getDatabase().filterLocations(filterText);
            }
        });
        locationInput.setAdapter(adaLocation);
        // On validation the typed text is looked up by name. A match sets the ids; an invalid text
        // has its ids reset by fixText, which returns null.
        locationInput.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence invalidText) {
                resetIds();
                return null;
            }
            @Override
            public boolean isValid(CharSequence text) {
                // Validation opens its own short-lived database instance and closes both cursor
                // and database in `finally`.
                ScheduleDatabase database = new ScheduleDatabase(ServiceAssignmentDetailSave.this, true);
                Cursor selectedLocation = null;
                try {
                    database.open();
                    selectedLocation = database.getLocationByName(text.toString());
                    if (selectedLocation != null && selectedLocation.isFirst()) {
                        loadLocationFromCursor(selectedLocation);
                    }
                } finally {
                    if (selectedLocation != null) {
                        selectedLocation.close();
                    }
                    database.close();
                }
                // The text counts as valid only if some location id is set, either by this lookup
                // or by an earlier pick.
                return locationId != 0;
            }
        });
        locationInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLocationPicker(REQUEST_CODE_LOCATION);
            }
        });
        locationInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press creates a new location when none is chosen, otherwise it edits the
                // chosen one. Both return through REQUEST_CODE_LOCATION.
                if(locationId == 0) {
                    GroupActivityHelper.startNewLocation(ServiceAssignmentDetailSave.this, groupId, REQUEST_CODE_LOCATION);
                } else {
                    Bundle extras = GroupActivityHelper.getLocationInfo(locationId, ServiceAssignmentDetailSave.this);
                    GroupActivityHelper.startEditLocation(ServiceAssignmentDetailSave.this, locationId, extras.getString("Name"), REQUEST_CODE_LOCATION);
                }
                return false;
            }
        });
	}

	private void resetIds() {
		locationId = 0;
		groupId = 0;
	}

	/**
	 * Same pattern as the location input. Choosing a suggestion stores conductorId, a null filter
	 * clears it, and validation resolves the typed text to an id.
	 */
	private void setupConductorInput() {
        final SuggestionAdapter adaConductor = MeetingListFragment.createPublishersAdapter(this, shareHelper);
		adaConductor.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Uses getColumnIndex, so a missing column gives -1 and the read fails instead of
                // throwing at lookup.
                conductorId = cursor.getLong(cursor.getColumnIndex(RESULT_ID_KEY));
                return cursor.getString(cursor.getColumnIndex("FullName"));
            }
        });
		adaConductor.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence text) {
                if(text == null) {
                    conductorId = 0;
                    return null;
                }
                // The filter passes the current form values, so suggestions depend on the date,
                // hour and group lists at the moment of typing.
                return getDatabase().filterConductors(((String) text), buildLocationArgs());
            }
        });
		conductorInput.setAdapter(adaConductor);
		conductorInput.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
            @Override
            public boolean isValid(CharSequence text) {
                // fixText returns the text unchanged, so invalid text stays in the field while
                // conductorId drops to 0.
                conductorId = parseIdFromText(text, "FieldServiceMeeting");
                return conductorId != 0;
            }
        });
		conductorInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildLocationArgs(), REQUEST_CODE_CONDUCTOR);
            }
        });
		conductorInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(conductorId == 0) {
                    GroupActivityHelper.startNewStudent(ServiceAssignmentDetailSave.this, REQUEST_CODE_CONDUCTOR, "FieldServiceMeeting", 2);
                } else {
                    Bundle extras = GroupActivityHelper.getStudentInfo(conductorId, ServiceAssignmentDetailSave.this);
                    if (extras != null) {
                        GroupActivityHelper.editStudent(ServiceAssignmentDetailSave.this, conductorId, extras.getString("FullName"), extras.getInt("Favorite"), REQUEST_CODE_CONDUCTOR);
                    }
                }
                return false;
            }
        });
	}

	/**
	 * Tests one publisher row against one requirement. An already matched requirement returns
	 * false. Transport and pioneer need the matching column to be 1. A role requirement is met
	 * when the publisher's level is at least the required level; for example, a required level of
	 * 3 is met by a status of 3 or 4 but not 2. The separate test for level 2 with the male column
	 * equal to 1 returns true as well.
	 */
	public static boolean matchesConflict(ScheduleConflict conflict, Cursor cursor, int _transport, int _pioner, int _role, int _male) {
        if(conflict.matched) {
            return false;
        }
        if(conflict.isTransport) {
            if(cursor.getInt(_transport) == 1) {
                return true;
            }
        } else if(conflict.isPioneer) {
            if(cursor.getInt(_pioner) == 1) {
                return true;
            }
        } else if(conflict.roleLevel > 0) {
            if(conflict.roleLevel == cursor.getInt(_role) && cursor.getInt(_role) == 2 && cursor.getInt(_male) == 1) {
                return true;
            } else if(conflict.roleLevel <= cursor.getInt(_role)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Reads only the first row of the location's requirements for the date and hours. Transport
	 * and pioneer each add an entry, and one role entry is added at level 4, 3 or 2, taken in that
	 * order of priority. Null hours give an empty list.
	 */
	public static List<ScheduleConflict> loadConflictItems(ScheduleDatabase database, long locationId, MeetingDates.CalendarDate date, String startTime, String endTime) {
        List<ScheduleConflict> ocupados = new ArrayList<>();
        if(startTime != null && endTime != null) {
            Cursor cursor = null;
            try {
                cursor = database.getGroupRequirements(locationId, date, startTime, endTime);
                if (cursor != null && cursor.moveToFirst()) {
                    int _transport = cursor.getColumnIndexOrThrow("Transport");
                    int _pioner = cursor.getColumnIndexOrThrow("Pioneer");
                    int _element = cursor.getColumnIndexOrThrow("Elder");
                    int _servant = cursor.getColumnIndexOrThrow("Servant");
                    int _baptized = cursor.getColumnIndexOrThrow("BaptizedBrother");

                    if (cursor.getInt(_transport) == 1) {
                        ocupados.add(new ScheduleConflict(true, false));
                    }
                    if (cursor.getInt(_pioner) == 1) {
                        ocupados.add(new ScheduleConflict(false, true));
                    }
                    // Only the highest role flag set adds an entry. For example, Elder and Servant
                    // both set gives only level 4.
                    if (cursor.getInt(_element) == 1) {
                        ocupados.add(new ScheduleConflict(4));
                    } else if (cursor.getInt(_servant) == 1) {
                        ocupados.add(new ScheduleConflict(3));
                    } else if (cursor.getInt(_baptized) == 1) {
                        ocupados.add(new ScheduleConflict(2));
                    }
                }
            } finally {
                ExportFileHelper.closeCursor(cursor);
            }
        }
        return ocupados;
    }

	/**
	 * For every publisher of the slot, every requirement is tested and any that matches is
	 * flagged. A slot without ids leaves all flags as they were.
	 */
	public static void markConflicts(ScheduleDatabase database, List<ScheduleConflict> conflicts, TimeSlot slot) {
        if (slot.publishers != null && slot.publishers.hasIds()) {
            Cursor publishers = null;
            try {
                publishers = database.getStudentAttributesByIds(slot.publishers.ids);
                if (publishers != null && publishers.moveToFirst()) {
					int _transport = publishers.getColumnIndexOrThrow("Transport");
					int _pioner = publishers.getColumnIndexOrThrow("Pioneer");
					int _Status = publishers.getColumnIndexOrThrow("Status");
					int _male = publishers.getColumnIndexOrThrow("SexMF");
                    do {
                        for(ScheduleConflict conflict : conflicts) {
                            if(matchesConflict(conflict, publishers, _transport, _pioner, _Status, _male)) {
								conflict.matched = true;
							}
                        }
                    } while (publishers.moveToNext());
				}
            } finally {
                ExportFileHelper.closeCursor(publishers);
            }
        }
    }

	private long parseIdFromText(CharSequence text, String resource) {
		return GroupActivityHelper.findStudentId(this, text, resource);
	}
	
	/**
	 * Reads the per-shift publisher count from the spinner through the static helper below.
	 */
	private int getPublisherCountValue() {
        return ServiceAssignmentDetailSave.getPublishers(publisherSpinner);
	}
	
	/**
	 * The loader uses id 0. forceLoad is needed because initLoader alone does not start an
	 * AsyncTaskLoader's background work.
	 */
	private void startLoader() {
		loaderCallbacks = this;

		Bundle args = new Bundle();
		args.putLong(RESULT_ID_KEY, assignmentId);
		args.putLong("idGroup", groupId);
		args.putLong("idArrangement", assignmentId);

		LoaderManager manager = getSupportLoaderManager();
		manager.initLoader(0, args, loaderCallbacks).forceLoad();
	}
	
	@Override
	public void onLoadFinished(Loader<ServiceAssignmentDetailSave.AssignmentState> loader, ServiceAssignmentDetailSave.AssignmentState data) {
		applyLoadedState(loader, data);
	}

    private boolean isConductorMode() {
        return isConductorType(groupId);
    }
	
	private boolean isGroupMode() {
        return isGroupType(groupId);
	}
	
	/**
	 * Uses the count from the extras for an existing arrangement, or the last saved preference for
	 * a new one.
	 */
	private int getShiftCount() {
		return ServiceAssignmentDetailSave.getInitialPublishers(this, isNew, arguments);
	}

    /**
     * A positive count from the extras splits the form's hours into that many slots. Otherwise
     * slot mode loads existing slots from the database.
     */
    private void loadSlotCount(int slotsQuantity) {
        if(slotsQuantity > 0) {
            splitTimeRange(slotsQuantity, startHour.getHour(), endHour.getHour(), slots);
            for(TimeSlot slot : slots) {
                createSlotRow(slot);
            }
        } else if(isGroupMode()) {
            startLoader();
        }
    }

    private void refreshPublisherSpinner() {
        ServiceAssignmentDetailSave.savePublishersPreference(this, publisherSpinner);
    }

	/**
	 * Reads the keys that onSaveInstanceState writes. onCreate also calls it with the intent
	 * extras, which use the same key names.
	 */
	private void restoreFormFields(Bundle savedInstanceState) {
		restoreLocation(savedInstanceState);

		// The stored count is 1-based while spinner positions start at 0, so 1 selects position 0.
		CommonUtils.setSpinnerSelection(publisherSpinner, savedInstanceState.getInt(PUBLISHER_COUNT_KEY, 1) - 1);
		dateInput.setDate(savedInstanceState);

		conductorId = savedInstanceState.getLong(CONDUCTOR_ID_KEY);
		conductorInput.setText(savedInstanceState.getString(CONDUCTOR_NAME_KEY));
	}

    /**
     * Rebuilds the slots from the "_n" suffixed keys for n from 0 to the saved count, in order, so
     * index and row position match.
     */
    private void restoreSlots(Bundle savedInstanceState) {
        int slotsCount = savedInstanceState.getInt(TIME_SLOTS_COUNT_KEY, 0);
        for(int n = 0; n < slotsCount; n++) {
            TimeSlot slot = new TimeSlot(savedInstanceState, n);
            slots.add(slot);
            createSlotRow(slot);
        }
    }

	private void restoreLocation(Bundle savedInstanceState) {
		locationId = savedInstanceState.getLong(LOCATION_ID_KEY);
		applyGroupSelection(savedInstanceState.getLong("idGroup"));
		locationInput.setText(savedInstanceState.getString(LOCATION_NAME_KEY));
	}

	/**
	 * The count plus one suffixed entry per slot; TimeSlot uses its index as the suffix.
	 */
	private void saveSlots(Bundle outState) {
		outState.putInt(TIME_SLOTS_COUNT_KEY, slots.size());

		for(TimeSlot slot : slots) {
			slot.saveToBundle(outState);
		}
	}

	private void setupPublisherSpinner() {
		publisherSpinner.setAdapter(CommonUtils.createSpinnerAdapter(this, 2130903049));
	}

	/**
	 * The dialog names the arrangement by buildSummaryText. After a successful delete the activity
	 * finishes with RESULT_OK.
	 */
	private void showDeleteConfirmationDialog() {
		CommonUtils.showDeleteConfirmation(this, buildSummaryText(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(deleteFromDatabase()) {
					setOkResult();
				}
			}
		});
	}

	private void startPickerActivity(Bundle args, int reqCode) {
		GroupActivityHelper.startStudentSelection(this, args, reqCode);
	}

	private void launchLocationPicker(int reqCode) {
        Intent intent = new Intent(this, LocationListActivity.class);
        intent.putExtra("ForSelection", true);
        startActivityForResult(intent, reqCode);
    }

    /**
     * Opens the multi-select student picker for the slot in adding mode, so chosen publishers are
     * appended.
     */
    private void launchPublisherPicker(AssignmentRowView view) {
        launchStudentPicker(view, REQUEST_CODE_PUBLISHER);
    }

    /**
     * The picker gets the slot's extras under "Assistant" and the slot index under IDPARENT_KEY.
     * Both come back to onActivityResult.
     */
    private void launchStudentPicker(AssignmentRowView view, int reqCode) {
        if (view == null) {
            return;
        }
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("SelectToPublisher", true);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("ForSelection", true);
        intent.putExtra("IdItem", -2000);
        intent.putExtra("Assistant", buildPublisherArgs(view));
        intent.putExtra(IDPARENT_KEY, (long) view.getAssignment().index);
        startActivityForResult(intent, reqCode);
    }

    /**
     * The listener copies the chosen ids and names into the current state and relabels the button;
     * cancelling the dialog changes nothing.
     */
    private void openGroupPicker(String currentIds) {
        ServiceAssignmentDetailSave.showGroupSelection(this, currentIds, new ServiceAssignmentDetailSave.GroupSelectionListener() {
            @Override
            public void onGroupsSelected(GroupActivityHelper.AssignmentText selected) {
                state.groupList.ids = selected.ids;
                state.groupList.names = selected.names;
                refreshGroupButtonLabel();
            }
        });
    }

	/**
	 * Returns the database call's result. An exception is reported and gives false, and the
	 * database is closed either way.
	 */
	private boolean deleteFromDatabase() {
		ScheduleDatabase database = new ScheduleDatabase(this, false);
		try {
			database.open();
			return database.deleteServiceAssignment(assignmentId);
		} catch (Exception ex) {
			ErrorLogger.handle(ex, this);
		} finally {
			database.close();
		}
		return false;
	}

	/**
	 * Inserts or updates the arrangement row, then writes its child rows with the same open
	 * database. Any exception or failed write shows a failure message and returns false.
	 */
	private boolean saveToDatabase() {
        ScheduleDatabase database = new ScheduleDatabase(this, false);
		boolean isSuccess = false;
		try {
            database.open();

            ContentValues values = database.getServiceAssignmentValues(locationId, groupId, dateInput.getDate(), startHour.getHour(),
                    endHour.getHour(), getPublisherCountValue(), conductorId, notesInput.getText().toString());
            // Opened without a date (from the arrangements list): a weekly arrangement on the day of the
            // week of the date, valid from that date on.
            if(!arguments.containsKey("Year")) {
                dateInput.getDate().putValue(values, "Ini");
                values.putNull("Year");
                values.putNull("Month");
                values.putNull("Day");
            }

			// For a new arrangement in slot mode, the spinner's count is first stored as the
			// default for the next new one.
			if(isNew) {
                if(isGroupMode()) {
                    refreshPublisherSpinner();
                }

                assignmentId = database.insertServiceAssignment(values);
                isSuccess = assignmentId != -1;

			} else {
                isSuccess = database.updateServiceAssignment(assignmentId, values);
			}
			// Child rows are written only after the parent row succeeded, so assignmentId is valid
			// by then.
			if(isSuccess) {
				saveAssignments(database);
			}

		} catch (Exception ex) {
			ErrorLogger.handle(ex, this);
			isSuccess = false;
		} finally {
			database.close();
		}
		if(!isSuccess) {
			ErrorLogger.showFailure(this);
		}
		return isSuccess;
	}

	/**
	 * When the group id differs from the one the form opened with, the old kind of child rows is
	 * deleted before the new kind is written.
	 */
	private void saveAssignments(ScheduleDatabase database) {
        boolean isGroupChanged = groupId != arguments.getLong("idGroup");
        if (isConductorMode()) {
            if (isGroupChanged) {
				database.deleteAssignmentGroups(assignmentId);
            }
            database.saveConductorAssignment(assignmentId, state, isNew || state.groupList.isChanged());

		} else if (isGroupMode()) {
			if(isGroupChanged) {
				database.deleteAssignmentSlots(assignmentId);
			}
			database.saveSlotAssignments(assignmentId, slots, true);
		}
	}

	/**
	 * Stores the group id and switches the form between three layouts: no location chosen hides
	 * every assignment row, conductor mode shows the group rows, and any other group shows the
	 * conductor row and the publisher count.
	 */
	private void applyGroupSelection(long groupId) {
		this.groupId = groupId;
        if (isConductorMode()) {
            typeLabel.setText(StringUtils.getLabel(this, 2131755356));
        } else {
            typeLabel.setText(StringUtils.getLabel(this, 2131755186));
        }
        typeSummary.setText(typeLabel.getText());

		// Checked before the mode, so with locationId 0 the layout is the empty one even if a
		// group id is set.
		if (locationId == 0) {
			titleView.setText(2131755723);

			conductorRow.setVisibility(View.GONE);
			publisherContainer.setVisibility(View.GONE);
			groupRow.setVisibility(View.GONE);

			groupRowExtra.setVisibility(View.GONE);
			conductorRowExtra.setVisibility(View.GONE);

			conductorLabel.setVisibility(View.GONE);
			groupLabel.setVisibility(View.GONE);
			hintLabel.setVisibility(View.GONE);

        } else if (isConductorMode()) {
			titleView.setText(2131755478);

			conductorRow.setVisibility(View.GONE);
			publisherContainer.setVisibility(View.GONE);
			groupRow.setVisibility(View.VISIBLE);

			groupRowExtra.setVisibility(View.VISIBLE);
			conductorRowExtra.setVisibility(View.GONE);

			conductorLabel.setVisibility(View.GONE);
			groupLabel.setVisibility(View.GONE);
			hintLabel.setVisibility(View.INVISIBLE);

		} else {
			titleView.setText(2131755496);

			conductorRow.setVisibility(View.VISIBLE);
			publisherContainer.setVisibility(View.VISIBLE);
			groupRow.setVisibility(View.GONE);

			groupRowExtra.setVisibility(View.GONE);
			conductorRowExtra.setVisibility(View.VISIBLE);

			conductorLabel.setVisibility(View.INVISIBLE);
			groupLabel.setVisibility(View.INVISIBLE);
			hintLabel.setVisibility(View.GONE);
        }
    }

	private void setOkResult() {
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	private void setCancelledResult() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

    private void finishCancelled() {
		setCancelledResult();
	}

	/**
	 * Falls back to the location text while date or start hour is empty. Slot mode shows a date
	 * with an hour range, conductor mode a date with a start hour.
	 */
	private String buildSummaryText() {
		if(dateInput.isEmpty() || startHour.isEmpty()) {
			return locationInput.getText().toString();
        } else if (isGroupMode()) {
            return StringUtils.joinWithSpace(dateInput.toString(), StringUtils.join(startHour.getHourFormated(), " - ", endHour.getHourFormated()));

        } else if (isConductorMode()) {
            return StringUtils.joinWithSpace(dateInput.toString(), startHour.getHourFormated());

		} else {
            return getString(2131755798);
		}
	}
	
	/**
	 * Builds a plain-text summary. Slot mode lists each slot's hours and publisher names;
	 * otherwise it gives the start hour, conductor and, when present, the service group names.
	 */
	public void shareSummary(ExportFileHelper.ExportCallback callback) {
		ShareMessageBuilder message = new ShareMessageBuilder(this);

		message.addTitle(titleView.getText().toString(), true);
        message.addLine(locationInput.getText().toString());

        if (isGroupMode()) {
            message.addTitledValue(2131755185, dateInput.toString());
            message.addHeader(2131755803);

            for(TimeSlot slot : slots) {
                message.addLine(StringUtils.formatListItem(this, slot.getPublisherText(this, use12HourFormat), slot.getPublisherNames()));
            }
        } else{
			message.addTitledValue(2131755821, dateInput.toString());

			message.addField(2131755356, startHour.getHourFormated());
			message.addField(2131755465, conductorInput.getText().toString());
			
			if(state.groupList.hasIds()){
				message.addSection(2131755885, true);
				message.addLine(state.groupList.names);
			}
		}

        message.addNotes(notesInput.getText().toString());

		message.export(callback, buildSummaryText());
	}

	/**
	 * Labels the button from the current state and opens the group picker, pre-checked with the
	 * current ids, on each click.
	 */
	private void setupActionButton() {
        refreshGroupButtonLabel();
        assignmentButton.setEnabled(true);
        assignmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGroupPicker(state.groupList.ids);
            }
        });
    }

    /**
     * An empty names string falls back to the default label resource.
     */
    private void refreshGroupButtonLabel() {
        if (StringUtils.isEmpty(state.groupList.names)) {
            assignmentButton.setText(2131755166);
        } else {
            assignmentButton.setText(state.groupList.names);
        }
	}

	/**
	 * The conductor names are shown as HTML and the view is hidden when there are none.
	 */
	private void refreshConductorLabels() {
        if(StringUtils.isEmpty(state.conductorList.names)) {
			infoText.setVisibility(View.GONE);
		} else {
			infoText.setVisibility(View.VISIBLE);
			infoText.setText(Html.fromHtml(state.conductorList.names));
		}
	}

	/**
	 * Each check gets the validity so far and runs even after a failure, so every field can show
	 * its error; the `? isValid : false` form only ever lowers the result.
	 */
	private boolean validateInputs() {
		locationInput.prepareValidation();
        boolean isValid = locationInput.checkRequired(true, locationId);
        isValid = dateInput.checkValue(isValid, true) ? isValid : false;
		if(isGroupMode()) {
			// In slot mode an empty form hour is taken from the slots, the start from the first
			// slot and the end from the last, before the hours are checked.
			if(startHour.isEmpty() && slots.size() > 0) {
                startHour.setText(slots.get(0).startHour);
			}

			if(endHour.isEmpty() && slots.size() > 0) {
				endHour.setText(slots.get(slots.size() - 1).endHour);
			}

			isValid = endHour.checkValue(isValid, true) ? isValid : false;
			if(isValid) {
				// Compares the hours as strings with compareTo, and the end must come strictly
				// after the start.
				if(endHour.getHour().compareTo(startHour.getHour()) <= 0) {
					isValid = false;
					endHour.setError(getString(2131755069));
					endHour.requestFocus();
				} else {
					endHour.setError(null);
				}
			}
			if(isValid) {
                arguments.getString("");
            }

        } else {
			conductorInput.prepareValidation();
			isValid = conductorInput.checkSelected(isValid, conductorId) ? isValid : false;
		}
		
		isValid = startHour.checkValue(isValid, true) ? isValid : false;
		return isValid;
	}
	
	/**
	 * Returns true when there is nothing to report. Otherwise it shows a question listing each
	 * slot's unmet requirements and returns false; choosing to go on in that dialog saves anyway.
	 */
	private boolean validateAllSlots() {
		if(isGroupMode()) {
            StringBuilder message = new StringBuilder();
            ScheduleDatabase database = new ScheduleDatabase(ServiceAssignmentDetailSave.this, true);
            try {
                database.open();

                List<ScheduleConflict> list = loadConflictItems(database, locationId, dateInput.getDate(), startHour.getHour(), endHour.getHour());

                // With no requirements for the location and hours, no slot is checked.
                if(!list.isEmpty()) {
                    for (TimeSlot slot : slots) {
                        for (ScheduleConflict conflict : list) {
                            conflict.matched = false;
                        }
						markConflicts(database, list, slot);

						StringBuilder sb_Conflictos = new StringBuilder();
                        // The matched flags are reset for each slot, so every slot is checked
                        // against all requirements on its own.
                        for (ScheduleConflict conflict : list) {
                            if(!conflict.matched) {
                                sb_Conflictos.append("\n").append(" \u2022 ");
                                if (conflict.isTransport) {
                                    sb_Conflictos.append(getString(2131755459));
                                } else if (conflict.isPioneer) {
                                    sb_Conflictos.append(getString(2131755490));
                                } else if (conflict.roleLevel == 3) {
                                    sb_Conflictos.append(getString(2131755565));
                                } else if (conflict.roleLevel == 4) {
                                    sb_Conflictos.append(getString(2131755469));
                                } else {
                                    sb_Conflictos.append(getString(2131755613));
                                }
                            }
                        }

                        // Only slots with at least one unmet requirement get a line with their
                        // hour range.
                        if(sb_Conflictos.length() > 0) {
                            message.append(getString(2131755489, slot.getPublisherText(this, use12HourFormat))).append(sb_Conflictos).append("\n");
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.handle(ex, this);
            } finally {
                database.close();
            }
            if(message.length() > 0) {
                message.append("\n").append(getString(2131755179));
                CommonUtils.showQuestion(this, getString(2131755147), message.toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAndFinish();
                    }
                });
                // Returning false stops onSaveClicked from saving at once, because the dialog's
                // positive button does the save instead.
                return false;
            }
        }
		return true;
	}

	private void clearHourErrors() {
		startHour.clearError();
		endHour.clearError();
	}

	private void setupActionBar() {
		if(isNew) {
            getSupportActionBar().setTitle(2131755283);
		} else {
            getSupportActionBar().setTitle(getResources().getString(2131755257, ""));
		}
	}

	/**
	 * Invalid fields show a failure message. Otherwise the save runs directly, or later from the
	 * requirements dialog.
	 */
	private void onSaveClicked() {
		try {
			if (!validateInputs()) {
				ErrorLogger.showFailure(this);

			} else if (validateAllSlots()) {
				saveAndFinish();
			}
		} catch (Exception ex) {
			ErrorLogger.handle(ex, this);
		}
    }

    /**
     * On success the result carries the saved arrangement id under "_id". On failure the activity
     * stays open, since saveToDatabase has already reported it.
     */
    private void saveAndFinish() {
        if(saveToDatabase()) {
            Intent result = new Intent();
            result.putExtra(RESULT_ID_KEY, assignmentId);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

	/**
	 * The order matters. The views are found first, then state is created before setupActionButton
	 * reads it. setupListeners runs before any slot row is made, and isNew is fixed before the
	 * form is filled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        CommonUtils.initActivity(this, 2131755798);

        setContentView(2131493000);

        use12HourFormat = LanguagePreference.UseFormat12H(this);
        // Missing extras are replaced by an empty bundle, so later lookups return defaults instead
        // of failing.
        arguments = getIntent().getExtras();
        if(arguments == null) {
            arguments = new Bundle();
        }

        titleView = findViewById(2131296301);
        locationInput = findViewById(2131296886);
        StringUtils.setLabels(this, 2131296826, 2131296862, 2131296859, 2131296931, 2131296807, 2131296863, 2131296860, 2131296932, 2131296808);

        dateInput = findViewById(2131296821);
        dateLabel = findViewById(2131296833);
        startHour = findViewById(2131296861);
        endHour = findViewById(2131296858);
        publisherContainer = findViewById(2131296734);
        publisherSpinner = (android.widget.Spinner) publisherContainer.findViewById(2131296706);
        setupPublisherSpinner();

        typeLabel = findViewById(2131296862);
        conductorRow = findViewById(2131296728);
        groupRow = findViewById(2131296721);
        groupRowExtra = findViewById(2131297010);
        conductorRowExtra = findViewById(2131297062);
        slotContainer = findViewById(2131296991);
        typeSummary = findViewById(2131296863);
        conductorLabel = findViewById(2131296860);
        groupLabel = findViewById(2131296932);
        hintLabel = findViewById(2131296808);
        conductorInput = findViewById(2131296806);
        infoText = findViewById(2131296809);
        assignmentButton = (android.widget.Button) findViewById(2131296388);
        notesInput = (android.widget.EditText) findViewById(2131296280);

        ((TextView) findViewById(2131296945)).setText("  / ".concat(getString(2131755800)));

        // An "_id" extra marks an existing arrangement; without it assignmentId stays -1 and isNew
        // becomes true.
        if(arguments.containsKey(RESULT_ID_KEY)) {
            assignmentId = arguments.getLong(RESULT_ID_KEY);
        }

        dateInput.setOnChangedListener(new CommonUtils.OnChangedListener() {
            @Override
            public void onChanged(View view) {
                if (getResources().getBoolean(2131034121)) {
                    dateLabel.setText("(".concat(dateInput.getDate().toLongText(ServiceAssignmentDetailSave.this)).concat(")"));
                } else {
                    dateLabel.setText("(".concat(dateInput.getDate().toShortText(ServiceAssignmentDetailSave.this)).concat(")"));
                }
            }
        });

        state = new AssignmentState();
        setupActionButton();
        refreshConductorLabels();
		setupListeners();

		isNew = assignmentId == -1;

        // On a first start the form is filled from the extras. After recreation only the state is
        // loaded here, and the fields and slots come back in onRestoreInstanceState.
        if(savedInstanceState == null) {
            // The second condition is true only when isNew is already false, so this branch runs
            // exactly for existing arrangements.
            if(!isNew || arguments.containsKey(RESULT_ID_KEY)) {
                restoreFormFields(arguments);
                if(!arguments.containsKey("Year")) {
                    dateInput.loadFromBundle(arguments, "Ini");
                }

                startHour.setText(arguments.getString(START_HOUR_KEY));
                endHour.setText(arguments.getString(END_HOUR_KEY));

                // An absent "shifts" extra gives 0, which makes loadSlotCount load the slots from
                // the database in slot mode.
                loadSlotCount(arguments.getInt("shifts"));

                notesInput.setText(arguments.getString("Notes"));
                CommonUtils.hideKeyboard(this);

            } else {
                applyGroupSelection(arguments.getLong("idGroup"));
                CommonUtils.setSpinnerSelection(publisherSpinner, getShiftCount() - 1);
                locationInput.requestFocus();
            }

            // Lists passed in the extras are used directly, with their baselines set to the ids
            // given; otherwise conductor mode loads them in the background.
            if(arguments.containsKey(GROUPLIST_KEY + IDS_SUFFIX)) {
                loadState(arguments);
                state.groupList.originalIds = state.groupList.ids;
                state.conductorList.originalIds = state.conductorList.ids;

            } else if(isConductorMode()){
                startLoader();
            }
        } else {
            loadState(savedInstanceState);
        }

        // The share helper must exist before setupConductorInput, which passes it to the
        // suggestion adapter.
        shareHelper = new ShareHelper(this);
        setupLocationInput();
        setupConductorInput();
		setupActionBar();
	}

	/**
	 * Rebuilds the state from the bundle keys written by AssignmentState.saveState and refreshes
	 * both labels.
	 */
	private void loadState(Bundle savedInstanceState) {
		state = new AssignmentState(savedInstanceState);
		refreshGroupButtonLabel();
		refreshConductorLabels();
	}

	/**
	 * Android calls this after onCreate, so the views and listeners already exist when fields and
	 * slot rows are restored.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null){
			restoreFormFields(savedInstanceState);
            restoreSlots(savedInstanceState);
		}
	}

	/**
	 * Writes the keys read back by restoreFormFields, restoreLocation, the AssignmentState bundle
	 * constructor and restoreSlots.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putLong(LOCATION_ID_KEY, locationId);
        outState.putLong("idGroup", groupId);
        outState.putString(LOCATION_NAME_KEY, locationInput.getText().toString());
        dateInput.saveToBundle(outState);
        outState.putInt(PUBLISHER_COUNT_KEY, getPublisherCountValue());
        outState.putLong(CONDUCTOR_ID_KEY, conductorId);
        outState.putString(CONDUCTOR_NAME_KEY, conductorInput.getText().toString());
		state.saveState(outState);
        saveSlots(outState);
	}
	
	/**
	 * Only RESULT_OK with extras is handled. A location result sets the id, group layout and name;
	 * a conductor result sets the id and name; publisher results go to the slot named in the
	 * extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arguments) {
		super.onActivityResult(requestCode, resultCode, arguments);
		if (resultCode == Activity.RESULT_OK && arguments != null) {
			Bundle extras = arguments.getExtras();
			
			if(extras != null) {
				switch (requestCode) {
					case REQUEST_CODE_LOCATION:
						locationId = extras.getLong(RESULT_ID_KEY);
						applyGroupSelection(extras.getLong("idGroup"));
						locationInput.setText(extras.getString("Name"));
						break;

                    case REQUEST_CODE_REPLACE_PUBLISHERS:
                        updateSlotFromResult(extras, true);
                        break;

					case REQUEST_CODE_PUBLISHER:
                        updateSlotFromResult(extras, false);
						break;

					case REQUEST_CODE_CONDUCTOR:
						conductorId = extras.getLong(RESULT_ID_KEY);
						conductorInput.setText(extras.getString("FullName"));
						break;
				}
			}

		}
	}

    /**
     * Adds the picker's publishers to the slot whose index came back under IDPARENT_KEY. The
     * replace path clears the slot first.
     */
    private void updateSlotFromResult(Bundle arguments, boolean replace) {
        String publisherIds = arguments.getString("ListIds");

        int slotIndex = (int) arguments.getLong(IDPARENT_KEY);
        // An index outside the list is ignored, for example when the slot was removed while the
        // picker was open.
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return;
        }
        TimeSlot slot = slots.get(slotIndex);
        // The row is found by the slot's index, which must match its position in the container.
        AssignmentRowView row = (AssignmentRowView) slotContainer.getChildAt(slot.index);
        if (replace) {
            clearSlotPublishers(row);
        }
        slot.addPublishers(GroupActivityHelper.loadPublishers(this, publisherIds));

        row.refreshView();
    }

    /**
     * One time slot of a slot-mode arrangement. Its index is both its position in the list and the
     * suffix of its bundle keys.
     */
    public static class TimeSlot {
        GroupActivityHelper.AssignmentText publishers;

        /**
         * Final, so renumbering after a removal creates new slots instead of changing this field.
         */
        final int index;
        String startHour;
        String endHour;

        public TimeSlot(int index, String startHour, String endHour) {
            this.index = index;
            this.startHour = startHour;
            this.endHour = endHour;
        }

        /**
         * For example, index 2 gives "_2", so the start hour is saved under "HourStart_2".
         */
        private String suffixFor(int index) {
            return "_".concat(String.valueOf(index));
        }

        public void saveToBundle(Bundle savedInstanceState) {
            String timeSlotSuffix = suffixFor(index);
            savedInstanceState.putString(START_HOUR_KEY.concat(timeSlotSuffix), startHour);
            savedInstanceState.putString(END_HOUR_KEY.concat(timeSlotSuffix), endHour);

            if(publishers != null) {
                publishers.saveToBundle(savedInstanceState, timeSlotSuffix);
            }
        }

        /**
         * Publishers are rebuilt only when a key made of the suffix plus "Ids" exists, so a slot
         * saved without publishers comes back with null publishers.
         */
        protected TimeSlot(Bundle savedInstanceState, int index) {
            this.index = index;

            String timeSlotSuffix = suffixFor(index);
            startHour = savedInstanceState.getString(START_HOUR_KEY.concat(timeSlotSuffix));
            endHour = savedInstanceState.getString(END_HOUR_KEY.concat(timeSlotSuffix));

            if(savedInstanceState.containsKey(timeSlotSuffix + IDS_SUFFIX)) {
                publishers = new GroupActivityHelper.AssignmentText(savedInstanceState, timeSlotSuffix);
            }
        }

        /**
         * A null argument changes nothing. The first set is stored as it is, and later sets are
         * joined on, for example ids "3" then "7,9" give "3,7,9".
         */
        public void addPublishers(GroupActivityHelper.AssignmentText newPublishers) {
            if(newPublishers != null) {
                if (publishers == null) {
                    publishers = newPublishers;
                } else {
                    publishers.ids = StringUtils.join(publishers.ids, ",", newPublishers.ids);
                    publishers.names = StringUtils.join(publishers.names, "; ", newPublishers.names);
                }
            }
        }

        /**
         * Despite the name, returns the slot's formatted hour range, not publisher names.
         */
        public String getPublisherText(Context context, boolean use12Hours) {
            return GroupActivityHelper.appendHourRange(context, new StringBuilder(), startHour, endHour, use12Hours).toString();
        }

        public String getPublisherNames() {
            return publishers != null ? publishers.names : "";
        }
    }

    /**
     * The delete item is hidden for an unsaved arrangement; the two share items are always shown.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131558406, menu);
		
		menu.findItem(2131296486).setVisible(true);
		menu.findItem(2131296485).setVisible(true);
		MenuItem mnuDelete = menu.findItem(2131296478);
		if(isNew) {
			mnuDelete.setVisible(false);
		} else {
            mnuDelete.setTitle(getString(2131755255, getString(2131755798)));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the item first, and a handled item stops here.
		if(super.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case 2131296482:
				onSaveClicked();
				return true;
				
			case 2131296478:
				showDeleteConfirmationDialog();
				return true;
				
			case 2131296486:
				shareSummary(ExportFileHelper.ExportCallback.Share);
				return true;
				
			case 2131296485:
				shareSummary(ExportFileHelper.ExportCallback.Send);
				return true;
				
			case 2131296476:
				confirmExitIfChanged();
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return confirmExitIfChanged();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Releases the share helper, closes the shared database opened by getDatabase and destroys
	 * loader 0 before the superclass call.
	 */
	@Override
	public void onDestroy() {
        shareHelper.release();
		if(database != null) {
			database.close();
			database = null;
		}
		LoaderManager lm = getSupportLoaderManager();
        lm.destroyLoader(0);
		super.onDestroy();
	}

	// The arrangement editor's own helpers (also used by the availability editor's day spinner).

	/** Receives the service groups chosen in showGroupSelection. */
	public interface GroupSelectionListener {
		void onGroupsSelected(GroupActivityHelper.AssignmentText selected);
	}

	/**
	 * Preference file and key for the publisher count used when a new arrangement is opened.
	 */
	private static final String PREFS_NAME = "Arrangements";
	private static final String LAST_PUBLISHERS_KEY = "LastPublishers";

	/** Publishers per shift chosen in the spinner (position 0 is 1). */
	public static int getPublishers(Spinner spinner) {
		return spinner.getSelectedItemPosition() + 1;
	}

	/** Publishers per shift to start with: the arrangement's, or the last one chosen for a new one. */
	public static int getInitialPublishers(Activity activity, boolean isNew, Bundle args) {
		if (!isNew && args != null && args.containsKey(PUBLISHER_COUNT_KEY)) {
			// The floor of 1 keeps a stored 0 or a negative count from selecting a position below
			// 0 in the spinner.
			return Math.max(1, args.getInt(PUBLISHER_COUNT_KEY));
		}
		return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(LAST_PUBLISHERS_KEY, 1);
	}

	public static void savePublishersPreference(Activity activity, Spinner spinner) {
		activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putInt(LAST_PUBLISHERS_KEY, getPublishers(spinner)).apply();
	}

	/** Position in the Monday-first day spinner of a DayOfWeek (0 = Sunday). */
	public static int toSpinnerPosition(int dayOfWeek) {
		// For example, Sunday (0) becomes position 6 and Monday (1) becomes position 0.
		return dayOfWeek == 0 ? 6 : dayOfWeek - 1;
	}

	/** Multi-choice list of the service groups, checkedIdsCsv checked; OK hands the choice on. */
	public static void showGroupSelection(final Activity activity, String checkedIdsCsv, final GroupSelectionListener listener) {
		// Reads every group from the database first, closing it before the dialog is built. `ids`
		// and `names` share positions.
		final List<Long> ids = new ArrayList<>();
		final List<String> names = new ArrayList<>();
		ScheduleDatabase db = new ScheduleDatabase(activity, true);
		try {
			db.open();
			Cursor cursor = db.getGroups();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
					names.add(cursor.getString(cursor.getColumnIndexOrThrow("Name")));
				}
				cursor.close();
			}
		} finally {
			db.close();
		}
		List<String> checkedIds = new ArrayList<>();
		// The given ids are split on commas and trimmed, so "3, 5" checks groups 3 and 5. A null
		// string checks nothing.
		if (checkedIdsCsv != null) {
			for (String id : checkedIdsCsv.split(",")) {
				checkedIds.add(id.trim());
			}
		}
		final boolean[] checked = new boolean[ids.size()];
		for (int i = 0; i < checked.length; i++) {
			// Matching is done on the id's decimal text, one position per group.
			checked[i] = checkedIds.contains(String.valueOf(ids.get(i)));
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.service_groups_label)
			.setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GroupActivityHelper.AssignmentText selected = new GroupActivityHelper.AssignmentText();
					StringBuilder idText = new StringBuilder(), nameText = new StringBuilder();
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) {
							// Separators go only between entries, so the result needs no trimming,
							// for example "3,5" with "A; B". OK with nothing checked passes two
							// empty strings.
							idText.append(idText.length() == 0 ? "" : ",").append(ids.get(i));
							nameText.append(nameText.length() == 0 ? "" : "; ").append(names.get(i));
						}
					}
					selected.ids = idText.toString();
					selected.names = nameText.toString();
					listener.onGroupsSelected(selected);
				}
			})
			.show();
	}
}
