/*
 * Shows one person record as a read-only detail screen and can export it as shareable text.
 * onCreateView binds every view and reads the privilege flags before the first populateViews.
 * populateViews reloads the record into itemData and sets each section's text and visibility from
 * those flags and the record's 0/1 fields. With midweek or weekend privileges it also starts
 * loader 0, whose PersonDetailLoader queries the schedule database in the background; the callback
 * fills the extra-assignment views and then destroys the loader. export copies the text already
 * shown in the views, so it reflects the last populateViews and any finished load.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.ShareBuilder;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;

import base.DetailFragment.BaseDetailFragment;
import base.DataLoader;
import export.ExportHelper;
import utils.ErrorLogger;
import utils.StringUtils;

import java.lang.ref.WeakReference;

/**
 * Uses the inherited itemData, recordId and context; itemData holds the record as keyed ints and
 * strings, and every populate, edit and export step reads it.
 */
public class PersonDetailFragment extends BaseDetailFragment {
    /**
     * Built once in onCreateView before the first populateViews, which dereferences it to pick the
     * sections to fill and to decide whether the loader runs.
     */
    private GroupActivityHelper.PrivilegeFlags privileges;
    private QuickContactBadge contactBadge;
    /**
     * All bound in onCreateView; populateViews sets them and export reads their displayed text, so
     * neither may run before the view exists.
     */
    private TextView firstNameText, lastNameText, sexText2, disabledIcon2, statusText, baptismText,
            birthText, pioneerText, statusNoteGroupText, statusNoteText, bibleReadingText2, assistantText2,
            initialCallText, returnVisitsText, bibleStudyText, explainingText, talkText, frequencyText,
            groupDescText2, transportCaption, fieldServiceMeetingText, publicWitnessingText, publicMetropolitanText,
            transportText, extraAssignmentsLabelText, assignmentsLabel, notesText, prayersText, chairmanLammText,
            treasuresText, gemsText, sexText, counselorText, disabledIcon, readerBsText, bibleReadingText, assistantText,
            extraAssignmentsText;

    private View meetingPartsGroup, publicSection, extraAssignmentsGroup, assignmentsGroup;
    private TextViewContact phoneContact, emailContact;
    private ViewCaption extraAssignmentsCaption, groupDescText, notesCaption, birthBaptismCaption;
    /**
     * Stays null until initLoader first builds it; reinitLoader does nothing while it is null.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks = null;

    /**
     * Result of one background load; each builder stays null when its query was skipped or
     * returned no rows, and otherwise holds a newline before every entry.
     */
    private static class DetailText {
        StringBuilder fullNames;
        StringBuilder assignmentNames;
    }

    private static final class PersonDetailLoader extends DataLoader {
        /**
         * Held weakly so a loader that outlives the screen does not keep the Context reachable;
         * once it is cleared, the load returns an empty DetailText.
         */
        private final WeakReference contextRef;
        private final GroupActivityHelper.PrivilegeFlags privileges;
        private final long personId;
        /**
         * Caches the first load, so later loadInBackground calls on this loader return it without
         * querying; fresh data needs a new loader from restartLoader.
         */
        private DetailText cachedResult = null;

        public PersonDetailLoader(Context context, GroupActivityHelper.PrivilegeFlags privileges, Bundle args) {
            super(context);
            contextRef = new WeakReference(context);
            this.privileges = privileges;
            // The args Bundle is itemData, so the id is the record's "_id", read as 0 when the key
            // is absent.
            this.personId = args.getLong("_id");
        }

