/*
 * Shows one student on a tabbed pager and lets the user edit, delete, favorite, share and export
 * the student and their schedule and assignment rows. Page 0 is the person detail, page 1 the
 * schedule list and page 2 the assignment list. StudentDetailPager holds all state: the student
 * id, name and favorite flag, the sort choices saved in the "student" SharedPreferences, the
 * section selections, the bound menu items and the bundle of the last selected row. The activity
 * forwards creation, menus, activity results, permission results and state saving to the pager.
 * Editors started from the pager come back through request codes 500, 510 and 530, and every
 * change ends in registerChange, which sets the caller's result.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.MyToolbar;

import base.BaseListActivity;

import java.util.ArrayList;
import java.util.List;

import export.ExportTask;
import lists.BaseListFragment.CursorListFragment;
import lists.BaseListFragment.ListHost;
import data.DbQuery;
import schedule.SectionList;
import ui.FragmentTabsAdapter.TabsPager;
import utils.ErrorLogger;
import utils.StringUtils;

/**
 * Permite ver y editar información del
 * alumno.
 */
public class StudentDetailActivity extends SecureActivity implements CursorListFragment.Callbacks {
    /**
     * The pager that carries all of this screen's behaviour; it is created in onCreate, and every
     * forwarded callback below dereferences it.
     */
    private StudentDetailPager detail;
    
    /**
     * Pager and controller for the three student pages, usable from this activity or as a detail
     * pane inside a BaseListActivity (see close and setHeader); most methods read the shared
     * fields below rather than taking arguments.
     */
    public static class StudentDetailPager extends TabsPager {
        /**
         * The student's display name; used as action bar title, toolbar and header subtitle,
         * dialog titles and export name.
         */
        private String fullName;
        /**
         * Sort direction for the schedule and assignment lists; true means ascending, and a down
         * arrow icon marks the descending item in each sort submenu.
         */
        private Boolean sortAsc, sortAscAssignment;
        /**
         * Ids of the chosen sort menu items; they double as switch keys in buildAssignmentQuery
         * and buildScheduleQuery, so they must match the ids bindMenu gives the submenu items.
         */
        private int sortMenuId, sortMenuIdAssignment;
        /**
         * Boxed, so toggleAssistant and the page fragment rely on auto-unboxing; it starts true
         * and is then overwritten from preferences.
         */
        private Boolean assistantEnabled;
        /**
         * actionBarRefresh is raised when a returned intent asks for it and is passed on in our
         * own result; favorite mirrors the database flag, stored as an int via CommonUtils.toInt.
         */
        private boolean actionBarRefresh, favorite;
        /**
         * Set to true by both toolbar click listeners before they call handleOptionsItem, so code
         * reading it can tell a toolbar click from an options menu click.
         */
        public boolean fromToolbar;
        /**
         * Section ids chosen in the section list for each page; kept here so a fragment created
         * later by createFragment starts on the right section.
         */
        public long assignmentSectionId, scheduleSectionId;
        /**
         * ORDER BY text built in loadSettings from the sort fields and passed to the list
         * fragments when they are created.
         */
        public String assignmentsQuery, scheduleQuery;
        /**
         * Primary key of the shown student, read from the _ID entry in restoreState; every
         * database call and new record uses it.
         */
        private long studentId;
        /**
         * List row id of the last assignment context menu, -1 until one opens; the default branch
         * of handleSelectedAction loads the assignment with this id.
         */
        private long lastRowId;
        /**
         * Last options item that was not handled directly, -1 at first; kept so
         * handleSelectedAction can run it again after a permission result, and saved with the
         * instance state.
         */
        private int lastMenuId;
        /**
         * Starts at 0, which is Activity.RESULT_CANCELED, and becomes RESULT_OK on the first
         * registerChange; only then does the result intent carry the student data.
         */
        private int resultCode;
        /**
         * Told the student id on each registerChange; set by setToolbar or setHeader and may be
         * null when neither has run.
         */
        private ListHost.OnItemChangedListener callback;
        /**
         * All menu item fields are null until bindMenu runs, so the methods that touch them either
         * check first or are reached only through menu clicks.
         */
        private MenuItem favoriteItem, assistantItem;
        private MenuItem assignmentSortMenu, sortByDateItem, sortByAssignmentItem,
                sortByAssistantItem, sortByStudyPointItem, sortByHallItem, sortByWeekTypeItem;
        private MenuItem scheduleSortMenu, scheduleSortItem;
        private MenuItem editItem, deleteItem, studentShareItem, studentExportItem, shareItem, exportItem;
        /**
         * Raw lists of CommonUtils.SectionItem built by buildSections and handed to the section
         * list when page 1 or 2 is shown.
         */
        private List assignmentItems, scheduleItems;
        /**
         * Header entries are kept so restoreState can put a changed name into their subtitle.
         */
        private CommonUtils.SectionItem assignmentHeader;
        private CommonUtils.SectionItem scheduleHeader;
        /**
         * Each fragment stays null until its page is created or handed back through setFragment,
         * which is why the methods that reach them check for null.
         */
        private PersonDetailFragment detailFragment = null;
        private ScheduleListFragment scheduleFragment = null;
        private AssignmentListFragment assignmentFragment = null;
        private ActionBar actionBar = null;
        private MyToolbar toolbar = null;
        /**
         * Created in buildSections; applyAssignmentSort, applyScheduleSort and the page change
         * listener dereference it, so buildSections must run before any of them.
         */
        private SectionList sectionAdapter;
        /**
         * Record of the row last picked by a tap or a context menu; the editors, confirmDelete and
         * the send options read it.
         */
        private Bundle selectedBundle;
        /**
         * Found in the activity layout by loadSettings; its icon is switched by
         * setActionButtonState and its click is routed by the current page.
         */
        private FloatingActionButton fab;
        /**
         * Last context menu built through onCreateContextMenu; onContextItemSelected accepts only
         * items found in it.
         */
        private ContextMenu contextMenu;
        
