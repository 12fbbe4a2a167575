/*
 * Runs the edit screen for one midweek meeting schedule record. It fills person fields, song
 * numbers, part titles and durations from the launching intent's extras or from saved instance
 * state, and lets the user choose people through autocomplete suggestions or picker activities. It
 * then validates the input and inserts or updates the record through MeetingDatabase. onCreate
 * wires things in a fixed order: views, listeners, record id, initial values, then one adapter
 * set-up per role. songState is the in-memory copy of songs, titles and durations that the title
 * setters, the song dialog, saveRecord and the instance-state methods all read and write. Saving
 * goes through validateAndSave, which can pause for a confirmation dialog and then call itself
 * again with that one check turned off.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import data.ListAdapterBase.FilterCursorAdapter;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.OkCallback;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.MessageBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import compat.MenuHelper;

import data.ContactImageLoader.AdapterHelper;
import data.FilterableCursorAdapter.SuggestionAdapter;

import java.util.ArrayList;
import java.util.List;

import export.ExportFileHelper;

import utils.ErrorLogger;
import utils.StringUtils;

/**
 * Activity holding twelve person fields, a date field, hall and living checkboxes, and the shared
 * songState. The static members (showSongEditDialog, NoteEntry, the notice helpers and
 * buildOptionBundle) are public, so code outside this activity can build the same picker arguments
 * and song dialog without an instance.
 */
public class MidweekAssignmentDetailSave extends AppCompatActivity {
    /**
     * Ids for the three menu items added in code rather than inflated. onOptionsItemSelected
     * switches on them in the same switch as the inflated R.id values, so a new item needs an id
     * that differs from every case already listed there.
     */
    private static final int ID_SONG = 4;
    private static final int ID_LIVING_3 = 5;
    private static final int ID_HELP = 6;

    /**
     * Set to this in onCreate. The anonymous listeners and checkCounselorsDiffer use it to resolve
     * strings and show messages.
     */
    private Context context;
    /**
     * Decided once in onCreate from recordId < 0. It hides the delete menu item, picks the "added"
     * toolbar title, and makes saveRecord insert instead of update.
     */
    private boolean isNewRecord = false;
    private EditTextDate dateField;
    private EditTextAutoComplete chairmanField;
    private EditTextAutoComplete prayerOField;
    private EditTextAutoComplete treasuresField;
    private EditTextAutoComplete gemsField;
    private EditTextAutoComplete counselor1Field;
    private EditTextAutoComplete counselor2Field;
    private EditTextAutoComplete living1Field;
    private EditTextAutoComplete living2Field;
    private EditTextAutoComplete living3Field;
    private EditTextAutoComplete congregationBSField;
    private EditTextAutoComplete readerBSField;
    private EditTextAutoComplete prayerCField;
    private EditText notesEdit;
    private AdapterHelper adapterHelper;
    /**
     * Stays -1 unless the launching extras carry "_id". After a successful insert, saveRecord
     * stores the new row id here, so finishWithResult returns it to the caller.
     */
    private long recordId = -1;
    /**
     * Never null once onCreate has started, because a missing extras bundle is replaced by an
     * empty one; later getLong and getInt calls on it then return defaults.
     */
    private Bundle extras;
    /**
     * Rows and groups that updateVisibility, the hall checkbox listeners and setMenuLiving3Checked
     * show or hide. Only visibility is changed through these references.
     */
    private View halls1Row;
    private View halls2Row;
    private View livings1Row;
    private View living1Group;
    private View livings2Row;
    private View living2Group;
    private View livings3Row;
    /**
     * The checkbox states are the source for countHalls and countLivings. Their listeners keep
     * these rules: living 3 checked means living 2 is checked, and the hall-2 row only shows while
     * hall 1 is checked.
     */
    private CheckBox halls1Check;
    private CheckBox halls2Check;
    private CheckBox livings2Check;
    private CheckBox livings3Check;
    /**
     * Shared holder for song numbers, part titles, living durations, the week type and the living
     * count. It is created in onCreate before anything reads it, and is mutated in place by the
     * title setters, updateVisibility and the song dialog.
     */
    private ScheduleActivity.WeekData songState;
    /**
     * Number of halls read from LocalCongregationPreference in onCreate. A value of 1 or more
     * shows the hall-1 checkbox and living groups; 2 also shows the hall-2 checkbox.
     */
    private int hallCount;
    private TextView bibleReadingTitleView;
    private TextView treasuresTitleView;
    private TextView titleLiving1View;
    private TextView weekTypeView;
    /**
     * Remembers the "Living 3" menu toggle across recreation. onCreateOptionsMenu reads it after
     * restoreSongState has set it, because the menu item may not exist yet when state is restored.
     */
    private boolean menuLiving3;
    /**
     * Null until onCreateOptionsMenu runs. setMenuLiving3Checked dereferences it, so it may only
     * be called after the menu has been created.
     */
    private MenuItem menuLiving3Item = null;
    /**
     * Lazily opened helper, created with true, that getDataHelper hands to every suggestion query.
     * Saving and deleting open their own short-lived helpers with false instead, and onDestroy
     * closes this one.
     */
    private MeetingDatabase dataHelper;

    // --- toolbar ---

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared save/edit menu and then appends the song, living-3 and help items in
        // code.
        getMenuInflater().inflate(R.menu.edit_menu_save, menu);
        MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        // A record that has never been saved has nothing to delete, so the delete entry is hidden
        // rather than disabled.
        if (isNewRecord) {
            deleteItem.setVisible(false);
        } else {
            // adapt label
            deleteItem.setTitle(getString(R.string.text_menu_delete, getString(R.string.text_middle_midweek)));
        }
        // Compose and send are always shown; both export whatever is on screen, saved or not.
        menu.findItem(R.id.menu_compose).setVisible(true);
        menu.findItem(R.id.menu_send).setVisible(true);
        // The order values 210, 220 and 230 keep the three added items in song, living-3, help
        // order.
        MenuItem songItem = menu.add(0, ID_SONG, 210, R.string.text_menu_songs);
        songItem.setIcon(R.drawable.ic_menu_music);
        MenuHelper.setShowAsAction(songItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuLiving3Item = menu.add(0, ID_LIVING_3, 220, R.string.text_living_3);
        menuLiving3Item.setCheckable(true);
        MenuHelper.setShowAsAction(menuLiving3Item, MenuItem.SHOW_AS_ACTION_NEVER);
        // The toggle starts checked if the checkbox loaded from extras is already checked or if
        // the flag restored from saved state is set. setMenuLiving3Checked also makes the third
        // living row visible so the two agree.
        if (livings3Check.isChecked() || menuLiving3) {
            setMenuLiving3Checked(true);
        }
        MenuItem helpItem = menu.add(0, ID_HELP, 230, R.string.text_menu_help);
        helpItem.setIcon(R.drawable.ic_menu_help);
        MenuHelper.setShowAsAction(helpItem, MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Anything the superclass consumes is not handled again below.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case ID_SONG:
                showSongDialog();
                return true;
            case ID_LIVING_3:
                // Flips the current checked state. setMenuLiving3Checked updates the flag, the
                // item and the row visibility together.
                setMenuLiving3Checked(!menuLiving3Item.isChecked());
                return true;
            case ID_HELP:
                showHelp();
                return true;
            case R.id.menu_delete:
                // Deletion only happens after the confirmation dialog's positive button.
                confirmDiscard();
                return true;
            case R.id.menu_compose:
                // Sharing and sending use the current unsaved field values through
                // buildSaveBundle, so a user can export before saving.
                shareSchedule(ExportFileHelper.ExportCallback.Share);
                return true;
            case R.id.menu_send:
                shareSchedule(ExportFileHelper.ExportCallback.Send);
                return true;
            case R.id.menu_cancel:
                // Leaves without saving; nothing from the screen reaches the database.
                cancelAndFinish();
                return true;
            case R.id.menu_save:
                // Runs the full validation chain with all three optional confirmations enabled.
                validateAndSaveAll();
                return true;
        }
        return false;
    }

    private void validateAndSaveAll() {
        // All three flags start true. Each confirmation dialog in validateAndSave calls back with
        // only its own flag cleared, so confirming one warning does not skip the others.
        validateAndSave(true, true, true);
    }

    /**
     * After confirmation, the record is deleted and the screen closes with RESULT_OK; if it was not
     * in the database the screen stays open.
     */
    private void confirmDiscard() {
        // The positive handler runs deleteExistingRecord and only closes the screen if that
        // returned true.
        CommonUtils.showConfirm(this, getString(R.string.text_detail_midweek),
                (dialog, which) -> {
                    if (deleteExistingRecord()) {
                        finishOk();
                    }
                });
    }

    private void finishOk() {
        // -1 is Activity.RESULT_OK. Unlike finishWithResult, the intent carries no "_id", because
        // the record no longer exists.
        setResult(-1, new Intent());
        finish();
    }

    private void cancelAndFinish() {
        // 0 is Activity.RESULT_CANCELED, so the caller can tell that nothing was saved.
        setResult(0);
        finish();
    }

