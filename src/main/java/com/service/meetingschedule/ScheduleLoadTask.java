/*
 * Builds a table of people from the schedule database and exports it when run. run opens a
 * ScheduleDatabase and picks one query from the fragment's current state. The chosen menu entry
 * and the user's privilege flags then decide the label, the template type and the ordered columns
 * of a ColumnLayout. The cursor, the layout and, for publisher and public-speaker menus, a
 * ScheduleCellFormatter go to ExportFileHelper.exportTable. Errors and exceptions are reported
 * through ErrorLogger, and the database is closed on every path.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import export.ExportFileHelper;
import utils.ErrorLogger;
import report.ColumnLayout;

class ScheduleLoadTask implements Runnable {
    /**
     * Fragment whose state is read through MeetingListFragment's static accessors and whose
     * context supplies the formatter's caption strings.
     */
    final MeetingListFragment queryFactory;
    final Activity activity;
    final ExportFileHelper.ExportCallback callback;
    /**
     * When it is non-null and no family id is set, queryByFilter is used instead of the list-mode
     * queries.
     */
    final String filter;
    /**
     * Menu entry that started the export; it decides the columns and template here and isPublisher
     * in the formatter.
     */
    final int menuItemId;
    final String title;
    final String prefix;
    final String suffix;

    ScheduleLoadTask(MeetingListFragment queryFactory, Activity activity, String filter, int menuItemId, String title, ExportFileHelper.ExportCallback callback, String prefix, String suffix) {
        this.queryFactory = queryFactory;
        this.activity = activity;
        this.filter = filter;
        this.menuItemId = menuItemId;
        this.title = title;
        this.callback = callback;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public void run() {
        Cursor c = null;
        ScheduleDatabase db = new ScheduleDatabase(this.activity, true);
        try {
            db.openDatabase();
            // Stays 500 unless the menu switch picks 501, 502 or 503; the family list entries and
            // unknown menu ids keep 500.
            int templateType = 500;
            // Query precedence: a non-zero family id wins, then a non-null filter, then the
            // Brothers and Publishers list modes; any other mode uses queryStudents.
            if (MeetingListFragment.getFamilyId(this.queryFactory) != 0L)
                c = db.queryFamilies(MeetingListFragment.getSearchQuery(this.queryFactory), "", MeetingListFragment.getEntityId(this.queryFactory), MeetingListFragment.getIdMenu(this.queryFactory), MeetingListFragment.isGroupByEnabled(this.queryFactory), MeetingListFragment.getFamilyId(this.queryFactory), true, false, true);
            else if (this.filter != null)
                c = db.queryByFilter(MeetingListFragment.getSearchQuery(this.queryFactory), filter, MeetingListFragment.getListMode(this.queryFactory), true, false);
            else if (MeetingListFragment.getListMode(this.queryFactory) == MeetingListFragment.ListMode.Brothers)
                c = db.queryBrothers(MeetingListFragment.getSearchQuery(this.queryFactory), "", MeetingListFragment.getEntityId(this.queryFactory), MeetingListFragment.getIdMenu(this.queryFactory), MeetingListFragment.isGroupByEnabled(this.queryFactory), MeetingListFragment.getAssignmentArgs(this.queryFactory), true, false);
            else if (MeetingListFragment.getListMode(this.queryFactory) == MeetingListFragment.ListMode.Publishers)
                c = db.queryPublishers(MeetingListFragment.getSearchQuery(this.queryFactory), "", MeetingListFragment.getEntityId(this.queryFactory), MeetingListFragment.getIdMenu(this.queryFactory), MeetingListFragment.isGroupByEnabled(this.queryFactory), MeetingListFragment.getAssignmentArgs(this.queryFactory), true, false);
            else
                c = db.queryStudents(MeetingListFragment.getSearchQuery(this.queryFactory), "", MeetingListFragment.getEntityId(this.queryFactory), MeetingListFragment.getIdMenu(this.queryFactory), MeetingListFragment.isGroupByEnabled(this.queryFactory), MeetingListFragment.getAssignmentArgs(this.queryFactory), true);

            boolean showAssignments = false;
            boolean appendDetails = false;
            boolean useFullName = true;
            boolean useContactInformation = false;
            String filterLabel = null;
            ScheduleCellFormatter formatter = null;
            // The chosen menu entry decides the title, template and column set
            switch (menuItemId) {
                case R.id.export_publishers:
                case R.id.share_publishers:
                    showAssignments = true;
                    filterLabel = this.activity.getString(2131755442);
                    templateType = 502;
                    break;
                case R.id.export_public_speakers:
                case R.id.share_public_speakers:
                    appendDetails = true;
                    filterLabel = this.activity.getString(2131755735);
                    templateType = 503;
                    break;
                case R.id.export_brothers:
                case R.id.share_brothers:
                    useContactInformation = true;
                    filterLabel = this.activity.getString(2131755736);
                    templateType = 501;
                    break;
                // Family lists split the name into first-name and last-name columns and add no
                // other columns. An unknown menu id gets only FullName and a null label.
                case R.id.export_family_list:
                case R.id.share_family_list:
                    useFullName = false;
                    filterLabel = this.activity.getString(2131755738);
                    break;
            }
            // True only for the publisher and public-speaker menus. A formatter is created only in
            // that case; otherwise null is passed to exportTable.
            boolean brothers = showAssignments || appendDetails;
            if (brothers) formatter = new ScheduleCellFormatter(this);
            ColumnLayout layout = new ColumnLayout(this.activity, c);
            layout.title = this.title;
            if (useFullName) layout.addColumn("FullName", 2131755278, 3.0f);
            else {
                layout.addColumn("FirstName", 2131755273, 2.5f);
                layout.addColumn("LastName", 2131755274, 2.5f);
            }
            if (brothers) {
                GroupActivityHelper.PrivilegeFlags privilegeFlags = new GroupActivityHelper.PrivilegeFlags(this.activity);

                // Privilege example: a user with only isOverseerMeetingSchedule gets Prayers,
                // Chairman and ReaderW. A user with only isAssistant gets Prayers plus the eight
                // columns from ChairmanLAMM to ReaderBS, and one with only
                // isAssistantMeetingSchedule gets just Chairman.
                if (MeetingListFragment.getListMode(this.queryFactory) == MeetingListFragment.ListMode.Brothers) {
                    if (privilegeFlags.isOverseerMeetingSchedule || privilegeFlags.isAssistant)
                        layout.addColumn("Prayers", 2131755434, 1.6f);
                    if (privilegeFlags.isAssistant) {
                        layout.addColumn("ChairmanLAMM", 2131755618, 1.6f);
                        layout.addColumn("Treasures", 2131755435, 1.6f);
                        layout.addColumn("Gems", 2131755429, 1.6f);
                        layout.addColumn("discussion", 2131755466, 1.6f);
                        layout.addColumn("Counselor", 2131755424, 1.6f);
                        layout.addColumn("Living", 2131755481, 1.6f);
                        layout.addColumn("CongregationBS", 2131755428, 1.6f);
                        layout.addColumn("ReaderBS", 2131755508, 1.6f);
                    }
                    if (privilegeFlags.isOverseerMeetingSchedule || privilegeFlags.isAssistantMeetingSchedule)
                        layout.addColumn("Chairman", 2131755619, 1.6f);
                    if (privilegeFlags.isOverseerMeetingSchedule)
                        layout.addColumn("ReaderW", 2131755509, 1.6f);
                } else if (MeetingListFragment.getListMode(this.queryFactory) == MeetingListFragment.ListMode.Publishers) {
                    // ScheduleCellFormatter relies on this order: it merges a caption over the two
                    // columns starting at FieldServiceMeeting and the three starting at
                    // PublicWitnessing.
                    layout.addColumn("FieldServiceMeeting", 2131755463, 1.6f);
                    layout.addColumn("FieldServiceMeetingFrequency", 2131755479, 1.5f);
                    layout.addColumn("PublicWitnessing", 2131755415, 1.6f);
                    layout.addColumn("PublicWitnessingFrequency", 2131755479, 1.5f);
                    layout.addColumn("PublicMetropolitan", 2131755498, 1.6f);
                    layout.addColumn("GroupDesc", 2131755884, 2.7f);
                } else {
                    // Any other list mode gets the student assignment flags plus Frequency.
                    layout.addColumn("BibleReading", 2131755536, 1.6f);
                    layout.addColumn("Assistant", 2131755446, 1.6f);
                    layout.addColumn("InitialCall", 2131755546, 1.6f);
                    layout.addColumn("ReturnVisits", 2131755553, 1.6f);
                    layout.addColumn("Explaining", 2131755542, 1.6f);
                    layout.addColumn("BibleStudy", 2131755538, 1.6f);
                    layout.addColumn("Talk", 2131755559, 1.6f);
                    layout.addColumn("Frequency", 2131755479, 1.5f);
                }
            }
            // Public-speaker detail columns follow the mode columns and precede the contact
            // columns, and Notes is added last, so it ends the row.
            if (appendDetails) {
                layout.addColumn("Status", 2131755510, 2.2f);
                layout.addColumn("Pioneer", 2131755490, 1.2f);
                layout.addColumn("SexMF", 2131755231, 1.3f);
                layout.addColumn(ScheduleDatabase.FAMILY_HEAD_COLUMN, 2131755457, 1.7f);
                layout.addColumn(ScheduleDatabase.FAMILY_LINKS_COLUMN, 2131755452, 1.7f);
            }
            // Both the brothers menu and the public-speaker menu get phone and email columns.
            if (useContactInformation || appendDetails) {
                layout.addColumn("PhoneMobile", 2131755755, 2.2f);
                layout.addColumn("Email", 2131755645, 3.8f);
            }
            if (appendDetails) layout.addColumn("Notes", 2131755291, 5.0f);
            // The template is looked up from the list mode, the entity id, the menu id and the
            // templateType chosen above.
            ExportFileHelper.exportTable(this.callback, c, layout, filterLabel, formatter, this.activity, this.prefix, this.suffix, GroupActivityHelper.getExportTemplate(MeetingListFragment.getListMode(this.queryFactory), MeetingListFragment.getEntityId(this.queryFactory), MeetingListFragment.getIdMenu(this.queryFactory), templateType),
                    2131230961, null, GroupActivityHelper.getExportSettings(this.activity));
        } catch (Error err) {
            ErrorLogger.handleError(err, this.activity);
        } catch (java.lang.Exception ex) {
            ErrorLogger.handleException(ex, this.activity);
        } finally {
            // Runs after success or failure. Because openDatabase is inside the try, closing is
            // attempted even when opening fails.
            db.closeDatabase();
        }
    }
}