        @Override
        public DetailText loadInBackground() {
            if (cachedResult == null) {
                cachedResult = new DetailText();
                if (contextRef != null) {
                    Context aContext = (Context) contextRef.get();
                    if (aContext != null) {
                        // A new database helper for each load; the outer finally closes it even
                        // when opening or a query throws.
                        ScheduleDatabase localScheduleDB = new ScheduleDatabase(aContext, true);

                        try {
                            localScheduleDB.openDatabase();

                            // Full names are queried only with the midweek privilege; each row
                            // appends "\n" plus its FullName, so two rows give "\nA\nB".
                            if (privileges.midweekMeeting) {
                                Cursor cursor = localScheduleDB.queryFullNames(personId);

                                // A null or already closed cursor is skipped and leaves fullNames
                                // null.
                                if ((cursor != null) && !cursor.isClosed()) {
                                    try {
                                        if (cursor.moveToFirst()) {
                                            int fnIndex = cursor.getColumnIndex("FullName");
                                            cachedResult.fullNames = new StringBuilder();

                                            do {
                                                cachedResult.fullNames.append("\n").append(cursor.getString(fnIndex));
                                            } while (cursor.moveToNext());
                                        }
                                    } catch (Exception e) {
                                        // Errors are logged and swallowed so the weekend query
                                        // still runs and a result is still returned; the cursor is
                                        // closed either way.
                                        ErrorLogger.log(e, aContext);
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            }

                            // Assignment names are queried only with the weekend privilege and
                            // built the same way, one "\n"-prefixed entry per row.
                            if (privileges.weekendMeeting) {
                                Cursor cursor = localScheduleDB.queryAssignments(personId);
                                if ((cursor != null) && !cursor.isClosed()) {
                                    try {
                                        if (cursor.moveToFirst()) {
                                            int nameIndex = cursor.getColumnIndex("Name");
                                            int freqIndex = cursor.getColumnIndex("Frequency");
                                            StringBuilder sb = cachedResult.assignmentNames = new StringBuilder();

                                            do {
                                                sb.append("\n").append(cursor.getString(nameIndex));

                                                int freq = cursor.getInt(freqIndex);
                                                // A frequency of 100 adds no suffix; any other value
                                                // is appended in parentheses, e.g. a row "X" with 50
                                                // becomes "\nX (" + formatFrequency(50) + ")".
                                                if (freq != 100) {
                                                    sb.append(" (").append(MeetingListFragment.formatFrequency(aContext, freq)).append(")");
                                                }
                                            } while (cursor.moveToNext());
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.log(e, aContext);
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            }
                        } finally {
                            // Runs whether or not a query threw, so the database is closed on
                            // every path that opened it.
                            localScheduleDB.closeDatabase();
                        }
                    }
                }
            }

            // Never null: an empty DetailText is returned when the context is gone or both
            // privileges are off, and onLoadFinished then hides every extra-assignment view.
            return cachedResult;
        }
    }

    /**
     * The first call builds the callbacks and starts loader 0; later calls go through reinitLoader
     * so a new PersonDetailLoader is created with the current itemData instead of reusing a cached
     * result.
     */
    private void initLoader() {
        if (loaderCallbacks == null) {
            loaderCallbacks = new LoaderManager.LoaderCallbacks<DetailText>() {
                @Override
                public Loader<DetailText> onCreateLoader(int id, Bundle args) {
                    // Called on each create or restart, so the loader captures the privileges and
                    // args current at that moment.
                    return new PersonDetailLoader(context, privileges, args);
                }

                @Override
                public void onLoadFinished(Loader<DetailText> loader, DetailText data) {
                    // Only loader 0 touches the views; the loader is destroyed after delivery
                    // whatever its id.
                    if (loader.getId() == 0) {
                        // Missing or empty full names hide the caption and label; otherwise
                        // substring(1) drops the leading newline, so "\nA\nB" shows as "A\nB".
                        if ((data.fullNames == null) || (data.fullNames.length() == 0)) {
                            extraAssignmentsCaption.setVisibility(View.GONE);
                            extraAssignmentsLabelText.setVisibility(View.GONE);
                        } else {
                            extraAssignmentsCaption.setVisibility(View.VISIBLE);
                            extraAssignmentsLabelText.setVisibility(View.VISIBLE);
                            extraAssignmentsLabelText.setText(data.fullNames.toString().substring(1));
                        }

                        // Same rule for assignment names: empty or missing hides the group and
                        // text, otherwise the first newline is stripped before display.
                        if ((data.assignmentNames == null) || (data.assignmentNames.length() == 0)) {
                            extraAssignmentsGroup.setVisibility(View.GONE);
                            extraAssignmentsText.setVisibility(View.GONE);
                        } else {
                            extraAssignmentsGroup.setVisibility(View.VISIBLE);
                            extraAssignmentsText.setVisibility(View.VISIBLE);
                            extraAssignmentsText.setText(data.assignmentNames.toString().substring(1));
                        }
                    }

                    // Tears down loader 0 once its result is on screen.
                    destroyLoader();
                }

                @Override
                public void onLoaderReset(Loader<DetailText> loader) {
                    // On reset every extra-assignment view is hidden, so text from a dropped
                    // result does not stay visible.
                    extraAssignmentsCaption.setVisibility(View.GONE);
                    extraAssignmentsLabelText.setVisibility(View.GONE);
                    extraAssignmentsGroup.setVisibility(View.GONE);
                    extraAssignmentsText.setVisibility(View.GONE);
                }
            };

            // itemData doubles as the loader args, so the person id comes from its "_id" key.
            LoaderManager.getInstance(this).initLoader(0, itemData, loaderCallbacks);
        } else {
            reinitLoader();
        }
    }

    /**
     * Destroys loader 0 if the manager reports running loaders, then restarts it with the current
     * itemData; does nothing before initLoader has built the callbacks.
     */
    private void reinitLoader() {
        if (loaderCallbacks != null) {
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            if (loaderManager.hasRunningLoaders()) {
                loaderManager.destroyLoader(0);
            }

            loaderManager.restartLoader(0, itemData, loaderCallbacks);
        }
    }

    @Override
    protected void populateViews() {
        // Reloads the record for recordId on every call; a null result becomes an empty Bundle, so
        // every getter below falls back to its default (0, or -1 and 100 where given, null for
        // strings).
        itemData = GroupActivityHelper.loadData(recordId, context);

        if (itemData == null) {
            itemData = new Bundle();
        }

        // The loader only runs when one of its two queries can; otherwise the extra-assignment
        // views keep their earlier state.
        if (privileges.midweekMeeting || privileges.weekendMeeting) {
            // set up extra assignment details, because one or the other is visible
            initLoader();
        }

        firstNameText.setText(itemData.getString("FirstName"));
        lastNameText.setText(itemData.getString("LastName"));
        // Hides the last name when the text just set is empty.
        lastNameText.setVisibility((StringUtils.isEmpty(lastNameText)) ? View.GONE : View.VISIBLE);

        // -1 means no value and hides the line; 0 picks one string resource and any other value
        // the other.
        int sex = itemData.getInt("SexMF", -1);
        if (sex == -1) {
            sexText2.setText("");
            sexText2.setVisibility(View.GONE);
        } else {
            sexText2.setText(getString(((sex == 0) ? 2131755663 : 2131755665)));
            sexText2.setVisibility(View.VISIBLE);
        }

        // The icon shows only when Disabled is exactly 1.
        disabledIcon2.setVisibility(((itemData.getInt("Disabled") == 1) ? View.VISIBLE : View.GONE));

        // Defaults to 0; values 3 and 4 change how empty assignment sections are shown, and the
        // value also indexes the status string array further down.
        int status = itemData.getInt("Status", 0);

        // Each showIfSet shows its line when the field is 1 and reports it, so hasDuty ends true
        // if any of the seven midweek parts is set.
        if (privileges.midweekMeeting) {
            boolean hasDuty = false;

            if (showIfSet(bibleReadingText2, "BibleReading")) {
                hasDuty = true;
            }
            if (showIfSet(initialCallText, "InitialCall")) {
                hasDuty = true;
            }
            if (showIfSet(returnVisitsText, "ReturnVisits")) {
                hasDuty = true;
            }
            if (showIfSet(bibleStudyText, "BibleStudy")) {
                hasDuty = true;
            }
            if (showIfSet(explainingText, "Explaining")) {
                hasDuty = true;
            }
            if (showIfSet(talkText, "Talk")) {
                hasDuty = true;
            }
            if (showIfSet(assistantText2, "Assistant")) {
                hasDuty = true;
            }

            // With duties the status note hides; a missing Frequency reads as 100 and hides the
            // line, 0 fills the format with a fixed string, and any other value, e.g. 75, fills it
            // with formatPercent(75).
            if (hasDuty) {
                meetingPartsGroup.setVisibility(View.VISIBLE);
                statusNoteText.setVisibility(View.GONE);
                final int frequency = itemData.getInt("Frequency", 100);
                if (frequency == 0) {
                    frequencyText.setText(StringUtils.format(
                            context, 2131755479,
                            context.getString(2131755662)));
                    frequencyText.setVisibility(View.VISIBLE);
                } else if (frequency == 100) {
                    frequencyText.setText("");
                    frequencyText.setVisibility(View.GONE);
                } else {
                    frequencyText.setText(StringUtils.format(
                            context, 2131755479, GroupActivityHelper.formatPercent(frequency)));
                    frequencyText.setVisibility(View.VISIBLE);
                }
            } else {
                // Without duties, statuses 3 and 4 hide the whole group; any other status shows
                // the group holding only the status note.
                if ((status == 3) || (status == 4)) {
                    meetingPartsGroup.setVisibility(View.GONE);
                    statusNoteText.setVisibility(View.GONE);
                } else {
                    meetingPartsGroup.setVisibility(View.VISIBLE);
                    statusNoteText.setVisibility(View.VISIBLE);
                }

                frequencyText.setVisibility(View.GONE);
            }
        } else {
            // Without the midweek privilege every midweek line, the group, the note and frequency
            // are hidden whatever the record holds.
            bibleReadingText2.setVisibility(View.GONE);
            initialCallText.setVisibility(View.GONE);
            returnVisitsText.setVisibility(View.GONE);
            bibleStudyText.setVisibility(View.GONE);
            explainingText.setVisibility(View.GONE);
            talkText.setVisibility(View.GONE);
            assistantText2.setVisibility(View.GONE);

            meetingPartsGroup.setVisibility(View.GONE);
            statusNoteText.setVisibility(View.GONE);
            frequencyText.setVisibility(View.GONE);
        }

        // hasPubDuty records whether any of the four field-service lines is shown;
        // transportCaption shows only when none is.
        if (privileges.fieldService) {
            boolean hasPubDuty = false;

            // The group description goes through the labeled-text helper and does not count toward
            // hasPubDuty.
            CommonUtils.setLabeledText(groupDescText2, itemData.getString("GroupDesc"),
                    context, 2131755065);
            if (showAssignment(fieldServiceMeetingText, 2131755463,
                    "FieldServiceMeeting", "FieldServiceMeetingFrequency")) {
                hasPubDuty = true;
            }
            if (showAssignment(publicWitnessingText, 2131755496,
                    "PublicWitnessing", "PublicWitnessingFrequency")) {
                hasPubDuty = true;
            }
            if (showIfSet(publicMetropolitanText, "PublicMetropolitan")) {
                hasPubDuty = true;
            }
            if (showIfSet(transportText, "Transport")) {
                hasPubDuty = true;
            }

            // The public section always shows with this privilege, even when all four lines are
            // hidden.
            publicSection.setVisibility(View.VISIBLE);
            transportCaption.setVisibility((hasPubDuty) ? View.GONE : View.VISIBLE);
        } else {
            groupDescText2.setVisibility(View.GONE);
            publicWitnessingText.setVisibility(View.GONE);
            publicMetropolitanText.setVisibility(View.GONE);
            transportText.setVisibility(View.GONE);
            fieldServiceMeetingText.setVisibility(View.GONE);

            publicSection.setVisibility(View.GONE);
            transportCaption.setVisibility(View.GONE);
        }

        // otherwise not populated
        prayersText.setVisibility(View.GONE);
        // Hidden first so lines for roles without the privilege stay hidden; showAssignment below
        // sets each evaluated line again from its own field.
        chairmanLammText.setVisibility(View.GONE);
        treasuresText.setVisibility(View.GONE);
        gemsText.setVisibility(View.GONE);
        sexText.setVisibility(View.GONE);
        counselorText.setVisibility(View.GONE);
        disabledIcon.setVisibility(View.GONE);
        readerBsText.setVisibility(View.GONE);
        bibleReadingText.setVisibility(View.GONE);
        assistantText.setVisibility(View.GONE);

        statusNoteGroupText.setVisibility(View.GONE);

        // The group and its empty-state label start hidden; the three-way choice after the checks
        // decides both.
        assignmentsGroup.setVisibility(View.GONE);
        assignmentsLabel.setVisibility(View.GONE);
        boolean hasAsignments = false;

        // Prayers counts for any of three privileges; without them && skips showAssignment
        // entirely and the line stays hidden.
        if ((privileges.midweekMeeting || privileges.weekendMeeting || privileges.weekendRoles) &&
                showAssignment(prayersText, 2131755434, "Prayers", "PrayersFrequency")) {
            hasAsignments = true;
        }

        // Each showAssignment shows its line when the flag field is 1, adds the frequency percent
        // unless it is 100, and any hit sets hasAsignments.
        if (privileges.midweekMeeting) {
            if (showAssignment(chairmanLammText, 2131755618,
                    "ChairmanLAMM", "ChairmanLAMMFrequency"))
                hasAsignments = true;
            if (showAssignment(treasuresText, 2131755435, "Treasures", "TreasuresFrequency"))
                hasAsignments = true;
            if (showAssignment(gemsText, 2131755429, "Gems", "GemsFrequency"))
                hasAsignments = true;
            if (showAssignment(sexText, 2131755466, "discussion", "DiscussionFrequency"))
                hasAsignments = true;
            if (showAssignment(counselorText, 2131755425, "Counselor", "CounselorFrequency"))
                hasAsignments = true;
            if (showAssignment(disabledIcon, 2131755481, "Living", "LivingFrequency"))
                hasAsignments = true;
            if (showAssignment(statusNoteGroupText, 2131755428, "CongregationBS", "CongregationBSFrequency"))
                hasAsignments = true;
            if (showAssignment(readerBsText, 2131755508, "ReaderBS", "ReaderBSFrequency"))
                hasAsignments = true;
        }

        // These two lines need either weekend privilege.
        if (privileges.weekendMeeting || privileges.weekendRoles) {
            if (showAssignment(bibleReadingText, 2131755619, "Chairman", "ChairmanFrequency"))
                hasAsignments = true;
            if (showAssignment(assistantText, 2131755509, "ReaderW", "ReaderWFrequency"))
                hasAsignments = true;
        }

        // Any shown assignment shows the group without the label; none with status 3 or 4 shows
        // the group with only the label; otherwise both stay hidden.
        if (hasAsignments) {
            // show assignments part with existing data
            assignmentsGroup.setVisibility(View.VISIBLE);
            assignmentsLabel.setVisibility(View.GONE);
        } else if ((status == 3) || (status == 4)) {
            // no data, show the label
            assignmentsGroup.setVisibility(View.VISIBLE);
            assignmentsLabel.setVisibility(View.VISIBLE);
        } else {
            assignmentsGroup.setVisibility(View.GONE);
            assignmentsLabel.setVisibility(View.GONE);
        }

        // Dates are read from itemData under the "Birth" and "Bapt" prefixes; whether these views
        // end up empty later decides the caption.
        CommonUtils.setDateText(birthText, new MeetingDates.CalendarDate(itemData, "Birth"), context, 2131755456);
        CommonUtils.setDateText(baptismText, new MeetingDates.CalendarDate(itemData, "Bapt"), context, 2131755451);

        boolean hasPersonalData = false;

        // Status indexes a string array resource; negative or too large values hide the line
        // instead of throwing, e.g. with five entries status 5 hides it.
        String[] personStates = context.getResources().getStringArray(2130903181);
        if ((status >= 0) && (status < personStates.length)) {
            statusText.setText(personStates[status]);
            statusText.setVisibility(View.VISIBLE);
            hasPersonalData = true;
        } else {
            statusText.setText("");
            statusText.setVisibility(View.GONE);
        }

        if (showIfSet(pioneerText, "Pioneer")) {
            hasPersonalData = true;
        }

        // The caption shows when status or pioneer was shown, or when either date view ended up
        // with text.
        birthBaptismCaption.setVisibility(((hasPersonalData) || (!StringUtils.isEmpty(baptismText)) ||
                (!StringUtils.isEmpty(birthText))) ? View.VISIBLE : View.GONE);

        boolean hasContact = false;

        // setPhone and setEmail report whether they displayed a value; the caption held in
        // groupDescText shows only if at least one did.
        if (phoneContact.setPhone(itemData.getString("PhoneMobile"), 2131755755)) {
            hasContact = true;
        }
        if (emailContact.setEmail(itemData.getString("Email"), 2131755646)) {
            hasContact = true;
        }

        groupDescText.setVisibility((hasContact) ? View.VISIBLE : View.GONE);

        // The notes caption follows whether setOptionalText reports the notes as shown.
        notesCaption.setVisibility(((CommonUtils.setOptionalText(notesText, itemData.getString("Notes"))) ? View.VISIBLE : View.GONE));

        // Loads the contact badge from the record's contact id and thumbnail uri.
        ButtonContact.loadBadge(context, contactBadge, itemData.getString("IdContact"), itemData.getString("thumbnailUri"));
    }

    /** Shows the record again, read from the database: the one of data's "_id" when it has one. */
    public void setData(Bundle data) {
        // Keeps the current recordId when data has no "_id"; without a view yet, onCreateView will
        // call populateViews later.
        recordId = data.getLong("_id", recordId);
        if (getView() != null) {
            populateViews();
        }
    }

    /** Opens the person editor with this record; its result comes back under requestCode. */
    public void editStudent(int requestCode) {
        GroupActivityHelper.editPerson(getActivity(), itemData, requestCode);
    }

    /**
     * Same as editStudent.
     */
    public void openEditor(int requestCode) {
        editStudent(requestCode);
    }

    /**
     * Passes the stored status, 0 when absent, and the chosen position to GroupActivityHelper
     * along with the host activity.
     */
    public void setStatus(int pos) {
        GroupActivityHelper.handleStatusItem(getActivity(),
                itemData.getInt("Status", 0), pos);
    }

    /**
     * Destroys loader 0 only when the manager reports running loaders; called after each delivered
     * result and from onDestroy.
     */
    public void destroyLoader() {
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        if (loaderManager.hasRunningLoaders()) {
            loaderManager.destroyLoader(0);
        }
    }

    /**
     * Hands the whole itemData and the chosen position to GroupActivityHelper along with the host
     * activity.
     */
    public void saveFrequency(int pos) {
        GroupActivityHelper.handleDataItem(getActivity(), itemData, pos);
    }

    public void export(final ExportHelper.ExportCallback exportCallback, int itemId, final String folder) {
        final boolean freq; // assignments only
        final boolean extraAssignments; // all data
        final boolean anyData; // contact data only
        final ShareBuilder gen = new ShareBuilder(context);

        // Each pair of ids selects one mode; any other id leaves all three flags false, so only
        // the title and names are exported.
        switch (itemId) {
            case 2131296600:
            case 2131296609:
                anyData = false;
                extraAssignments = false;
                freq = true;

                break;
            case 2131296601:
            case 2131296610:
                anyData = false;
                freq = false;
                extraAssignments = true;

                break;
            case 2131296602:
            case 2131296611:
                anyData = true;
                freq = false;
                extraAssignments = false;

                break;
            default:
                anyData = false;
                freq = false;
                extraAssignments = false;

                break;
        }

        // The title and both names go out in every mode.
        gen.addTitle(2131755278);
        gen.addName(itemData.getString("FirstName"));
        gen.addName(itemData.getString("LastName"));

        // Copies the text of the views as currently displayed, so extra assignments appear only
        // after the loader has delivered them.
        if (freq || extraAssignments) {
            gen.addViews(2131755438, statusNoteText, bibleReadingText2, assistantText2, initialCallText, returnVisitsText, bibleStudyText, explainingText, talkText, frequencyText);
            gen.addViews(2131755474, groupDescText2, transportCaption, fieldServiceMeetingText, publicWitnessingText, publicMetropolitanText);
            gen.addViews(2131755436, assignmentsLabel, prayersText, chairmanLammText, treasuresText, gemsText, sexText, counselorText, disabledIcon, statusNoteGroupText, readerBsText, bibleReadingText, assistantText);
            gen.addView(2131755585, extraAssignmentsText);
        }

        // Personal data goes out only in the all-data mode.
        if (extraAssignments) {
            gen.addViews(2131755692, statusText, pioneerText, baptismText, birthText);
        }

        // Contact values go out in the contact-only and all-data modes, read from the contact
        // views.
        if (anyData || extraAssignments) {
            gen.addValues(2131755173, phoneContact.getText().toString(),
                    emailContact.getText().toString());
        }

        if (extraAssignments) {
            gen.addNotes(itemData.getString("Notes"));
        }

        // Hands the built text to the callback and target folder.
        gen.send(exportCallback, folder);
    }

    /**
     * Shows w only when field1 is 1; field2 holds the percent, where 100 shows the bare text
     * resource and another value fills its format, e.g. 40 gives format(text, formatPercent(40));
     * missing keys read as 0.
     */
    protected boolean showAssignment(TextView w, int text, String field1, String field2) {
        final boolean result = itemData.getInt(field1) == 1;

        if (result) {
            w.setVisibility(View.VISIBLE);

            final int freq = itemData.getInt(field2);
            if (freq == 100) {
                w.setText(text);
            } else {
                w.setText(StringUtils.format(context, text, GroupActivityHelper.formatPercent(freq)));
            }
        } else {
            w.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Shows w only when the field is exactly 1, with a missing key read as 0, and returns that
     * test so callers can track whether anything in a section is shown.
     */
    protected boolean showIfSet(TextView w, String field) {
        final boolean isSet = itemData.getInt(field) == 1;
        w.setVisibility((isSet) ? View.VISIBLE : View.GONE);

        return isSet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every field before privileges and populateViews, since
        // populateViews touches all of them.
        final View view = inflater.inflate(2131493035, container, false);

        firstNameText = view.findViewById(R.id.firstNameText);
        lastNameText = view.findViewById(R.id.lastNameText);
        sexText2 = view.findViewById(R.id.sexText2);
        contactBadge = view.findViewById(R.id.contactBadge);
        disabledIcon2 = view.findViewById(R.id.disabledIcon2);
        meetingPartsGroup = view.findViewById(R.id.meetingPartsGroup);
        statusNoteText = view.findViewById(R.id.statusNoteText);
        bibleReadingText2 = view.findViewById(R.id.bibleReadingText2);
        assistantText2 = view.findViewById(R.id.assistantText2);
        initialCallText = view.findViewById(R.id.initialCallText);
        returnVisitsText = view.findViewById(R.id.returnVisitsText);
        bibleStudyText = view.findViewById(R.id.bibleStudyText);
        explainingText = view.findViewById(R.id.explainingText);
        talkText = view.findViewById(R.id.talkText);
        frequencyText = view.findViewById(R.id.frequencyText);
        publicSection = view.findViewById(R.id.publicSection);
        groupDescText2 = view.findViewById(R.id.groupDescText2);
        transportCaption = view.findViewById(R.id.transportCaption);
        fieldServiceMeetingText = view.findViewById(R.id.fieldServiceMeetingText);
        publicWitnessingText = view.findViewById(R.id.publicWitnessingText);
        publicMetropolitanText = view.findViewById(R.id.publicMetropolitanText);
        transportText = view.findViewById(R.id.transportText);
        assignmentsGroup = view.findViewById(2131296285);
        assignmentsLabel = view.findViewById(R.id.assignmentsLabel);
        prayersText = view.findViewById(R.id.prayersText);
        chairmanLammText = view.findViewById(R.id.chairmanLammText);
        treasuresText = view.findViewById(R.id.treasuresText);
        gemsText = view.findViewById(R.id.gemsText);
        sexText = view.findViewById(R.id.sexText);
        counselorText = view.findViewById(R.id.counselorText);
        disabledIcon = view.findViewById(R.id.disabledIcon);
        statusNoteGroupText = view.findViewById(R.id.statusNoteGroupText);
        readerBsText = view.findViewById(R.id.readerBsText);
        bibleReadingText = view.findViewById(R.id.bibleReadingText);
        assistantText = view.findViewById(R.id.assistantText);

        extraAssignmentsGroup = view.findViewById(R.id.extraAssignmentsGroup);
        extraAssignmentsText = view.findViewById(R.id.extraAssignmentsText);

        birthBaptismCaption = view.findViewById(R.id.birthBaptismCaption);
        statusText = view.findViewById(R.id.statusText);
        baptismText = view.findViewById(R.id.baptismText);
        birthText = view.findViewById(R.id.birthText);
        pioneerText = view.findViewById(R.id.pioneerText);

        // The contact caption is stored in groupDescText and toggled by the phone and email
        // results.
        groupDescText = view.findViewById(R.id.groupDescCaption);
        phoneContact = view.findViewById(R.id.phoneContact);
        emailContact = view.findViewById(R.id.emailContact);

        extraAssignmentsCaption = view.findViewById(R.id.extraAssignmentsCaption);
        extraAssignmentsLabelText = view.findViewById(R.id.extraAssignmentsLabelText);

        notesCaption = view.findViewById(R.id.notesCaption);
        notesText = view.findViewById(R.id.notesText);

        // Must be set before populateViews, which reads it and passes it to any loader it starts.
        privileges = new GroupActivityHelper.PrivilegeFlags(context);

        populateViews();

        return view;
    }

    @Override
    public void onDestroy() {
        // Destroys loader 0, when the manager reports it running, before the base teardown.
        destroyLoader();
        super.onDestroy();
    }
}