    private void showHelp() {
        // Not cancelable, so the dialog only closes through its OK button.
        new AlertDialog.Builder(this).setIcon(CommonUtils.getAlertIcon(this))
                .setTitle(R.string.text_menu_help).setIcon(CommonUtils.getAlertIcon(this))
                .setMessage(buildHelpText()).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
    }

    private String buildHelpText() {
        // Builds a numbered list of the screen's sections from string resources. The same text is
        // shown from the menu and once on first run from onCreate, so both stay in step.
        return getString(R.string.help_midweek_header) + "\n 1- " + getString(R.string.help_midweek_date) + "\n 2- "
                + getString(R.string.role_chairman) + getString(R.string.text_separator) + " "
                + getString(R.string.role_counselor) + getString(R.string.text_separator) + " "
                + getString(R.string.title_congregation_bs) + "\n 3- " + getString(R.string.title_treasures) + "\n 4- "
                + StringUtils.joinLabels(this, R.string.text_group_ministry, R.string.text_ministry_assignments)
                + "\n 5- " + StringUtils.joinLabels(this, R.string.text_group_living, R.string.text_living_assignments)
                + "\n 6- " + getString(R.string.text_bible_reading) + "\n 7- " + getString(R.string.title_reader_bs)
                + "\n 8- " + getString(R.string.text_cbs) + "\n\n" + getString(R.string.help_midweek_footer);
    }

    private void showSongDialog() {
        // After the song dialog's OK or reset, this callback redraws all five title views from the
        // updated data. Song numbers have no view on this screen, so they only need to be stored.
        SongChangeListener callback = new SongChangeListener() {
            @Override
            public void onSongsChanged(ScheduleActivity.WeekData data) {
                setTreasuresTitle(data.treasuresTitle);
                setBibleReadingTitle(data.bibleReadingTitle);
                setLiving1Title(data.living1Title);
                setLiving2Title(data.living2Title);
                setLiving3Title(data.living3Title);
            }
        };
        // The living count is refreshed just before opening so the dialog hides rows not in use.
        // For example, with living 2 checked and living 3 unchecked, countLivings gives 2, so only
        // the third title and duration are hidden.
        songState.livings = countLivings();
        showSongEditDialog(this, songState, callback);
    }

    // --- titles ---

    private void setBibleReadingTitle(String title) {
        // Stores the title first, then always formats it into the bible reading label, even when
        // it is blank.
        songState.bibleReadingTitle = title;
        bibleReadingTitleView.setText(StringUtils.formatText(this, R.string.text_bible_reading, title));
    }

    private void setTreasuresTitle(String title) {
        // Stores the raw value, so a blank title is saved as blank while the view falls back to
        // the default treasures label.
        songState.treasuresTitle = title;
        if (StringUtils.isBlank(title)) {
            treasuresTitleView.setText(StringUtils.getLabel(this, R.string.title_treasures));
        } else {
            treasuresTitleView.setText(songState.treasuresTitle);
        }
    }

    private void setLiving1Title(String title) {
        // The label combines the title, or the default label when blank, with
        // songState.living1Time through formatWithTime. The duration must therefore be set before
        // this is called, as restoreSongState does.
        songState.living1Title = title;
        if (StringUtils.isBlank(title)) {
            titleLiving1View.setText(GroupActivityHelper.formatWithTime(this,
                    StringUtils.getLabel(this, R.string.text_living_1), songState.living1Time));
        } else {
            titleLiving1View.setText(GroupActivityHelper.formatWithTime(this, songState.living1Title,
                    songState.living1Time));
        }
    }

    private void setLiving2Title(String title) {
        songState.living2Title = title;
        if (StringUtils.isBlank(title)) {
            // For parts 2 and 3 the title is shown as the checkbox text itself, since those parts
            // are switched on and off by their checkboxes.
            livings2Check.setText(GroupActivityHelper.formatWithTime(this,
                    StringUtils.getLabel(this, R.string.text_living_2), songState.living2Time));
        } else {
            livings2Check.setText(GroupActivityHelper.formatWithTime(this, songState.living2Title,
                    songState.living2Time));
        }
    }

    private void setLiving3Title(String title) {
        songState.living3Title = title;
        if (StringUtils.isBlank(title)) {
            livings3Check.setText(GroupActivityHelper.formatWithTime(this,
                    StringUtils.getLabel(this, R.string.text_living_3), songState.living3Time));
        } else {
            livings3Check.setText(GroupActivityHelper.formatWithTime(this, songState.living3Title,
                    songState.living3Time));
        }
    }

    // --- person fields ---

    private void restorePersonFields(Bundle bundle) {
        // Reads a row id and display name per role from the launching extras. Bundle.getLong gives
        // 0 and getString gives null for a missing key, so a role absent from the extras loads as
        // no selection and no text.
        chairmanField.setRowId(bundle.getLong("idChairmanLAMM"));
        chairmanField.setText(bundle.getString("ChairmanLAMMName"));
        prayerOField.setRowId(bundle.getLong("idPrayerO"));
        prayerOField.setText(bundle.getString("PrayerName_O"));
        treasuresField.setRowId(bundle.getLong("idTreasures"));
        treasuresField.setText(bundle.getString("TreasuresName"));
        gemsField.setRowId(bundle.getLong("idGems"));
        gemsField.setText(bundle.getString("GemsName"));
        counselor1Field.setRowId(bundle.getLong("idCounselor1"));
        counselor1Field.setText(bundle.getString("Counselor1Name"));
        counselor2Field.setRowId(bundle.getLong("idCounselor2"));
        counselor2Field.setText(bundle.getString("Counselor2Name"));
        living1Field.setRowId(bundle.getLong("idLiving1"));
        living1Field.setText(bundle.getString("Living1Name"));
        living2Field.setRowId(bundle.getLong("idLiving2"));
        living2Field.setText(bundle.getString("Living2Name"));
        living3Field.setRowId(bundle.getLong("idLiving3"));
        living3Field.setText(bundle.getString("Living3Name"));
        congregationBSField.setRowId(bundle.getLong("idCongregationBS"));
        congregationBSField.setText(bundle.getString("CongregationBSName"));
        readerBSField.setRowId(bundle.getLong("idReaderBS"));
        readerBSField.setText(bundle.getString("ReaderBSName"));
        prayerCField.setRowId(bundle.getLong("idPrayerC"));
        prayerCField.setText(bundle.getString("PrayerName_C"));
    }

    // --- bindings ---