        {
            // The instance initializer runs after the TabsPager constructor returns and before
            // setExtras and loadSettings, so these values are the defaults that loadSettings falls
            // back to when a preference is missing.
            fromToolbar = false;
            this.assistantEnabled = true;
            this.sortAscAssignment = false;
            // Item 11 is the date entry bindMenu adds to the assignment sort submenu, and 17 is
            // the schedule's only sort entry; both start descending.
            this.sortMenuIdAssignment = 11;
            this.sortAsc = false;
            this.sortMenuId = 17;
            this.favorite = false;
            this.resultCode = 0;
            // The -1 values mark that no menu action or context row has been chosen yet.
            this.lastMenuId = -1;
            this.lastRowId = -1;
            this.assignmentItems = null;
            this.assignmentHeader = null;
            this.scheduleItems = null;
            this.scheduleHeader = null;
        }
        
        // Manejador del botón flotante según la página mostrada
        private View.OnClickListener onFabClickListener =
                new View.OnClickListener() {
                    // One button serves every page: on the detail page it opens the student editor
                    // (setActionButtonState gives it the edit icon there), on the lists it adds a
                    // schedule or an assignment; any other index does nothing.
                    @Override
                    public void onClick(View view) {
                        int idx = StudentDetailPager.this.getCurrentPage();
                        switch (idx) {
                            case 0: openStudentEditor();
                                break;
                            case 1: addSchedule();
                                break;
                            case 2: addAssignment();
                                break;
                        }
                    }
        };
        
        // Cambiar el favorito en la base de datos.
        private boolean saveFavorite() {
            // Opens a writable handle, stores favorite as an int and closes in finally even when
            // the write throws; such exceptions reach toggleFavorite, while a false result from
            // the database is returned as is.
            ScheduleDatabase psd = new ScheduleDatabase(activity, false);
            try {
                psd.open();
                return psd.setStudentFavorite(studentId,
                              CommonUtils.toInt(favorite));
            } finally {
                psd.close();
            }
        }
        
        // Cambiar la forma en que se ordena los datos
        // de asignaciones
        private void applyAssignmentSort(MenuItem item) {
            // Si está asignado el icono, entonces está en orden DESC,
            // pero si no tiene el icono y está asignado, entonces 
            // está en ASC, de lo contrario está en DESC
            sortAscAssignment = item.getIcon() != null || !item.isChecked();
            // Worked through: tapping an unchecked item (no icon, unchecked) gives ascending;
            // tapping it again while checked without an arrow gives descending; tapping it again
            // with the arrow shown gives ascending. So the chosen column toggles, and a newly
            // chosen one starts ascending.
            sortMenuIdAssignment = item.getItemId();
            // Re-orders the assignment page at once with the section currently selected in the
            // section list; nothing happens on the page if its fragment is not created yet.
            updateAssignmentQuery(buildAssignmentQuery(), sectionAdapter.getSelectedId());
            // Guardamos los argumentos en las preferencias
            SharedPreferences prefs =
                    activity.getSharedPreferences("student",
                                                  Context.MODE_PRIVATE);
            // apply() writes in the background; loadSettings reads these same keys on the next
            // start.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("IdMenuSortAssignment", sortMenuIdAssignment);
            editor.putBoolean("sortASCAssignment", sortAscAssignment);
            editor.apply();
            // Ahora chequeamos el item seleccionado
            checkAssignmentSortItem(item);
        }
        
        // Actualizar el icono del favorito
        private void updateFavoriteIcon() {
            // Also called from restoreState, which runs in onCreate before the options menu
            // exists, so the item may still be null.
            if (favoriteItem != null) {
                favoriteItem.setIcon(favorite ?
                                             R.drawable.ic_favorite_white : 
                                             R.drawable.ic_favorite_outline_white);
            }
        }
        
        // Actualizar el menú según la página seleccionada
        private void updateMenuVisibility(int idx) {
            // All items are assigned together in bindMenu, so a non-null editItem means the whole
            // set is bound and the calls below are safe.
            if (editItem != null) {
                boolean detailPage = false;
                boolean listPage = true;
                boolean assignmentPage;
                // setActionButtonState also changes assignmentSortMenu; the explicit setVisible
                // calls after it in each case decide its final state.
                switch (idx) {
                    case 0: 
                        setActionButtonState(false);
                        scheduleSortMenu.setVisible(false);
                        assignmentSortMenu.setVisible(false);
                        assignmentPage = false;
                        detailPage = true;
                        listPage = false;
                        break;
                    case 1: 
                        setActionButtonState(true);
                        scheduleSortMenu.setVisible(true);
                        assignmentSortMenu.setVisible(false);
                        assignmentPage = false;
                        break;
                    case 2: 
                        setActionButtonState(true);
                        scheduleSortMenu.setVisible(false);
                        assignmentSortMenu.setVisible(true);
                        assignmentPage = true;
                        break;
                    default:
                        assignmentPage = false;
                        listPage = false;
                }
                // Example: on page 1 detailPage is false and listPage true, so the student share
                // and export entries hide, the list share and export entries show, and the
                // assistant toggle hides because assignmentPage is false.
                studentExportItem.setVisible(detailPage);
                studentShareItem.setVisible(detailPage);
                shareItem.setVisible(listPage);
                exportItem.setVisible(listPage);
                assistantItem.setVisible(assignmentPage);
            }
        }
        
        // Cambiar la forma en que se ordena los datos
        // del horario
        private void applyScheduleSort(MenuItem item) {
            // Same toggle rule as applyAssignmentSort: a new item starts ascending and each
            // further tap on the checked item flips the direction.
            sortAsc = item.getIcon() != null || !item.isChecked();
            sortMenuId = item.getItemId();
            // Applies the new order with the selected section, without waiting for a page reload.
            updateScheduleQuery(buildScheduleQuery(),
                                                      sectionAdapter.getSelectedId());
            // Guardamos los argumentos en las preferencias
            SharedPreferences prefs =
                    activity.getSharedPreferences("student",
                                                  Context.MODE_PRIVATE);
            // Saved under keys separate from the assignment sort, so each list keeps its own
            // order.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("IdMenuSort", sortMenuId);
            editor.putBoolean("sortASC", sortAsc);
            editor.apply();
            // Ahora chequeamos el item seleccionado
            checkScheduleSortItem(item);
        }
        
        // Construye el título para un elemento de horario basado en un registro
        // de la base de datos seleccionado.
        private static String buildTitle(Context context, Bundle data) {
            // The bundle carries the start and end dates under the "Ini" and "End" prefixes; the
            // title is two resource strings, a space, the start date through R.string.the and,
            // when present, the end date through R.string.to.
            MeetingDates.CalendarDate iniCal = new MeetingDates.CalendarDate(data, "Ini");
            MeetingDates.CalendarDate endCal = new MeetingDates.CalendarDate(data, "End");
            StringBuilder build = new StringBuilder();
            build.append(context.getString(2131755502));
            build.append(context.getString(R.string.meeting));
            build.append(" ");
            build.append(context.getString(R.string.the,
                                           iniCal.toDisplayString(context)));
            // An empty end date leaves just the start, so a one-day entry reads as a single date.
            if (!endCal.isEmpty()) {
                build.append(" ");
                build.append(context.getString(R.string.to,
                                               endCal.toDisplayString(context)));
            }
            return build.toString();
        }

        public StudentDetailPager(AppCompatActivity activity, ViewPager pager, Bundle data) {
            // loadSettings looks up the floating button in the activity's views, so the pager can
            // only be built after the content view is set, as onCreate does.
            super(activity, pager);
            this.setExtras(data);
            loadSettings();
        }
        
        // Marca el orden elegido de las asignaciones; la flecha indica orden DESC
        private void checkAssignmentSortItem(MenuItem item) {
            // Clears the check and arrow on all six items so only the chosen one is marked, then
            // adds the down arrow when the order is descending; the arrow is what
            // applyAssignmentSort reads on the next tap.
            sortByDateItem.setChecked(false);
            sortByAssistantItem.setChecked(false);
            sortByAssignmentItem.setChecked(false);
            sortByStudyPointItem.setChecked(false);
            sortByHallItem.setChecked(false);
            sortByWeekTypeItem.setChecked(false);
            item.setChecked(true);
            sortByDateItem.setIcon(null);
            sortByAssistantItem.setIcon(null);
            sortByAssignmentItem.setIcon(null);
            sortByStudyPointItem.setIcon(null);
            sortByHallItem.setIcon(null);
            sortByWeekTypeItem.setIcon(null);
            if (!sortAscAssignment) {
                item.setIcon(R.drawable.ic_arrow_down);
            }
        }
        
        // Marca el orden elegido del horario; la flecha indica orden DESC
        private void checkScheduleSortItem(MenuItem item) {
            // The schedule submenu has one item, so resetting it and checking the chosen item is
            // enough.
            scheduleSortItem.setChecked(false);
            item.setChecked(true);
            scheduleSortItem.setIcon(null);
            if (!sortAsc) {
                item.setIcon(R.drawable.ic_arrow_down);
            }
        }
        
        // Cambia si se muestra el asistente en las asignaciones
        private void toggleAssistant() {
            // Flips the flag, updates the check mark and the assignment page at once, and saves it
            // under "AssignmentAssistant" for loadSettings.
            assistantEnabled = !assistantEnabled; 
            assistantItem.setChecked(assistantEnabled);
            setAssistantFlag(assistantEnabled);
            SharedPreferences prefs =
                    activity.getSharedPreferences("student",
                                                  Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("AssignmentAssistant",
                                    assistantEnabled);
            editor.apply();
        }
        
        /**
         * visible is true on the list pages: there the student actions (delete, edit, favorite)
         * hide and the button shows an add icon; on the detail page the reverse, with an edit
         * icon.
         */
        private void setActionButtonState(boolean visible) {
            deleteItem.setVisible(!visible);
            editItem.setVisible(!visible);
            favoriteItem.setVisible(!visible);
            assignmentSortMenu.setVisible(visible);
            fab.setIcon(visible ? R.drawable.ic_add_white : 
                            R.drawable.ic_edit_white);
        }
        
        // Elimina de la base de datos el registro del horario indicado en los parámetros
        private static boolean deleteRecordFromBundle(Context context, Bundle data) {
            // Deletes the schedule row whose id is under _ID in the bundle; any exception is
            // logged and reported as false, so the dialog handler skips the refresh, and the
            // handle closes in finally.
            ScheduleDatabase psd = new ScheduleDatabase(context, false);
            try {
                psd.open();
                return psd.deleteSchedule(data.
                        getLong(BaseColumns._ID));
            } catch (Exception ex) {
                ErrorLogger.log(ex, context);
                return false;
            } finally {
                psd.close();
            }
        }
        
        // Borra el registro del alumno
        private boolean deleteStudent() {
            // Unlike the schedule delete, exceptions here are not caught and reach the dialog
            // handler in confirmRemoval.
            ScheduleDatabase psd = 
                    new ScheduleDatabase(activity, false);
            try {
                psd.open();
                return psd.deleteStudent(studentId);
            } finally {
                psd.close();
            }
        }
        
        // Pide confirmación y borra el registro seleccionado del horario
        private void confirmDelete() {
            // Only acts when a row is selected; the same bundle gives the dialog title and the id
            // to delete, and a successful delete reloads the schedule page and records the change.
            if (selectedBundle != null) {
                CommonUtils.confirmDelete(activity,
                                            buildTitle(activity, selectedBundle),
                                            new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (deleteRecordFromBundle(activity, selectedBundle)) {
                                    refreshSchedules();
                                    registerChange();
                                }
                            }
                        });
            }
        }
        