    private void bindListeners() {
        // A date change re-runs updateVisibility, because the week type is looked up by date and
        // can hide the hall rows.
        dateField.setOnChangedListener(view -> onDateChanged(view));
        halls1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Checking hall 1 forces the hall-1 checkbox and both living groups visible, even
                // if updateVisibility had hidden them for the week type.
                if (checked) {
                    halls1Check.setVisibility(View.VISIBLE);
                    living1Group.setVisibility(View.VISIBLE);
                    living2Group.setVisibility(View.VISIBLE);
                }
                livings1Row.setVisibility(checked ? View.VISIBLE : View.GONE);
                // The hall-2 checkbox stays visible only while hall 1 is checked and either the
                // congregation has two halls or hall 2 is already checked. For example, with
                // hallCount 1 and a loaded record with halls=2, the checked box stays visible so
                // it can be unchecked.
                halls2Check.setVisibility(checked && (hallCount == 2 || halls2Check.isChecked()) ? View.VISIBLE : View.GONE);
                // The second living row needs both hall checkboxes checked. Unchecking hall 1
                // hides it even though hall 2 keeps its checked state.
                livings2Row.setVisibility(checked && halls2Check.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
        halls2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Checking hall 2 re-shows its checkbox in case it was hidden. The row then
                // depends on hall 1 as well, mirroring the hall-1 listener.
                if (checked) {
                    halls2Check.setVisibility(View.VISIBLE);
                }
                livings2Row.setVisibility(halls1Check.isChecked() && checked ? View.VISIBLE : View.GONE);
            }
        });
        livings2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The living-2 person field is only editable while its part is switched on.
                living2Field.setEnabled(checked);
                if (!checked) {
                    // Unchecking part 2 also unchecks part 3, which keeps the rule that 3 implies
                    // 2. countLivings relies on that rule when it reports a count.
                    livings3Check.setChecked(false);
                }
            }
        });
        livings3Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                living3Field.setEnabled(checked);
                if (checked) {
                    // Checking part 3 forces part 2 on, the other half of the same rule. Setting a
                    // checkbox that is already checked does not call its listener again.
                    livings2Check.setChecked(true);
                }
            }
        });
        treasuresTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the treasures heading opens a one-line input prefilled with the current
                // title. OK sends the entered text through setTreasuresTitle, so songState and the
                // view change together.
                showOptionDialog(R.drawable.ic_refresh, songState.treasuresTitle, R.string.text_group_treasures,
                        R.string.title_treasures, new OkCallback() {
                            @Override
                            public void onOkClicked(int which, String value) {
                                setTreasuresTitle(value);
                            }
                        });
            }
        });
        bibleReadingTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the bible reading title, grouped under the treasures heading
                // text.
                showOptionDialog(R.drawable.ic_refresh, songState.bibleReadingTitle, R.string.text_group_treasures,
                        R.string.text_bible_reading, new OkCallback() {
                            @Override
                            public void onOkClicked(int which, String value) {
                                setBibleReadingTitle(value);
                            }
                        });
            }
        });
        titleLiving1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The living titles use the dark refresh icon and the living group heading. Part 1
                // opens on a plain click because its title is a TextView, not a checkbox.
                showOptionDialog(R.drawable.ic_refresh_dark, songState.living1Title, R.string.text_group_living,
                        R.string.text_living_1, new OkCallback() {
                            @Override
                            public void onOkClicked(int which, String value) {
                                setLiving1Title(value);
                            }
                        });
            }
        });
        livings2Check.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Parts 2 and 3 use a long press because a plain tap on their checkbox must still
                // toggle it.
                showOptionDialog(R.drawable.ic_refresh_dark, songState.living2Title, R.string.text_group_living,
                        R.string.text_living_2, new OkCallback() {
                            @Override
                            public void onOkClicked(int which, String value) {
                                setLiving2Title(value);
                            }
                        });
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        livings3Check.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptionDialog(R.drawable.ic_refresh_dark, songState.living3Title, R.string.text_group_living,
                        R.string.text_living_3, new OkCallback() {
                            @Override
                            public void onOkClicked(int which, String value) {
                                setLiving3Title(value);
                            }
                        });
                return false;
            }
        });
    }

    private void showOptionDialog(int iconResId, String value, int titleResId, int labelResId, OkCallback callback) {
        // Shared wrapper around CommonUtils.showInputDialog that resolves the icon and the two
        // string resources. The constants 1 and 0 are passed through unchanged for every caller.
        CommonUtils.showInputDialog(CommonUtils.getIcon(this, iconResId), 1, value, getString(titleResId),
                getString(labelResId), this, 0, callback);
    }

    /**
     * The changed view is ignored; visibility depends only on the date field's current value.
     */
    private void onDateChanged(View view) {
        updateVisibility();
    }

    private void updateVisibility() {
        // Reset to 0 first, so an unset date, a date with no match, or a disallowed type all end
        // up as week type 0.
        songState.weekType = 0;
        // search for week type
        if (!dateField.isUnset()) {
            // Looks up the week-type record for the chosen date; a null result leaves week type 0.
            Bundle data = GroupActivityHelper.findWeekTypeBundle(dateField.getCalendarDate(), this);
            if (data != null) {
                songState.weekType = data.getInt("WeekType");
                CalendarDate meetDate = new CalendarDate(data);
                // The stored type is kept only if MeetingDatabase allows it for the meeting date
                // carried in the same bundle; otherwise it falls back to 0.
                if (!MeetingDatabase.isWeekTypeAllowed(songState.weekType, meetDate)) {
                    songState.weekType = 0;
                }
            }
        }
        // Week type 1 unchecks both halls before hiding them. The unchecked listeners hide the
        // living-1 and living-2 rows, and validateAndSave later clears the counselors because the
        // boxes are unchecked.
        if (songState.weekType == 1) {
            halls1Check.setChecked(false);
            halls2Check.setChecked(false);
            halls1Row.setVisibility(View.GONE);
            halls2Row.setVisibility(View.GONE);
            living1Group.setVisibility(View.GONE);
            living2Group.setVisibility(View.GONE);
            halls1Check.setVisibility(View.GONE);
            halls2Check.setVisibility(View.GONE);
        } else {
            // For every other type the hall rows come back, and the checkboxes and groups are
            // shown by hallCount. For example, hallCount 1 shows the hall-1 checkbox and hides the
            // hall-2 checkbox. Boxes unchecked for week type 1 are not checked again here.
            halls1Row.setVisibility(View.VISIBLE);
            halls2Row.setVisibility(View.VISIBLE);
            living1Group.setVisibility(hallCount >= 1 ? View.VISIBLE : View.GONE);
            living2Group.setVisibility(hallCount >= 1 ? View.VISIBLE : View.GONE);
            halls1Check.setVisibility(hallCount >= 1 ? View.VISIBLE : View.GONE);
            halls2Check.setVisibility(hallCount >= 2 ? View.VISIBLE : View.GONE);
        }
        // The week-type label is hidden for type 0. The validation prompts reuse this view's text
        // in their messages.
        weekTypeView.setText(WeekListFragment.getWeekTypeName(this, songState.weekType));
        weekTypeView.setVisibility(songState.weekType == 0 ? View.GONE : View.VISIBLE);
    }

    // --- song dialog ---

    public static void showSongEditDialog(final Context context, final ScheduleActivity.WeekData songState,
                                          final SongChangeListener callback) {
        // Static so it needs only a Context. It edits the given WeekData in place and reports
        // through the callback, which the caller uses to refresh its own views. Cancel leaves the
        // data untouched.
        View editView = CommonUtils.inflate(context, R.layout.dialog_songs);
        StringUtils.bindViews(context, editView, R.id.song_start_title, R.id.treasures_title, R.id.bible_reading_title,
                R.id.song_middle_title, R.id.title_living_1, R.id.title_living_2, R.id.title_living_3,
                R.id.song_end_title);
        final EditText songStartEdit = editView.findViewById(R.id.song_start);
        final EditText treasuresTitleEdit = editView.findViewById(R.id.treasures);
        final EditText bibleReadingEdit = editView.findViewById(R.id.gems);
        final EditText songMiddleEdit = editView.findViewById(R.id.song_middle);
        final EditText living1TitleEdit = editView.findViewById(R.id.living_1);
        final EditText living2TitleEdit = editView.findViewById(R.id.living_2);
        final EditText living3TitleEdit = editView.findViewById(R.id.living_3);
        final EditText living1TimeEdit = editView.findViewById(R.id.living_1_duration);
        final EditText living2TimeEdit = editView.findViewById(R.id.living_2_duration);
        final EditText living3TimeEdit = editView.findViewById(R.id.living_3_duration);
        final EditText songEndEdit = editView.findViewById(R.id.song_end);
        // Zero means "no song" and is shown as an empty field rather than the digit 0; the
        // durations below follow the same rule.
        if (songState.songStart != 0) {
            songStartEdit.setText(String.valueOf(songState.songStart));
        }
        if (songState.songMiddle != 0) {
            songMiddleEdit.setText(String.valueOf(songState.songMiddle));
        }
        if (songState.songEnd != 0) {
            songEndEdit.setText(String.valueOf(songState.songEnd));
        }
        // Titles are copied as they are, so an empty title shows as an empty field.
        treasuresTitleEdit.setText(songState.treasuresTitle);
        bibleReadingEdit.setText(songState.bibleReadingTitle);
        living1TitleEdit.setText(songState.living1Title);
        living2TitleEdit.setText(songState.living2Title);
        living3TitleEdit.setText(songState.living3Title);
        if (songState.living1Time != 0) {
            living1TimeEdit.setText(String.valueOf(songState.living1Time));
        }
        if (songState.living2Time != 0) {
            living2TimeEdit.setText(String.valueOf(songState.living2Time));
        }
        if (songState.living3Time != 0) {
            living3TimeEdit.setText(String.valueOf(songState.living3Time));
        }
        // songState.livings decides how many living rows appear. Values below 2 hide part 2 and
        // values below 3 hide part 3, while part 1 is always shown.
        if (songState.livings < 2) {
            editView.findViewById(R.id.title_living_2).setVisibility(View.GONE);
            living2TitleEdit.setVisibility(View.GONE);
            living2TimeEdit.setVisibility(View.GONE);
        }
        if (songState.livings < 3) {
            editView.findViewById(R.id.title_living_3).setVisibility(View.GONE);
            living3TitleEdit.setVisibility(View.GONE);
            living3TimeEdit.setVisibility(View.GONE);
        }
        // OK reads every field back, including hidden living 2 and 3 inputs, which still hold
        // their prefilled values, so hiding a part does not wipe its stored title or duration.
        DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set all data
                songState.songStart = CommonUtils.readInt(songStartEdit);
                songState.songMiddle = CommonUtils.readInt(songMiddleEdit);
                songState.songEnd = CommonUtils.readInt(songEndEdit);
                songState.living1Time = CommonUtils.readInt(living1TimeEdit);
                songState.living2Time = CommonUtils.readInt(living2TimeEdit);
                songState.living3Time = CommonUtils.readInt(living3TimeEdit);
                songState.treasuresTitle = treasuresTitleEdit.getText().toString();
                songState.bibleReadingTitle = bibleReadingEdit.getText().toString();
                songState.living1Title = living1TitleEdit.getText().toString();
                songState.living2Title = living2TitleEdit.getText().toString();
                songState.living3Title = living3TitleEdit.getText().toString();
                // The callback runs only after every field has been written, so it sees a
                // consistent state.
                callback.onSongsChanged(songState);
            }
        };
        // show the dialog
        new AlertDialog.Builder(context)
                .setIcon(CommonUtils.getIcon(context, R.drawable.ic_music))
                .setTitle(R.string.text_menu_songs).setView(editView).setCancelable(false)
                .setPositiveButton(android.R.string.ok, okAction).setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.button_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reset songs and titles
                        songState.songStart = 0;
                        // Reset zeroes the three song numbers and blanks every title but leaves
                        // the three durations unchanged. The callback then redraws the headings
                        // with their default labels.
                        songState.songMiddle = 0;
                        songState.songEnd = 0;
                        songState.treasuresTitle = "";
                        songState.bibleReadingTitle = "";
                        songState.living1Title = "";
                        songState.living2Title = "";
                        songState.living3Title = "";
                        callback.onSongsChanged(songState);
                    }
                }).show();
    }

    // --- adapters & validators ---

    private void setupChairmanField() {
        // Wires one role field. A brothers suggestion adapter is filtered through the lazily
        // opened database helper, a validator resolves typed text to a person id, and the search
        // icon opens a picker whose result returns under request code 1. The other role set-ups
        // repeat this wiring with their own option code, lookup column, picker kind and request
        // code.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Turning a suggestion row into text also records its "_id" on the field, so
                // choosing from the dropdown sets the person id as a side effect.
                chairmanField.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                // A null constraint clears the field's selection and returns no cursor, so
                // removing the filter text also drops the chosen id.
                if (constraint == null) {
                    result = null;
                    chairmanField.clearSelection();
                } else {
                    // Option -260 is passed both here and into the picker bundle, whose notices
                    // list people already holding other parts of this meeting.
                    result = getDataHelper().filterPersons(constraint, -260, buildChairmanPickerBundle());
                }
                return result;
            }
        });
        chairmanField.setAdapter(adapter);
        chairmanField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                // Typed text is looked up against the "ChairmanLAMM" column. The field counts as
                // valid only when that lookup selected a non-zero id.
                chairmanField.selectRowId(lookupPersonId(text, "ChairmanLAMM"));
                return chairmanField.getRowId() != 0;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                // Invalid text is returned unchanged, so the user's typing is never rewritten.
                return invalidText;
            }
        });
        chairmanField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the key that onActivityResult uses to route the picked person
                // back into the chairman field.
                startPickerActivity(buildChairmanPickerBundle(), 1);
            }
        });
        chairmanField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the search with the current row id, kind 4 and the
                // "ChairmanLAMM" column. It uses the same request code, so its result lands in the
                // same field.
                launchPicker(chairmanField.getRowId(), 4, "ChairmanLAMM", 1);
                return false;
            }
        });
    }

    private void setupPrayerOField() {
        // Same wiring as the chairman field, with option -250 (shared with the closing prayer
        // field), lookup column "Prayers", request code 2 and search kind 2. Validity is decided
        // by hasRowId().
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                prayerOField.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    prayerOField.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -250, buildPrayerOPickerBundle());
                }
                return result;
            }
        });
        prayerOField.setAdapter(adapter);
        prayerOField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                prayerOField.selectRowId(lookupPersonId(text, "Prayers"));
                return prayerOField.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        prayerOField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildPrayerOPickerBundle(), 2);
            }
        });
        prayerOField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(prayerOField.getRowId(), 2, "Prayers", 2);
                return false;
            }
        });
    }

    private void setupTreasuresField() {
        // Same wiring with option -270, lookup column "Treasures", request code 3 and search kind
        // 3.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                treasuresField.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    treasuresField.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -270, buildTreasuresPickerBundle());
                }
                return result;
            }
        });
        treasuresField.setAdapter(adapter);
        treasuresField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                treasuresField.selectRowId(lookupPersonId(text, "Treasures"));
                return treasuresField.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        treasuresField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildTreasuresPickerBundle(), 3);
            }
        });
        treasuresField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(treasuresField.getRowId(), 3, "Treasures", 3);
                return false;
            }
        });
    }

    private void setupGemsField() {
        // Same wiring with option -280, lookup column "Gems", request code 4 and search kind 3.
        // Its picker hint is the bible reading label.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                gemsField.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    gemsField.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -280, buildGemsPickerBundle());
                }
                return result;
            }
        });
        gemsField.setAdapter(adapter);
        gemsField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                gemsField.selectRowId(lookupPersonId(text, "Gems"));
                return gemsField.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        gemsField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildGemsPickerBundle(), 4);
            }
        });
        gemsField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(gemsField.getRowId(), 3, "Gems", 4);
                return false;
            }
        });
    }

    private void setupCounselor1Field() {
        // Counselor 1 and counselor 2 share option -290 and lookup column "Counselor". They differ
        // only in request codes 8 and 9, so each picker result reaches the right field.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                counselor1Field.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    counselor1Field.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -290, buildCounselor1PickerBundle());
                }
                return result;
            }
        });
        counselor1Field.setAdapter(adapter);
        counselor1Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                counselor1Field.selectRowId(lookupPersonId(text, "Counselor"));
                return counselor1Field.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        counselor1Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildCounselor1PickerBundle(), 8);
            }
        });
        counselor1Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(counselor1Field.getRowId(), 4, "Counselor", 8);
                return false;
            }
        });
    }

    private void setupCounselor2Field() {
        // Second counselor: option -290, column "Counselor", request code 9, search kind 4.
        // checkCounselorsDiffer later rejects the same person in both counselor fields.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                counselor2Field.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    counselor2Field.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -290, buildCounselor2PickerBundle());
                }
                return result;
            }
        });
        counselor2Field.setAdapter(adapter);
        counselor2Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                counselor2Field.selectRowId(lookupPersonId(text, "Counselor"));
                return counselor2Field.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        counselor2Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildCounselor2PickerBundle(), 9);
            }
        });
        counselor2Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(counselor2Field.getRowId(), 4, "Counselor", 9);
                return false;
            }
        });
    }

    private void setupLiving1Field() {
        // The three living fields share option -400, column "Living" and search kind 3; request
        // codes 10, 11 and 12 keep their picker results apart.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                living1Field.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    living1Field.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -400, buildLiving1PickerBundle());
                }
                return result;
            }
        });
        living1Field.setAdapter(adapter);
        living1Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                living1Field.selectRowId(lookupPersonId(text, "Living"));
                return living1Field.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        living1Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildLiving1PickerBundle(), 10);
            }
        });
        living1Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(living1Field.getRowId(), 3, "Living", 10);
                return false;
            }
        });
    }

    private void setupLiving2Field() {
        // Living part 2, request code 11. Its field is enabled only while the part-2 checkbox is
        // checked.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                living2Field.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    living2Field.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -400, buildLiving2PickerBundle());
                }
                return result;
            }
        });
        living2Field.setAdapter(adapter);
        living2Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                living2Field.selectRowId(lookupPersonId(text, "Living"));
                return living2Field.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        living2Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildLiving2PickerBundle(), 11);
            }
        });
        living2Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(living2Field.getRowId(), 3, "Living", 11);
                return false;
            }
        });
    }

    private void setupLiving3Field() {
        // Living part 3, request code 12. Its row is shown through the menu toggle and its field
        // is enabled by the part-3 checkbox.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                living3Field.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    living3Field.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -400, buildLiving3PickerBundle());
                }
                return result;
            }
        });
        living3Field.setAdapter(adapter);
        living3Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                living3Field.selectRowId(lookupPersonId(text, "Living"));
                return living3Field.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        living3Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildLiving3PickerBundle(), 12);
            }
        });
        living3Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(living3Field.getRowId(), 3, "Living", 12);
                return false;
            }
        });
    }

    private void setupCongregationBSField() {
        // Congregation bible study field: option -410, column "CongregationBS", request code 13,
        // search kind 4. It is cleared on save for week type 1.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                congregationBSField.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    congregationBSField.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -410, buildCongregationPickerBundle());
                }
                return result;
            }
        });
        congregationBSField.setAdapter(adapter);
        congregationBSField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                congregationBSField.selectRowId(lookupPersonId(text, "CongregationBS"));
                return congregationBSField.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        congregationBSField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildCongregationPickerBundle(), 13);
            }
        });
        congregationBSField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(congregationBSField.getRowId(), 4, "CongregationBS", 13);
                return false;
            }
        });
    }

    private void setupReaderBSField() {
        // Reader field: option -420, column "ReaderBS", request code 14, search kind 2. It is also
        // cleared on save for week type 1.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                readerBSField.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    readerBSField.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -420, buildReaderBSPickerBundle());
                }
                return result;
            }
        });
        readerBSField.setAdapter(adapter);
        readerBSField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                readerBSField.selectRowId(lookupPersonId(text, "ReaderBS"));
                return readerBSField.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        readerBSField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildReaderBSPickerBundle(), 14);
            }
        });
        readerBSField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(readerBSField.getRowId(), 2, "ReaderBS", 14);
                return false;
            }
        });
    }

    private void setupPrayerCField() {
        // Closing prayer field: option -250 and column "Prayers", the same as the opening prayer,
        // but request code 15.
        SuggestionAdapter adapter = MeetingListFragment.createBrothersAdapter(context, adapterHelper);
        adapter.setCursorToStringConverter(new FilterCursorAdapter.CursorConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                prayerCField.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null) {
                    result = null;
                    prayerCField.clearSelection();
                } else {
                    result = getDataHelper().filterPersons(constraint, -250, buildPrayerCPickerBundle());
                }
                return result;
            }
        });
        prayerCField.setAdapter(adapter);
        prayerCField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                prayerCField.selectRowId(lookupPersonId(text, "Prayers"));
                return prayerCField.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        prayerCField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(buildPrayerCPickerBundle(), 15);
            }
        });
        prayerCField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchPicker(prayerCField.getRowId(), 2, "Prayers", 15);
                return false;
            }
        });
    }

    // --- validation & save ---

    private void validateAndSave(boolean checkDate, boolean askWeekType, boolean askSameBible) {
        // valid is threaded through the whole chain. Each step can only turn it false, and the
        // record is saved only if every step leaves it true.
        boolean valid = true;
        // The date is checked first. Every person field then has its error cleared and is passed
        // the running flag, and the remaining fields are still checked after one of them fails.
        valid = dateField.validate(true, valid);
        chairmanField.resetError();
        if (!chairmanField.checkValid(valid)) {
            valid = false;
        }
        prayerOField.resetError();
        if (!prayerOField.checkValid(valid)) {
            valid = false;
        }
        treasuresField.resetError();
        if (!treasuresField.checkValid(valid)) {
            valid = false;
        }
        gemsField.resetError();
        if (!gemsField.checkValid(valid)) {
            valid = false;
        }
        counselor1Field.resetError();
        if (!counselor1Field.checkValid(valid)) {
            valid = false;
        }
        counselor2Field.resetError();
        if (!counselor2Field.checkValid(valid)) {
            valid = false;
        }
        living1Field.resetError();
        if (!living1Field.checkValid(valid)) {
            valid = false;
        }
        living2Field.resetError();
        if (!living2Field.checkValid(valid)) {
            valid = false;
        }
        living3Field.resetError();
        if (!living3Field.checkValid(valid)) {
            valid = false;
        }
        congregationBSField.resetError();
        if (!congregationBSField.checkValid(valid)) {
            valid = false;
        }
        readerBSField.resetError();
        if (!readerBSField.checkValid(valid)) {
            valid = false;
        }
        prayerCField.resetError();
        if (!prayerCField.checkValid(valid)) {
            valid = false;
        }
        if (valid) {
            // Only reached when all fields pass. The date must not already belong to a different
            // record; recordId is passed so the record being edited does not conflict with itself.
            if (GroupActivityHelper.hasDateConflict(dateField.getCalendarDate(), recordId, this)) {
                dateField.setError(context.getString(R.string.error_invalid));
                dateField.requestFocus();
                valid = false;
                ErrorLogger.showMessage(context, R.string.warning_date_exists);
            }
        }
        // A past date may raise a warning. When showMidweekWarning returns true, this attempt
        // stops, and its OK listener re-runs the chain with checkDate false so the warning is not
        // shown twice.
        if (checkDate && valid) {
            if (dateField.getCalendarDate().isPast()) {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        validateAndSave(false, askWeekType, askSameBible);
                    }
                };
                if (ScheduleActivity.showMidweekWarning(this, ok)) {
                    dateField.reset();
                    valid = false;
                }
            }
        }
        if (askWeekType && valid) {
            // Some week types need confirmation. The prompt quotes the visible week-type label,
            // and confirming re-runs with askWeekType false while keeping the current checkDate,
            // which is already false if the past-date step was confirmed.
            if (MeetingDatabase.requiresConfirm(songState.weekType)) {
                String message = StringUtils.joinText(StringUtils.formatPrompt(this,
                        getString(R.string.text_week_type_warning), weekTypeView.getText().toString()),
                        getString(R.string.text_confirm));

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        validateAndSave(checkDate, false, askSameBible);
                    }
                };
                // inform user and get confirmation
                CommonUtils.showAlert(MidweekAssignmentDetailSave.this, getString(R.string.text_question), message, okListener);
                dateField.reset();
                valid = false;
            }
        }
        // Person selections for switched-off parts are cleared before saving, so the stored record
        // does not name people for parts that are hidden or unchecked.
        if (valid) {
            // invalidate persons if disabled
            if (!halls1Check.isChecked()) {
                counselor1Field.clearSelection();
                counselor1Field.clearText();
            }
            if (!halls2Check.isChecked()) {
                counselor2Field.clearSelection();
                counselor2Field.clearText();
            }
            if (!livings2Check.isChecked()) {
                living2Field.clearSelection();
                living2Field.clearText();
            }
            if (!livings3Check.isChecked()) {
                living3Field.clearSelection();
                living3Field.clearText();
            }
            // Week type 1 also drops the congregation bible study conductor and reader, matching
            // the hidden hall rows.
            if (songState.weekType == 1) {
                congregationBSField.clearSelection();
                congregationBSField.clearText();
                readerBSField.clearSelection();
                readerBSField.clearText();
            }
            // The counselor check replaces valid instead of combining with it; valid is always
            // true at this point.
            valid = checkCounselorsDiffer(counselor1Field, counselor2Field);
        }
        if (valid && askSameBible) {
            // Warns when either counselor with a selected person is also the living-1 person.
            // Confirming re-runs with askSameBible false, and focus moves to living 1 so it can be
            // changed instead.
            if ((counselor1Field.hasRowId() && counselor1Field.getRowId() == living1Field.getRowId())
                    || (counselor2Field.hasRowId() && counselor2Field.getRowId() == living1Field.getRowId())) {

                String message = StringUtils.joinText(StringUtils.formatPrompt(this,
                        getString(R.string.text_bible_same), weekTypeView.getText().toString()),
                        getString(R.string.text_confirm));

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        validateAndSave(checkDate, askWeekType, false);
                    }
                };
                // inform user and get confirmation
                CommonUtils.showAlert(MidweekAssignmentDetailSave.this, getString(R.string.text_question), message, okListener);
                valid = false;
                living1Field.requestFocus();
            }
        }
        if (valid) {
            // Only a successful write closes the screen. On failure saveRecord has already shown
            // an error and the screen stays open with its data.
            valid = saveRecord();
            if (valid) {
                finishWithResult();
            }
        }
    }

    private boolean checkCounselorsDiffer(EditTextAutoComplete counselor1Field, EditTextAutoComplete counselor2Field) {
        // Both fields are marked when counselor 1 has a person whose id equals counselor 2's. For
        // example, ids 42 and 42 fail, while an empty counselor 1 always passes. On success any
        // earlier error on either field is cleared.
        if (counselor1Field.hasRowId() && counselor1Field.getRowId() == counselor2Field.getRowId()) {
            counselor1Field.setError(context.getString(R.string.error_invalid));
            counselor2Field.setError(context.getString(R.string.error_invalid));
            counselor1Field.requestFocus();
            ErrorLogger.showWarning(context, R.string.warning_same_person);
            return false;
        }
        counselor1Field.setError(null);
        counselor2Field.setError(null);
        return true;
    }

    /**
     * Opens and closes its own helper. Any exception is logged and treated as "not deleted".
     */
    private boolean deleteExistingRecord() {
        // Uses its own write helper (false) rather than the shared read helper. The finally block
        // closes it even after the return inside try.
        MeetingDatabase dataHelper = new MeetingDatabase(this, false);
        try {
            dataHelper.open();
            return dataHelper.deleteRecord(recordId);
        } catch (Exception ex) {
            ErrorLogger.logError(ex, this);
            return false;
        } finally {
            dataHelper.close();
        }
    }

    private boolean saveRecord() {
        // Collects every row id, the hall and living counts, the songState values and the notes
        // into one ContentValues through buildRecordValues, then inserts or updates depending on
        // isNewRecord.
        MeetingDatabase dataHelper = new MeetingDatabase(this, false);
        boolean saved = false;
        try {
            dataHelper.open();
            CalendarDate midDate = dateField.getCalendarDate();
            long idChairman = chairmanField.getRowId();
            long idPrayerO = prayerOField.getRowId();
            long idTreasures = treasuresField.getRowId();
            long idGems = gemsField.getRowId();
            long idCounselor1 = counselor1Field.getRowId();
            long idCounselor2 = counselor2Field.getRowId();
            long idLiving1 = living1Field.getRowId();
            long idLiving2 = living2Field.getRowId();
            long idLiving3 = living3Field.getRowId();
            long idCongregationBS = congregationBSField.getRowId();
            long idReaderBS = readerBSField.getRowId();
            long idPrayerC = prayerCField.getRowId();
            // countHalls and countLivings turn the checkbox states into counts. For example, hall
            // 2 checked gives 2 halls, and nothing checked gives 1 living part.
            int halls = countHalls();
            int livings = countLivings();
            // get song state
            int songStart = songState.songStart;
            int songMiddle = songState.songMiddle;
            int songEnd = songState.songEnd;
            int whiteboard1 = songState.living1Time;
            int whiteboard2 = songState.living2Time;
            int whiteboard3 = songState.living3Time;
            String tBibleReading = songState.bibleReadingTitle;
            String tTreasures = songState.treasuresTitle;
            String whiteboardTitle1 = songState.living1Title;
            String whiteboardTitle2 = songState.living2Title;
            String whiteboardTitle3 = songState.living3Title;
            String notes = notesEdit.getText().toString();
            ContentValues values = dataHelper.buildRecordValues(midDate, idChairman, idPrayerO,
                    idTreasures, idGems, idCounselor1, idCounselor2,
                    idLiving1, idLiving2, idLiving3,
                    idCongregationBS, idReaderBS, idPrayerC,
                    halls, livings,
                    songStart, songMiddle, songEnd,
                    whiteboard1, whiteboard2, whiteboard3,
                    tBibleReading, tTreasures,
                    whiteboardTitle1, whiteboardTitle2, whiteboardTitle3, notes);
            if (isNewRecord) {
                recordId = dataHelper.insertRecord(values);
                // An insert counts as saved when the returned id is not -1. The id is kept in
                // recordId so finishWithResult can return it and a later save would update the
                // same row.
                saved = recordId != -1L;
            } else {
                saved = dataHelper.updateRecord(recordId, values);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex, this);
        } finally {
            dataHelper.close();
        }
        // One message covers both an exception and a false result from the database call.
        if (!saved) {
            ErrorLogger.showSaveError(this);
        }
        return saved;
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // The caller receives the record id, which is a new id after an insert and the unchanged
        // id after an update.
        intent.putExtra("_id", recordId);
        setResult(RESULT_OK, intent);
        finish();
    }

    // --- picker activity ---

    private void launchPicker(long rowId, int kind, String column, int requestCode) {
        // Thin wrapper so each field's long-press handler passes only its own row id, kind, column
        // and request code.
        GroupActivityHelper.openSearch(this, rowId, kind, column, requestCode);
    }

    private void startPickerActivity(Bundle data, int requestCode) {
        // The request code chosen by each field's search click is what onActivityResult switches
        // on.
        GroupActivityHelper.openPicker(this, data, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK. Cancelled pickers and results without extras leave the fields
        // unchanged.
        if (resultCode == -1 && data != null) {
            Bundle result = data.getExtras();
            if (result != null) {
                // Each request code sets one field's id and display name from the picker's "_id"
                // and "FullName". Codes not listed fall to default and are ignored.
                switch (requestCode) {
                    case 1:
                        chairmanField.selectRowId(result.getLong("_id"));
                        chairmanField.setText(result.getString("FullName"));
                        break;
                    case 2:
                        prayerOField.selectRowId(result.getLong("_id"));
                        prayerOField.setText(result.getString("FullName"));
                        break;
                    case 3:
                        treasuresField.selectRowId(result.getLong("_id"));
                        treasuresField.setText(result.getString("FullName"));
                        break;
                    case 4:
                        gemsField.selectRowId(result.getLong("_id"));
                        gemsField.setText(result.getString("FullName"));
                        break;
                    case 8:
                        counselor1Field.selectRowId(result.getLong("_id"));
                        counselor1Field.setText(result.getString("FullName"));
                        break;
                    case 9:
                        counselor2Field.selectRowId(result.getLong("_id"));
                        counselor2Field.setText(result.getString("FullName"));
                        break;
                    case 10:
                        living1Field.selectRowId(result.getLong("_id"));
                        living1Field.setText(result.getString("FullName"));
                        break;
                    case 11:
                        living2Field.selectRowId(result.getLong("_id"));
                        living2Field.setText(result.getString("FullName"));
                        break;
                    case 12:
                        living3Field.selectRowId(result.getLong("_id"));
                        living3Field.setText(result.getString("FullName"));
                        break;
                    case 13:
                        congregationBSField.selectRowId(result.getLong("_id"));
                        congregationBSField.setText(result.getString("FullName"));
                        break;
                    case 14:
                        readerBSField.selectRowId(result.getLong("_id"));
                        readerBSField.setText(result.getString("FullName"));
                        break;
                    case 15:
                        prayerCField.selectRowId(result.getLong("_id"));
                        prayerCField.setText(result.getString("FullName"));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Snapshots the current unsaved screen into a Bundle for shareSchedule. The date is written
     * with CalendarDate.saveTo so new CalendarDate(data) can rebuild it. A later put with an
     * existing key replaces the earlier value.
     */
    private Bundle buildSaveBundle() {
        Bundle data = new Bundle();
        dateField.getCalendarDate().saveTo(data);
        data.putLong("idChairman", chairmanField.getRowId());
        data.putString("ChairmanName", chairmanField.getText().toString());
        data.putLong("idPrayerO", prayerOField.getRowId());
        data.putString("PrayerName_O", prayerOField.getText().toString());
        data.putLong("idTreasures", treasuresField.getRowId());
        data.putString("TreasuresName", treasuresField.getText().toString());
        data.putLong("idGems", gemsField.getRowId());
        data.putString("GemsName", gemsField.getText().toString());
        data.putLong("idCounselor1", counselor1Field.getRowId());
        data.putString("Counselor1Name", counselor1Field.getText().toString());
        data.putLong("idCounselor2", counselor2Field.getRowId());
        data.putString("Counselor2Name", counselor2Field.getText().toString());
        data.putLong("idLiving1", living1Field.getRowId());
        data.putString("Living1Name", living1Field.getText().toString());
        data.putLong("idLiving2", living2Field.getRowId());
        data.putString("Living2Name", living2Field.getText().toString());
        data.putLong("idLiving3", living3Field.getRowId());
        data.putString("Living3Name", living3Field.getText().toString());
        data.putLong("idCongregationBS", congregationBSField.getRowId());
        data.putString("CongregationBSName", congregationBSField.getText().toString());
        data.putLong("idReaderBS", readerBSField.getRowId());
        data.putString("ReaderBSName", readerBSField.getText().toString());
        data.putLong("idPrayerC", prayerCField.getRowId());
        data.putString("PrayerName_C", prayerCField.getText().toString());
        data.putLong("idReader", readerBSField.getRowId());
        data.putString("ReaderName", readerBSField.getText().toString());
        data.putLong("idPrayerC", prayerCField.getRowId());
        data.putString("PrayerName_C", prayerCField.getText().toString());
        data.putInt("halls", countHalls());
        data.putInt("livings", countLivings());
        data.putString("Notes", notesEdit.getText().toString());
        return data;
    }

    /**
     * Stores each entry's note text under its person id as a string key. For example, an entry for
     * id 17 goes under "17". The list is raw, so every element must be a NoteEntry or the cast
     * throws.
     */
    public static void putNotices(Bundle data, List notes) {
        for (Object o : notes) {
            NoteEntry note = (NoteEntry) o;
            data.putString(String.valueOf(NoteEntry.getId(note)), note.getNote());
        }
    }

    /**
     * Keeps the flag, the menu check mark and the third living row in step. It must run after
     * onCreateOptionsMenu has created menuLiving3Item.
     */
    private void setMenuLiving3Checked(boolean checked) {
        menuLiving3 = checked;
        menuLiving3Item.setChecked(checked);
        livings3Row.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    // --- save & load ---

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each person field writes its own state into the shared bundle, and
        // onRestoreInstanceState reads them back in the same way.
        chairmanField.saveState(outState);
        prayerOField.saveState(outState);
        treasuresField.saveState(outState);
        gemsField.saveState(outState);
        counselor1Field.saveState(outState);
        counselor2Field.saveState(outState);
        living1Field.saveState(outState);
        living2Field.saveState(outState);
        living3Field.saveState(outState);
        congregationBSField.saveState(outState);
        readerBSField.saveState(outState);
        prayerCField.saveState(outState);
        dateField.saveDate(outState);
        // save song state
        outState.putInt("SongS", songState.songStart);
        outState.putInt("SongM", songState.songMiddle);
        outState.putInt("SongE", songState.songEnd);
        outState.putInt("living1Time", songState.living1Time);
        outState.putInt("living2Time", songState.living2Time);
        outState.putInt("living3Time", songState.living3Time);
        outState.putString("titleBibleReading", songState.bibleReadingTitle);
        outState.putString("titleTreasures", songState.treasuresTitle);
        outState.putString("titleLiving1", songState.living1Title);
        outState.putString("titleLiving2", songState.living2Title);
        outState.putString("titleLiving3", songState.living3Title);
        // The menu toggle is saved separately because the living-3 row's visibility is driven by
        // it, not only by the checkbox.
        outState.putBoolean("menuLiving3", menuLiving3);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, so restored values replace anything onCreate loaded,
        // and the adapters set up in onCreate are already attached.
        super.onRestoreInstanceState(savedInstanceState);
        // restore person fields
        if (savedInstanceState != null) {
            chairmanField.restoreState(savedInstanceState);
            prayerOField.restoreState(savedInstanceState);
            treasuresField.restoreState(savedInstanceState);
            gemsField.restoreState(savedInstanceState);
            counselor1Field.restoreState(savedInstanceState);
            counselor2Field.restoreState(savedInstanceState);
            living1Field.restoreState(savedInstanceState);
            living2Field.restoreState(savedInstanceState);
            living3Field.restoreState(savedInstanceState);
            congregationBSField.restoreState(savedInstanceState);
            readerBSField.restoreState(savedInstanceState);
            prayerCField.restoreState(savedInstanceState);
            // restore song state
            restoreSongState(savedInstanceState);
        }
    }

    private void restoreSongState(Bundle savedInstanceState) {
        // Shared by state restoration and by edit-mode start-up from extras. Durations are
        // assigned before the title setters because setLiving1Title to setLiving3Title read
        // songState's times when building labels. Missing int keys read as 0 and a missing boolean
        // as false.
        dateField.setDate(savedInstanceState);
        songState.songStart = savedInstanceState.getInt("SongS");
        songState.songMiddle = savedInstanceState.getInt("SongM");
        songState.songEnd = savedInstanceState.getInt("SongE");
        songState.living1Time = savedInstanceState.getInt("living1Time");
        songState.living2Time = savedInstanceState.getInt("living2Time");
        songState.living3Time = savedInstanceState.getInt("living3Time");
        setBibleReadingTitle(savedInstanceState.getString("titleBibleReading"));
        setTreasuresTitle(savedInstanceState.getString("titleTreasures"));
        setLiving1Title(savedInstanceState.getString("titleLiving1"));
        setLiving2Title(savedInstanceState.getString("titleLiving2"));
        setLiving3Title(savedInstanceState.getString("titleLiving3"));
        menuLiving3 = savedInstanceState.getBoolean("menuLiving3", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate and replaced with an empty Bundle when absent, so
        // every later lookup has a bundle to read.
        extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // create song state
        songState = new ScheduleActivity.WeekData();
        // base setup
        super.onCreate(savedInstanceState);
        // header
        CommonUtils.setupToolbar(this, getResources().getBoolean(R.bool.is_tablet) ? R.string.text_detail_midweek : R.string.text_detail_midweek_short);
        setContentView(R.layout.detail_midweek);
        context = this;
        // views
        dateField = findViewById(R.id.date_row);
        weekTypeView = findViewById(R.id.cw);
        chairmanField = findViewById(R.id.chairman);
        prayerOField = findViewById(R.id.prayer_o);
        treasuresField = findViewById(R.id.treasures);
        gemsField = findViewById(R.id.gems);
        counselor1Field = findViewById(R.id.counselor_1);
        counselor2Field = findViewById(R.id.counselor_2);
        living1Field = findViewById(R.id.living_1);
        living2Field = findViewById(R.id.living_2);
        living3Field = findViewById(R.id.living_3);
        congregationBSField = findViewById(R.id.congregation_bs);
        readerBSField = findViewById(R.id.reader_bs);
        prayerCField = findViewById(R.id.prayer_c);
        living1Group = findViewById(R.id.g1);
        living2Group = findViewById(R.id.g2);
        halls1Check = findViewById(R.id.halls_1_check);
        halls2Check = findViewById(R.id.halls_2_check);
        livings2Check = findViewById(R.id.livings_2_check);
        livings3Check = findViewById(R.id.livings_3_check);
        treasuresTitleView = findViewById(R.id.treasures_title);
        bibleReadingTitleView = findViewById(R.id.bible_reading_title);
        titleLiving1View = findViewById(R.id.title_living_1);
        // Binds label text for the listed views in one call, including both living checkboxes
        // whose text the title setters later replace.
        StringUtils.bindActivityViews(this, R.id.date_title, R.id.chairman_title, R.id.prayer_o_title,
                R.id.treasures_title, R.id.bible_reading_title, R.id.counselor_1_title, R.id.counselor_2_title,
                R.id.title_living_1, R.id.livings_2_check, R.id.livings_3_check,
                R.id.congregation_bs_title, R.id.reader_bs_title, R.id.prayer_c_title);
        notesEdit = findViewById(R.id.notes);
        halls1Row = findViewById(R.id.row_halls_1);
        halls2Row = findViewById(R.id.row_halls_2);
        livings1Row = findViewById(R.id.row_living_1);
        livings2Row = findViewById(R.id.row_living_2);
        livings3Row = findViewById(R.id.row_living_3);
        // action listeners
        bindListeners();
        // Read before the hall checkboxes are restored, because the hall-1 listener uses hallCount
        // when setChecked fires during start-up.
        hallCount = LocalCongregationPreference.getHalls(this);
        // get identifier
        if (extras.containsKey("_id")) {
            // Bundle.getLong returns the stored id; without the key recordId stays -1 and the
            // screen treats the record as new.
            recordId = extras.getLong("_id");
        }
        // check if new record
        isNewRecord = (recordId < 0);
        boolean isEdit = !isNewRecord;
        // setup fields
        if (savedInstanceState == null) {
            if (isEdit) {
                // restore person fields
                restorePersonFields(extras);
                // restore song state
                restoreSongState(extras);
                // The stored counts become checkbox states. For example, halls=2 checks both
                // halls, and livings=3 checks parts 2 and 3, each firing its listener to show rows
                // and enable fields.
                halls1Check.setChecked(extras.getInt("halls") >= 1);
                halls2Check.setChecked(extras.getInt("halls") >= 2);
                livings2Check.setChecked(extras.getInt("livings") >= 2);
                livings3Check.setChecked(extras.getInt("livings") >= 3);
                notesEdit.setText(extras.getString("Notes"));
                // hide keyboard
                CommonUtils.hideKeyboard(this);
            } else {
                // A new record only takes the date from extras, leaving all person fields empty.
                dateField.setDate(extras);
            }
        }
        // Created before the field set-ups because each suggestion adapter is built with it;
        // onDestroy releases it.
        adapterHelper = new AdapterHelper(context);
        // setup adapters
        setupChairmanField();
        setupPrayerOField();
        setupTreasuresField();
        setupGemsField();
        setupCounselor1Field();
        setupCounselor2Field();
        setupLiving1Field();
        setupLiving2Field();
        setupLiving3Field();
        setupCongregationBSField();
        setupReaderBSField();
        setupPrayerCField();
        // header
        if (isNewRecord) {
            getSupportActionBar().setTitle(R.string.text_added_midweek);
        } else {
            // Editing shows the edit-schedule title formatted with an empty argument.
            getSupportActionBar().setTitle(getResources().getString(R.string.text_edit_schedule, ""));
        }
        // show help
        CommonUtils.showFirstRunHelp(this, R.string.text_menu_help, buildHelpText(), "MidWeekHelp");
    }

    private void shareSchedule(ExportFileHelper.ExportCallback callback) {
        // Builds the message from buildSaveBundle, that is from what is on screen now, whether or
        // not it has been saved.
        Bundle data = buildSaveBundle();
        // get chosen data
        CalendarDate mDate = new CalendarDate(data);
        // create schedule message
        MessageBuilder message = new MessageBuilder(context);
        message.addHeader(R.string.text_detail_midweek);
        message.addLine(R.string.text_shared_week, mDate.formatFor(context));
        // Roles with a blank name are skipped, so empty parts do not produce lines with only a
        // heading. Group headings are still added even when every line under them is skipped.
        addLineIfPresent(message, data, "ChairmanName", R.string.title_chairman);
        addLineIfPresent(message, data, "PrayerName_O", R.string.role_prayer1);
        message.addHeader(R.string.text_group_treasures);
        addLineIfPresent(message, data, "TreasuresName", R.string.title_treasures);
        addLineIfPresent(message, data, "GemsName", R.string.title_gems);
        message.addHeader(R.string.text_group_ministry);
        addLineIfPresent(message, data, "Counselor1Name", R.string.title_counselor_1);
        addLineIfPresent(message, data, "Counselor2Name", R.string.title_counselor_2);
        message.addHeader(R.string.text_group_living);
        addLineIfPresent(message, data, "Living1Name", R.string.text_living_1);
        addLineIfPresent(message, data, "Living2Name", R.string.text_living_2);
        addLineIfPresent(message, data, "Living3Name", R.string.text_living_3);
        addLineIfPresent(message, data, "CongregationBSName", R.string.title_congregation_bs);
        addLineIfPresent(message, data, "ReaderBSName", R.string.text_reader_bs);
        addLineIfPresent(message, data, "PrayerName_C", R.string.role_prayer2);
        message.addNotes(data.getString("Notes"));
        // The subject is the midweek detail label formatted with the week's date, and the callback
        // decides whether the message is shared or sent.
        message.send(callback, StringUtils.formatText(this, R.string.text_detail_midweek, mDate.formatFor(this)));
    }

    private static void addLineIfPresent(MessageBuilder message, Bundle data, String key, int titleResId) {
        // A missing key gives null, which the blank check treats the same as an empty name.
        String value = data.getString(key);
        if (!StringUtils.isBlank(value)) {
            message.addLine(titleResId, value);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the lazily opened query helper before the adapter helper is released and the
        // framework tears the activity down.
        releaseDataHelper();
        adapterHelper.release();
        super.onDestroy();
    }

    private void releaseDataHelper() {
        // Safe to call when no suggestion query ever ran; the field is nulled so a second call
        // does nothing.
        if (dataHelper != null) {
            dataHelper.close();
            dataHelper = null;
        }
    }

    /**
     * Collects the role names that one person already holds in this meeting, keyed by person id.
     * The picker bundle carries one such note per person.
     */
    public static class NoteEntry {
        private long id;
        private String note;

        /**
         * Static accessor so the static list helpers can read the id without an instance method.
         */
        static long getId(NoteEntry entry) {
            return entry.id;
        }

        /**
         * Only findOrCreateEntry constructs entries, which keeps one entry per id in a list.
         */
        private NoteEntry(long id) {
            this.id = id;
            note = "";
        }

        public void appendNote(String message) {
            // Each role is prefixed with a newline and a bullet, so the note text starts with a
            // newline before the first role.
            note = note.concat("\n \u2022 " + message);
        }

        public String getNote() {
            // Drops that leading newline. For example, after one append "\n • Chairman" becomes "
            // • Chairman". A note of two characters or fewer, including the empty start value,
            // comes back as "".
            return note.length() > 2 ? note.substring(1) : "";
        }
    }

    public static NoteEntry findOrCreateEntry(List entries, long id) {
        // Linear search by id. On a miss a new entry is appended to the list, so later roles for
        // the same person join the same note.
        for (Object o : entries) {
            NoteEntry entry = (NoteEntry) o;
            if (NoteEntry.getId(entry) == id) {
                return entry;
            }
        }
        NoteEntry entry = new NoteEntry(id);
        entries.add(entry);
        return entry;
    }

    public static void addNoticeForResource(Context context, List notes, EditTextAutoComplete activeField,
                                            EditTextAutoComplete roleField, int roleResId) {
        // Resolves the role name from a resource and delegates, so callers outside the activity
        // can pass any Context.
        String role = context.getString(roleResId);
        addNoticeIfDifferent(notes, activeField, roleField, role);
    }

    private void addNotice(List notes, EditTextAutoComplete activeField,
                           EditTextAutoComplete roleField, int roleResId) {
        // Instance shortcut that supplies this activity as the Context.
        addNoticeForResource(this, notes, activeField, roleField, roleResId);
    }

    private MeetingDatabase getDataHelper() {
        // Opens the read helper once, on the first suggestion query, and reuses it for every later
        // query until releaseDataHelper closes it.
        if (dataHelper == null) {
            dataHelper = new MeetingDatabase(this, true);
            dataHelper.open();
        }
        return dataHelper;
    }

    private long lookupPersonId(CharSequence text, String typeField) {
        // Resolves typed text to a person id within the given role column; the validators pass the
        // result to selectRowId.
        return GroupActivityHelper.findPersonId(this, text, typeField);
    }

    private int countHalls() {
        // Hall 2 is checked first, so a checked hall 2 yields 2 even if hall 1 were unchecked;
        // nothing checked yields 0.
        if (halls2Check.isChecked()) {
            return 2;
        } else if (halls1Check.isChecked()) {
            return 1;
        } else {
            return 0;
        }
    }

    private int countLivings() {
        // Never returns less than 1 because part 1 has no checkbox. Part 3 is checked first, which
        // gives 3 whenever its box is set.
        if (livings3Check.isChecked()) {
            return 3;
        } else if (livings2Check.isChecked()) {
            return 2;
        } else {
            return 1;
        }
    }

    private Bundle buildChairmanPickerBundle() {
        // Each role's picker bundle pairs the same option code used in its filter query with its
        // own field and hint. The field is excluded from the notices so the person it currently
        // holds is not listed as already assigned.
        Bundle data = buildPickerBundle(-260, chairmanField, R.string.role_chairman);
        return data;
    }

    private Bundle buildPrayerOPickerBundle() {
        Bundle data = buildPickerBundle(-250, prayerOField, R.string.role_prayer1);
        return data;
    }

    private Bundle buildTreasuresPickerBundle() {
        Bundle data = buildPickerBundle(-270, treasuresField, R.string.title_treasures);
        return data;
    }

    private Bundle buildGemsPickerBundle() {
        Bundle data = buildPickerBundle(-280, gemsField, R.string.text_bible_reading);
        return data;
    }

    private Bundle buildCounselor1PickerBundle() {
        Bundle data = buildPickerBundle(-290, counselor1Field, R.string.text_search_counselor1);
        return data;
    }

    private Bundle buildCounselor2PickerBundle() {
        Bundle data = buildPickerBundle(-290, counselor2Field, R.string.text_search_counselor2);
        return data;
    }

    private Bundle buildLiving1PickerBundle() {
        Bundle data = buildPickerBundle(-400, living1Field, R.string.text_living_1);
        return data;
    }

    private Bundle buildLiving2PickerBundle() {
        Bundle data = buildPickerBundle(-400, living2Field, R.string.text_living_2);
        return data;
    }

    private Bundle buildLiving3PickerBundle() {
        Bundle data = buildPickerBundle(-400, living3Field, R.string.text_living_3);
        return data;
    }

    private Bundle buildCongregationPickerBundle() {
        Bundle data = buildPickerBundle(-410, congregationBSField, R.string.text_search_congregation_bs);
        return data;
    }

    private Bundle buildReaderBSPickerBundle() {
        Bundle data = buildPickerBundle(-420, readerBSField, R.string.title_reader_bs);
        return data;
    }

    private Bundle buildPrayerCPickerBundle() {
        Bundle data = buildPickerBundle(-250, prayerCField, R.string.role_prayer2);
        return data;
    }

    public interface SongChangeListener {
        /**
         * Notified by showSongEditDialog after OK or reset with the same WeekData it was given,
         * now updated.
         */
        void onSongsChanged(ScheduleActivity.WeekData data);
    }

    private Bundle buildPickerBundle(int option, EditTextAutoComplete activeField, int fieldHint) {
        // Starts from buildOptionBundle, adds the hint and a header flag, then gathers notices for
        // every other field with a selected person.
        Bundle data = buildOptionBundle(dateField.getCalendarDate(), option, recordId);
        data.putString("Hint", getString(fieldHint));
        data.putBoolean("ShowHeader", true);
        ArrayList notes = new ArrayList();
        // Counselor 1 and 2 share the counselor role name. If one person fills several roles, each
        // role is appended to that person's single note. For example, chairman id 5 and closing
        // prayer id 5 give one note under key "5" with two bullets.
        addNotice(notes, activeField, chairmanField, R.string.role_chairman);
        addNotice(notes, activeField, prayerOField, R.string.role_prayer1);
        addNotice(notes, activeField, treasuresField, R.string.title_treasures);
        addNotice(notes, activeField, gemsField, R.string.text_bible_reading);
        addNotice(notes, activeField, counselor1Field, R.string.role_counselor);
        addNotice(notes, activeField, counselor2Field, R.string.role_counselor);
        addNotice(notes, activeField, living1Field, R.string.text_living_1);
        addNotice(notes, activeField, living2Field, R.string.text_living_2);
        addNotice(notes, activeField, living3Field, R.string.text_living_3);
        addNotice(notes, activeField, congregationBSField, R.string.title_congregation_bs);
        addNotice(notes, activeField, readerBSField, R.string.title_reader_bs);
        addNotice(notes, activeField, prayerCField, R.string.role_prayer2);
        putNotices(data, notes);
        return data;
    }

    public static void addNoticeIfDifferent(List notes, EditTextAutoComplete activeField,
                                            EditTextAutoComplete roleField, String roleName) {
        // The active field is skipped by reference comparison, and only fields with a selected
        // person contribute a note.
        if (activeField != roleField && roleField.hasRowId()) {
            NoteEntry entry = findOrCreateEntry(notes, roleField.getRowId());
            entry.appendNote(roleName);
        }
    }

    public static Bundle buildOptionBundle(CalendarDate date, int option, long rowId) {
        Bundle argument = new Bundle();
        // The option code selects which frequency and last-assigned column keys the picker
        // receives. Prayers and counselors name two id columns and living parts three. An option
        // not in the switch gets only Option, date, _id and Week.
        argument.putInt("Option", option);
        switch (option) {
            case -260:
                argument.putString("Frequency", "ChairmanLAMMFrequency");
                argument.putString("IdLast", "idChairmanLAMM");
                break;
            case -280:
                argument.putString("Frequency", "GemsFrequency");
                argument.putString("IdLast", "idGems");
                break;
            case -270:
                argument.putString("Frequency", "TreasuresFrequency");
                argument.putString("IdLast", "idTreasures");
                break;
            case -250:
                argument.putString("Frequency", "PrayersFrequency");
                argument.putString("IdLast", "idPrayerO");
                argument.putString("IdLast2", "idPrayerC");
                break;
            case -290:
                argument.putString("Frequency", "CounselorFrequency");
                argument.putString("IdLast", "idCounselor1");
                argument.putString("IdLast2", "idCounselor2");
                break;
            case -400:
                argument.putString("Frequency", "LivingFrequency");
                argument.putString("IdLast", "idLiving1");
                argument.putString("IdLast2", "idLiving2");
                argument.putString("IdLast3", "idLiving3");
                break;
            case -410:
                argument.putString("Frequency", "CongregationBSFrequency");
                argument.putString("IdLast", "idCongregationBS");
                break;
            case -420:
                argument.putString("Frequency", "ReaderBSFrequency");
                argument.putString("IdLast", "idReaderBS");
                break;
        }
        // The date is written only when set, so a bundle built before a date is chosen carries no
        // date keys.
        if (!date.isEmpty()) {
            date.saveTo(argument);
        }
        // Only positive ids are added, so a new record (-1) sends no "_id" and the picker sees no
        // current record to exclude.
        if (rowId > 0) {
            argument.putLong("_id", rowId);
        }
        // Week is always 1 for bundles built here.
        argument.putInt("Week", 1);
        return argument;
    }

}