        // Pide confirmación y borra al alumno
        private void confirmRemoval() {
            // The message is assembled from four string resources; on success registerChange runs
            // before close so the result intent and the listener are updated before the screen or
            // pane goes away.
            CommonUtils.confirmDeleteWithMessage(activity,
                                        fullName, StringUtils.buildMessage(activity,
                                                                           2131755147,
                                                                           2131755881,
                                                                           2131755882, 
                                                                           2131755191),
                                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (deleteStudent()) {
                                registerChange();
                                close();
                            }
                        }
           });
        }
        
        // Construir el query de ordenación para las asignaciones
        private String buildAssignmentQuery() {
            // Builds the ORDER BY for the "assignments" table in the chosen direction; case labels
            // are the sort submenu ids from bindMenu.
            DbQuery.OrderBy query =
                    new DbQuery.OrderBy("assignments", 
                                        sortAscAssignment);
            switch (sortMenuIdAssignment) {
                // 12 sorts by assignment, 13 by assistant name, 14 by both study point columns, 15
                // by hall; 11 and any other id add no column here.
                case 12: 
                    query.addColumn("Assignment");
                    break;
                case 13:
                    query.addQualifiedColumn("", "AssistantName");
                    break;
                case 14:
                    query.addColumn("StudyPoint");
                    query.addColumn("StudyPointTxt");
                    break;
                case 15: 
                    query.addColumn("Hall");
                    break;
                case 16:
                    // The week type comes from the joined "specialweeks" table and is sorted
                    // against the chosen direction.
                    query.addJoinedColumn("specialweeks",
                                "WeekType", !sortAscAssignment);
                    break;
                default:
                    break;
            }
            // The week date is appended after any column added above; with item 11 it is the only
            // sort column.
            query.addDateColumn("Week");
            return query.toString();
        }

        // Construir el query de ordenación para el horario
        private String buildScheduleQuery() {
            DbQuery.OrderBy query =
                    new DbQuery.OrderBy("publishers_schedules", sortAsc);
            // Only item 17 adds a column; any other stored id yields an order with no column
            // added.
            if (sortMenuId == 17) {
                query.addDateColumn("Ini");
            }
            return query.toString();
        }
        
        /**
         * Each preference falls back to the value already in its field; each query is built right
         * after its own settings are read, since the builders use those fields.
         */
        public void loadSettings() {
            SharedPreferences prefs =
                    activity.getSharedPreferences("student",
                                                  Context.MODE_PRIVATE);
            assistantEnabled = prefs.getBoolean("AssignmentAssistant", 
                                                         assistantEnabled);
            sortMenuIdAssignment = prefs.getInt("IdMenuSortAssignment",
                                                        sortMenuIdAssignment);
            sortAscAssignment = prefs.getBoolean("sortASCAssignment", 
                                                        sortAscAssignment);
            assignmentsQuery = buildAssignmentQuery();
            sortMenuId = prefs.getInt("IdMenuSort", 
                                                        sortMenuId);
            sortAsc = prefs.getBoolean("sortASC", sortAsc);
            scheduleQuery = buildScheduleQuery();
            // The button belongs to the activity layout, and its click listener is attached once
            // here.
            fab = (FloatingActionButton) activity
                    .findViewById(R.id.fabMedium);
            fab.setOnClickListener(onFabClickListener);
        }

        private void openAssignmentEditor() {
            if (selectedBundle != null) {
                // Request code 510 comes back to handleResult, which reloads the assignment page.
                GroupActivityHelper.editAssignment(activity, selectedBundle, 510);
            }
        }
        
        // Envía, comparte o exporta los datos de la página actual
        private void performAction(ExportTask.ExportCallback action) {
            // The detail page also gets lastMenuId so it knows which share or export item was
            // picked; the list pages only need the action and the name.
            int idx = getCurrentPage();
            switch (idx) {
                case 0: detailFragment.export(action, lastMenuId, fullName);
                              break;
                case 1: scheduleFragment.export(action, fullName);
                              break;
                case 2: assignmentFragment.export(action, fullName);
                              break;
            }
        }

        private void openScheduleEditor() {
            if (selectedBundle != null) {
                // Request code 530 comes back to handleResult, which reloads the schedule page.
                GroupActivityHelper.editSchedule(activity, selectedBundle, 530);
            }
        }
        
        // Cambia la sección mostrada en el horario
        public void setScheduleSection(long value) {
            // Stored even when the page does not exist yet, so createFragment starts the fragment
            // on this section.
            scheduleSectionId = value;
            if (scheduleFragment != null) {
                scheduleFragment.setSection(value);
            }
        }
        
        // Aplica un nuevo orden al horario
        public void updateScheduleQuery(String query, long value) {
            if (scheduleFragment != null) {
                scheduleFragment.setOrder(query, value);
            }
        }
        
        // Guarda el estado de la página
        protected void saveState(Bundle map) {
            // Writes the keys restoreState reads back; the send state of AssignmentDetailSave is
            // saved alongside.
            map.putInt("ResultOk", resultCode);
            map.putBoolean("ActionBarRefresh", actionBarRefresh);
            map.putInt("lastIdMenu", lastMenuId);
            map.putLong("lastIdRow", lastRowId);
            map.putLong(BaseColumns._ID, studentId);
            map.putString("FullName", fullName);
            map.putInt("Favorite", CommonUtils.toInt(favorite));
            AssignmentDetailSave.saveSendState(map);
        }
        
        // Restablecer los datos en la página al estado guardado
        protected void restoreState(Bundle data) {
            // Runs in onCreate with either the saved state or the intent extras, and again after
            // the student editor returns.
            studentId = 
                    data.getLong(BaseColumns._ID);
            fullName = 
                    data.getString("FullName");
            // Any value other than 1, including a missing key read as 0, means not a favorite.
            favorite = data.getInt("Favorite") == 1;
            updateFavoriteIcon();
            // Actualizar el título de los headers
            if (assignmentHeader != null) {
                assignmentHeader.setSubtitle(fullName);
            }
            if (scheduleHeader != null) {
                scheduleHeader.setSubtitle(fullName);
            }
            if (sectionAdapter != null) {
                sectionAdapter.notifyDataSetChanged();
            }
            if (actionBar != null) {
                actionBar.setTitle(fullName);
            }
            if (toolbar != null) {
                toolbar.setSubtitle(fullName);
            }
            lastMenuId = data.getInt("lastIdMenu");
            lastRowId = data.getLong("lastIdRow");
            actionBarRefresh = data.getBoolean("ActionBarRefresh", false);
            resultCode = data.getInt("ResultOk", 0);
            // A restored RESULT_OK is reported again, so the change reaches the caller from the
            // new activity instance.
            if (resultCode == Activity.RESULT_OK) {
                setResultIntent();
            }
            AssignmentDetailSave.restoreSendState(data);
        }
        
        // Agrega las páginas según los permisos
        public void addTabs(GroupActivityHelper.PrivilegeFlags rights) {
            // The detail page is added in every case, the schedule page only with the send right
            // and the assignment page only with the edit right; each tab gets its index
            // explicitly.
            addTab(2131755062, 0);
            if (rights.allowSend) {
                addTab(2131755496, 1);
            }
            if (rights.allowEdit) {
                addTab(2131755438, 2);
            }
        }
        
        // Procesar el resultado luego de regresar de otra 
        // actividad
        protected boolean handleResult(int requestCode, int resultOk, Intent data) {
            // An ActionBarRefresh request in any returned intent is recorded and passed on,
            // whatever the request code.
            boolean processed;
            Bundle bundle;
            if (data != null) {
                bundle = data.getExtras();
                if (bundle != null && bundle.getBoolean("ActionBarRefresh", false)) {
                    actionBarRefresh = true;
                    setResultIntent();
                }
            } else {
                bundle = null;
            }
            switch (requestCode) {
                // 500 is the student editor: with returned data the name and favorite are restored
                // before the detail page redraws from that bundle; without it every page reloads
                // from the database.
                case 500:
                    if (resultOk == Activity.RESULT_OK) {
                        if (bundle != null) {
                            restoreState(bundle);
                            refreshDetail(bundle);
                        } else {
                            refresh();
                        }
                        registerChange();
                    }
                    processed = true;
                    break;
                // 510 and 530 reload only the affected list after a successful edit.
                case 510:
                    if (resultOk == Activity.RESULT_OK) {
                        refreshAssignments();
                        registerChange();
                    }
                    processed = true;
                    break;
                case 530:
                    if (resultOk == Activity.RESULT_OK) {
                        refreshSchedules();
                        registerChange();
                    }
                    processed = true;
                    break;
                // Other request codes report false; onActivityResult ignores the value.
                default:
                    processed = false;
            }
            return processed;
        }

        @Override
        public Fragment createFragment(int idx) {
            Fragment currentFragment;
            switch (idx) {
                case 0: 
                    detailFragment = new PersonDetailFragment();
                    detailFragment.setArguments(extras);
                    currentFragment = detailFragment;
                    break;
                case 1: 
                    scheduleFragment = new ScheduleListFragment();
                    scheduleFragment.init(studentId, 
                                          scheduleSectionId, 
                                          scheduleQuery);
                    currentFragment = scheduleFragment;
                    break;
                case 2: 
                    assignmentFragment = new AssignmentListFragment();
                    assignmentFragment.init(studentId,
                                            assignmentSectionId, 
                                            assignmentsQuery,
                                            assistantEnabled);
                    currentFragment = assignmentFragment;
                    break;
                // An index outside 0 to 2 gets an empty Fragment.
                default: currentFragment = new Fragment();
            }
            return currentFragment;
        }
        
        // Procesar los menúes contextuales
        public boolean handleMenuItem(MenuItem item) {
            boolean processed;
            // Ids 11 and 15 here are context menu entries, which reach this method apart from the
            // sort options sharing those ids in handleOptionsItem.
            switch (item.getItemId()) {
                case 11: 
                    GroupActivityHelper.editAssignment(activity, selectedBundle, 510);
                    processed = true;
                    break;
                case 15: 
                    AssignmentDetailSave.showSendOptions(activity,
                                                         selectedBundle);
                    processed = true;
                    break;
                // 22 and 23 are the schedule entries added in prepareContextMenu.
                case 22: 
                    GroupActivityHelper.editSchedule(activity, selectedBundle, 530);
                    processed = true;
                    break;
                case 23:
                    confirmDelete();
                    processed = true;
                    break;
                default:
                    // Any other id goes to the group helper with the negated id, the title and the
                    // group id, using request code 510; every branch reports the item as handled.
                    GroupActivityHelper.openContextAction(activity,
                                                  -item.getItemId(), item.getTitle().toString(),
                                                  item.getGroupId(), 
                                                  510);
                    processed = true; 
            }
            return processed;
        }
        
        public void prepareContextMenu(ContextMenu menu, View view,
                                       ContextMenu.ContextMenuInfo menuInfo) {
            // Page 0 gets no entries; the schedule and assignment lists build their own menus and
            // set selectedBundle for the chosen action.
            int idx = getCurrentPage();
            switch (idx) {
                case 1: 
                    // When the schedule record cannot be loaded, the menu stays empty.
                    selectedBundle = GroupActivityHelper.scheduleFromMenuInfo(menuInfo, activity);
                    if (selectedBundle != null) {
                        menu.setHeaderTitle(buildTitle(activity,
                                                       selectedBundle));
                        // Both entry labels are formatted with the lower-cased item name; the ids
                        // 22 and 23 lead to schedule editing and confirmDelete in handleMenuItem.
                        String item = activity.getString(2131755502).toLowerCase();
                        menu.add(0,
                                 22,
                                 0, activity.getString(2131755257, item));
                        menu.add(0,
                                 23,
                                 0, activity.getString(2131755255, item));
                    }
                    break;
                case 2:
                    // Assumes an adapter list menu; the row id is kept for the assignment actions
                    // run later by handleSelectedAction.
                    lastRowId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
                    selectedBundle = MainActivity.buildContextMenu(activity, menu,
                                    menuInfo, studentId);
                    break;
            }
        }

        @Override
        public void setFragment(Fragment fragment, int idx) {
            // Fills the same fields as createFragment for a fragment handed back by index, so
            // later calls reach the fragment actually shown.
            switch (idx) {
                case 0: detailFragment = (PersonDetailFragment) fragment;
                              break;
                case 1: scheduleFragment = (ScheduleListFragment) fragment;
                              break;
                case 2: assignmentFragment = (AssignmentListFragment) fragment;
                              break;
            }
       }
        
        // Cambia el favorito del alumno y lo guarda en la base de datos
        public boolean toggleFavorite() {
            // The flag and icon change before the database write; a successful write shows a
            // message for the new state and returns true so the caller records the change.
            favorite = !favorite;
            updateFavoriteIcon();
            if (saveFavorite()) {
                int id = favorite ? R.string.new_favorite_pos : R.string.new_favorite_neg; 
                ErrorLogger.showMessage(activity, id);
                return true;
            }
            return false;
        }

        public void onRowSelected(Cursor cursor, boolean selected) {
            // Tapping a list row loads the full record by the cursor's _id column
            // (getColumnIndexOrThrow throws if the cursor lacks it) and opens its editor; the
            // detail page ignores taps.
            int pageIdx = getCurrentPage();
            switch (pageIdx) {
                case 1: 
                    selectedBundle =
                            GroupActivityHelper.loadSchedule(
                                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)), activity);
                    openScheduleEditor();
                    break;
                case 2: 
                    selectedBundle = 
                            GroupActivityHelper.loadAssignment(
                                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)), activity);
                    openAssignmentEditor();
                    break;
            }
        }
        
        // Procesar los menúes de opciones
        public boolean handleOptionsItem(MenuItem item) {
            boolean processed;
            int itemId = item.getItemId();
            // 11 to 16 are the assignment sort items and 17 the schedule sort item added in
            // bindMenu; 2131296475 is the id bindMenu reads into editItem.
            switch (itemId) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    applyAssignmentSort(item);
                    processed = true;
                    break;
                case 17:
                    applyScheduleSort(item);
                    processed = true;
                    break;
                case 2131296475:
                    editStudent();
                    processed = true;
                    break;
                case R.id.menu_action_delete:
                    confirmRemoval();
                    processed = true;
                    break;
                case R.id.menu_action_favorite:
                    if (toggleFavorite()) {
                        registerChange();
                    }
                    processed = true;
                    break;
                case R.id.menu_action_assitant_toggle:
                    toggleAssistant();
                    processed = true;
                    break;
                default:
                    // Everything else is remembered before running, so handlePermissionResult can
                    // run the same action again after the permission dialog.
                    lastMenuId = itemId;
                    processed = handleSelectedAction();
            }
            return processed;
        }
        
        protected void handlePermissionResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
            // With the permission granted, codes 8501 and 8502 run the remembered action again;
            // when denied, only 8502 still runs it.
            if (CommonUtils.isPermissionGranted(activity,
                                                requestCode, grantResults)) {
                if (requestCode == 8501 || requestCode == 8502) {
                    handleSelectedAction();
                }
            } else if (requestCode == 8502) {
                handleSelectedAction();
            }
        }
                
        // Vuelve a ajustar el menú según la página actual
        protected void updateMenu() {
            updateMenuVisibility(getCurrentPage());
        }
        
        // Asignar los parámetros para volver a la actividad 
        // anterior
        private void setResultIntent() {
            // A new intent each time, so it holds only current values; the student id, name and
            // favorite go in only after a change made resultCode RESULT_OK.
            Intent sended = new Intent();
            if (actionBarRefresh) {
                sended.putExtra("ActionBarRefresh", actionBarRefresh);
            }
            if (resultCode == Activity.RESULT_OK) {
                sended.putExtra(BaseColumns._ID, studentId);
                sended.putExtra("FullName", fullName);
                sended.putExtra("Favorite",
                                CommonUtils.toInt(favorite));
            }
            activity.setResult(resultCode, sended);
        }
        
        // Avisa de los cambios y prepara el resultado para la actividad anterior
        protected void registerChange() {
            // Example: after a favorite toggle the listener gets the student id, resultCode
            // becomes -1 (RESULT_OK) and the result intent carries _ID, FullName and Favorite.
            if (callback != null) {
                callback.onItemChanged(studentId);
            }
            resultCode = Activity.RESULT_OK;
            setResultIntent();
        }

        public void addAssignment() {
            // The new assignment gets this student's id and name; code 510 reloads the assignment
            // page when it returns.
            GroupActivityHelper.newAssignment(activity, studentId, fullName, 510);
        }
        
        public void editStudent() {
            // Both student editors run through the detail page fragment with code 500 and do
            // nothing while that page is not created.
            if (detailFragment != null) {
                detailFragment.editStudent(500);
            }
        }
        
        public void addSchedule() {
            // The new schedule entry gets this student's id and name; code 530 reloads the
            // schedule page.
            GroupActivityHelper.newSchedule(activity, studentId, fullName, 530);
        }
        
        public void openStudentEditor() {
            if (detailFragment != null) {
                detailFragment.openEditor(500);
            }
        }
        
        public void setActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }
        
        public void setToolbar(MyToolbar toolbar, ListHost.OnItemChangedListener callback) {
            // The toolbar is also handed to SectionList in buildSections, so it must be set before
            // that to take effect.
            this.toolbar = toolbar;
            // Toolbar clicks are flagged and then run through the same handler as options menu
            // clicks.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    fromToolbar = true;
                    return handleOptionsItem(item);
                }
            });
            this.callback = callback;
        }
        
        // Crea las secciones de las listas
        protected void buildSections() {
            // Secciones de las asignaciones
            assignmentItems = new ArrayList<>();
            // Assignment sections have ids 1 and 2 plus a header with id -2 whose subtitle is the
            // student's name.
            assignmentItems.add(new CommonUtils.SectionItem(1L,
                                                    activity.getString(2131755444)));
            assignmentItems.add(new CommonUtils.SectionItem(2L,
                                                    activity.getString(2131755445)));
            assignmentHeader =
                    new CommonUtils.SectionItem(-2L,
                                                activity.getString(2131755166),
                                                fullName,
                                                true);
            assignmentItems.add(assignmentHeader);
            // Secciones del horario
            scheduleItems = new ArrayList<>();
            // Schedule sections have ids 3 and 2 plus their own header with id -2.
            scheduleItems.add(
                    new CommonUtils.SectionItem(3L,
                                    activity.getString(2131755500)));
            scheduleItems.add(
                    new CommonUtils.SectionItem(2L,
                                    activity.getString(2131755501)));
            scheduleHeader =
                    new CommonUtils.SectionItem(-2L,
                                                activity.getString(2131755166), 
                                                fullName, 
                                                true);
            scheduleItems.add(scheduleHeader);
            if (toolbar != null) {
                // The list is built with the toolbar when one was given, starts hidden and is
                // shown by the page change listener.
                sectionAdapter = new SectionList((AppCompatActivity) activity, toolbar, this, -2L, "student");
            } else {
                sectionAdapter = new SectionList((AppCompatActivity) activity, this, -2L, "student");
            }
            sectionAdapter.setVisible(false);
            sectionAdapter.setOnSectionSelectedListener(new SectionList.OnSectionSelectedListener() {

                @Override
                public void onSectionSelected(int groupPos, long itemId, boolean isHeader) {
                    // Header entries are ignored; other picks go to whichever list page is
                    // current.
                    if (!isHeader) {
                        int idx = getCurrentPage();
                        switch (idx) {
                            case 1: 
                                setScheduleSection(itemId);
                                break;
                            case 2: 
                                setAssignmentSection(itemId);
                                break;
                        }
                    }
                }
            });
            // Restores the saved picks; with nothing saved the assignments start at the header id
            // -2 and the schedule at section 3.
            assignmentSectionId = sectionAdapter.restoreSelection(2, -2L);
            scheduleSectionId = sectionAdapter.restoreSelection(1, 3L);
        }
        
        // Compartir, enviar o exportar según el último menú elegido
        public boolean handleSelectedAction() {
            boolean processed;
            // Three groups of menu ids map to export, send and share of the current page;
            // 2131296582 and 2131296614 are also the ids bindMenu reads into exportItem and
            // shareItem.
            switch (lastMenuId) {
                case 2131296577:
                case 2131296578:
                case 2131296579:
                case 2131296582:
                case 2131296584:
                    performAction(ExportTask.ExportCallback.Export);
                    processed = true;
                    break;
                case 2131296600:
                case 2131296601:
                case 2131296602:
                case 2131296603:
                    performAction(ExportTask.ExportCallback.Send);
                    processed = true;
                    break;
                case 2131296609:
                case 2131296610:
                case 2131296611:
                case 2131296614:
                case 2131296616:
                    performAction(ExportTask.ExportCallback.Share);
                    processed = true;
                    break;
                default:
                    // Any other id is treated as an assignment action: the record of the last
                    // context row is loaded and AssignmentDetailSave decides whether it handled
                    // the id.
                    selectedBundle = 
                            GroupActivityHelper.loadAssignment(lastRowId, activity);
                    processed = AssignmentDetailSave.handleMode(
                                  activity, selectedBundle, lastMenuId);
            }
            return processed;
        }
        
        public boolean bindMenu(Menu menu) {
            // Items come from the menu inflated from menu_student_detail; the favorite icon and
            // assistant check are synced as soon as the items are found.
            editItem = menu.findItem(2131296475);
            deleteItem = menu.findItem(R.id.menu_action_delete);
            studentShareItem = menu.findItem(2131296486);
            studentExportItem = menu.findItem(2131296485);
            shareItem = menu.findItem(2131296614);
            exportItem = menu.findItem(2131296582);
            favoriteItem = menu.findItem(R.id.menu_action_favorite);
            // Actualizar el icono del favorito
            updateFavoriteIcon();
            assistantItem = menu.findItem(R.id.menu_action_assitant_toggle);
            assistantItem.setChecked(assistantEnabled);
            // Opciones de orden de las asignaciones
            assignmentSortMenu = menu.findItem(R.id.menu_action_assistant_sort);
            SubMenu submenu = assignmentSortMenu.getSubMenu();
            // The six sort items get ids 11 to 16 in group 0 with order 7, matching the switch in
            // buildAssignmentQuery and handleOptionsItem.
            sortByDateItem = submenu.add(0, 11, 7, 2131755185);
            sortByAssistantItem = submenu.add(0, 13, 7, 2131755446);
            sortByAssignmentItem = submenu.add(0, 12, 7, 2131755423);
            sortByStudyPointItem = submenu.add(0, 14, 7, 2131755806);
            sortByHallItem = submenu.add(0, 15, 7, 2131755677);
            sortByWeekTypeItem = submenu.add(0, 16, 7, 2131755649);
            sortByDateItem.setCheckable(true);
            sortByAssistantItem.setCheckable(true);
            sortByAssignmentItem.setCheckable(true);
            sortByStudyPointItem.setCheckable(true);
            sortByHallItem.setCheckable(true);
            sortByWeekTypeItem.setCheckable(true);
            // Se chequea el menu seleccionado
            MenuItem item = assignmentSortMenu.getSubMenu().findItem(sortMenuIdAssignment);
            checkAssignmentSortItem(item == null ? 
                                    sortByDateItem : 
                                    item);
            // Opciones de orden del horario
            scheduleSortMenu = menu.findItem(R.id.menu_action_schedule_sort);
            // The schedule submenu gets one item, id 17, checked by the same fallback rule.
            scheduleSortItem = scheduleSortMenu.getSubMenu().add(0, 17, 7, 2131755185);
            scheduleSortItem.setCheckable(true);
            // Se chequea el menu seleccionado
            item = scheduleSortMenu.getSubMenu().findItem(sortMenuId);
            checkScheduleSortItem(item == null ? 
                                  scheduleSortItem : 
                                  item);
            // Visibility is set only after every item above is bound, so updateMenuVisibility
            // finds them all.
            updateMenu();
            // Both titles are formatted with the student type label.
            editItem.setTitle(activity.getResources()
                                         .getString(2131755253,
                                                    activity.getString(R.string.student_type)));
            deleteItem.setTitle(activity.getResources()
                                         .getString(2131755255,
                                                    activity.getString(R.string.student_type)));
            return true;
        }
        
        // Vuelve a cargar las páginas con los datos indicados
        public void refreshAll(Bundle bundle) {
            // Pushes the same bundle to each page that exists; pages not created yet load when
            // createFragment runs.
            if (detailFragment != null) {
                detailFragment.setData(bundle);
            }
            if (scheduleFragment != null) {
                scheduleFragment.refresh(bundle);
            }
            if (assignmentFragment != null) {
                assignmentFragment.refresh(bundle);
            }
        }
        
        // Vuelve a cargar las asignaciones
        public void refreshAssignments() {
            // Reloads only when the assignment page exists.
            if (assignmentFragment != null) {
                assignmentFragment.reload();
            }
        }
        
        // Cambia la sección mostrada en las asignaciones
        public void setAssignmentSection(long value) {
            // Stored even when the page does not exist yet, so createFragment starts it on this
            // section.
            assignmentSectionId = value;
            if (assignmentFragment != null) {
                assignmentFragment.setSection(value);
            }
        }
        
        // Liberar el adaptador de secciones
        @Override
        public void destroy() {
            // The section adapter is null if buildSections never ran.
            super.destroy();
            if (sectionAdapter != null) {
                sectionAdapter.clear();
            }
        }
        
        // Indica si se muestra el asistente en las asignaciones
        public void setAssistantFlag(Boolean enabled) {
            // assistantEnabled has already changed, so a page created later gets the new value
            // from createFragment.
            if (assignmentFragment != null) {
                assignmentFragment.setShowAssistant(enabled);
            }
        }
        
        // Aplica un nuevo orden a las asignaciones
        public void updateAssignmentQuery(String query, long value) {
            // The query is applied only when the assignment page exists.
            if (assignmentFragment != null) {
                assignmentFragment.setOrder(query, value);
            }
        }
        
        // Vuelve a cargar los datos del alumno
        public void refreshDetail(Bundle bundle) {
            // Only the detail page is updated from the bundle.
            if (detailFragment != null) {
                detailFragment.setData(bundle);
            }
        }

        // Ajusta el menú y las secciones al cambiar de página
        @Override
        public void setup(int position) { 
            // The listener dereferences sectionAdapter, so buildSections must run before the first
            // page change, as in onCreate and setupViews.
            super.setup(position);
            setOnPageChangedListener(new TabsPager.OnPageChangedListener() {
                @Override
                public void onPageChanged(int idx, int pageIdx, boolean noData, boolean filterMode) {
                    updateMenuVisibility(pageIdx);
                    sectionAdapter.setVisible(pageIdx == 2);
                    // The list pages show the section list with their own sections and stored
                    // selection; other pages hide it.
                    switch (pageIdx) {
                        case 1: 
                            sectionAdapter.setSections(activity.getString(R.string.student_type),
                                    scheduleItems,
                                    scheduleSectionId);
                            sectionAdapter.setVisible(true);
                            break;
                        case 2: 
                            sectionAdapter.setSections(activity.getString(R.string.student_type),
                                    assignmentItems,
                                    assignmentSectionId);
                            sectionAdapter.setVisible(true);
                            break;
                        default: sectionAdapter.setVisible(false);
                    }
                }
            });
        }
        
        /** Reloads every page from the stored person. */
        public void refresh() {
            // Loads the person row by studentId and passes it to every existing page.
            refreshAll(GroupActivityHelper.loadPerson(studentId, activity));
        }

        /** Closes the person: its screen, or the list screen's detail pane. */
        public void close() {
            // In the list screen the pane is removed through onItemRemoved; elsewhere the activity
            // finishes.
            if (activity instanceof BaseListActivity) {
                ((BaseListActivity) activity).onItemRemoved();
            } else {
                activity.finish();
            }
        }

        /** As the list screen's detail pane: the change listener, and the pane's toolbar menu. */
        public void setHeader(View header, ListHost.OnItemChangedListener listener) {
            // The cast assumes the list screen hosts this pager; its detail toolbar clicks are
            // flagged and run through handleOptionsItem.
            callback = listener;
            ((BaseListActivity) activity).getDetailToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    fromToolbar = true;
                    return handleOptionsItem(item);
                }
            });
        }

        public void setupViews() {
            // Same order as the end of onCreate: sections first, since the page listener set by
            // setup uses them.
            buildSections();
            setup(0);
        }

        /** A context menu of the pager's lists inside the list screen: its items come back here. */
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Remembered so onContextItemSelected can tell this pane's items from other context
            // menus.
            contextMenu = menu;
            prepareContextMenu(menu, view, menuInfo);
        }

        public boolean onContextItemSelected(MenuItem item) {
            // The item must be the very object found under its id in the remembered menu; only
            // then does handleMenuItem run, so items from other menus return false.
            return contextMenu != null && contextMenu.findItem(item.getItemId()) == item && handleMenuItem(item);
        }

        // Vuelve a cargar el horario
        public void refreshSchedules() {
            // Reloads only when the schedule page exists.
            if (scheduleFragment != null) {
                scheduleFragment.reload();
            }
        }
    }
    
    // Abre el registro seleccionado en la lista
    @Override
    public void onListItemClick(Cursor cursor, View view, int position, boolean selected) {
        // The pager decides what a tap means from the current page.
        detail.onRowSelected(cursor, selected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code the pager does not know is ignored.
        detail.handleResult(requestCode, resultCode, data);
    }

    // Invocado cuando se selecciona un elemento en un menú contextual
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handleMenuItem reports true in every branch, so the call to super is not reached from
        // here.
        if (detail.handleMenuItem(item)) {
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupActivityHelper.PrivilegeFlags rights = new GroupActivityHelper.PrivilegeFlags(this);
        // The content view must be set before the pager is built, since loadSettings looks up the
        // floating button.
        CommonUtils.setupContentView(this, R.layout.student_view,
                                      R.string.student_type, rights.allowEdit);
        Bundle bundle = getIntent().getExtras();
        ActionBar actionBar =
                getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        ViewPager pager = findViewById(R.id.pager);
        detail = new StudentDetailPager(this, pager, bundle);
        detail.addTabs(rights);
        detail.setActionBar(actionBar);
        // Saved state wins over the intent; on a first launch the intent extras must hold _ID,
        // FullName and Favorite.
        if (savedInstanceState != null) {
            detail.restoreState(savedInstanceState);
        } else {
            detail.restoreState(bundle);
        }
        // Sections come after restoreState so the headers get the name, and before setup, whose
        // listener uses the section list.
        detail.buildSections();
        detail.setup(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_student_detail, menu);
        // Binding reads the items just inflated and adds the sort submenu entries.
        detail.bindMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The pager releases the section list before the activity is torn down.
        detail.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items from super come first; the home button finishes the screen and the rest go
        // to the pager.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (detail.handleOptionsItem(item)) {
            return true;
        }
        return false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                                                grantResults);
        // The pager may run the remembered share, send or export action again.
        detail.handlePermissionResult(requestCode, permissions,
                                              grantResults);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle map) {
        super.onSaveInstanceState(map);
        // The pager's keys are added to the bundle after the framework's own state.
        detail.saveState(map);
    }
    
    @Override
    public void onCreateListContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
        // The list fragments ask for menus through CursorListFragment callbacks; the pager fills
        // them for the current page.
        detail.prepareContextMenu(menu, view, menuInfo);
    }
}
