/*
 * Edits one row of the locations table and, through the nested DetailPane, shows a stored location
 * beside a list. onCreate fills the fields from the stored row when "_id" is above 0, and
 * otherwise from the launching extras. save writes the fields back and returns the reread row as
 * the activity result. DetailPane inflates its view into a container, redraws it from a Bundle and
 * starts the editor with REQUEST_EDIT. The host must forward its activity results to the pane, so
 * that a saved edit reloads the pane and notifies the attached listener.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseListActivity;
import export.ExportFileHelper;
import com.service.common.CommonUtils;
import utils.ErrorLogger;
import utils.StringUtils;

/**
 * The editor of a location (table locations): name, street, city, what a group there needs
 * (transport, pioneer, elder, servant, baptized brother) and notes. A new location goes in the group
 * of the extra "idGroup"; an existing one is given by "_id". Saving returns the row (with "_id").
 */
public class LocationDetailActivity extends AppCompatActivity {
    private static final int MENU_SAVE = 1;
    /**
     * FLAGS and FLAG_VIEWS are parallel arrays: index i pairs a column name with the checkbox that
     * shows it, so both must keep the same length and order.
     */
    private static final String[] FLAGS = {"Transport", "Pioneer", "Elder", "Servant", "BaptizedBrother"};
    private static final int[] FLAG_VIEWS = {R.id.transportCheck, R.id.pioneerCheck, R.id.elderCheck, R.id.servantCheck,
            R.id.baptizedCheck};

    /**
     * 0, including a missing extra, means a new row; save replaces it with the id that insert
     * returns.
     */
    private long locationId;
    /**
     * Written to the row only when above 0; for an existing location onCreate takes it from the
     * stored row.
     */
    private long groupId;
    private EditText nameField, streetField, cityField, notesField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        setTitle(R.string.location);
        nameField = findViewById(R.id.locationName);
        streetField = findViewById(R.id.locationStreet);
        cityField = findViewById(R.id.locationCity);
        notesField = findViewById(R.id.notes);
        // Launching without extras gives an empty Bundle, where getLong returns 0 and getString
        // null, so the editor opens as a new, blank location.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        locationId = extras.getLong("_id");
        groupId = extras.getLong("idGroup");
        // Fields are filled only on first creation, so text and checks restored after a recreation
        // are not overwritten.
        if (savedInstanceState == null) {
            // When no stored row comes back, the extras are used instead, which lets a caller
            // prefill a new location with Name, Street and the flag columns.
            Bundle row = locationId > 0 ? GroupActivityHelper.getLocationInfo(locationId, this) : null;
            Bundle values = row != null ? row : extras;
            nameField.setText(values.getString("Name"));
            streetField.setText(values.getString("Street"));
            cityField.setText(values.getString("City"));
            notesField.setText(values.getString("Notes"));
            for (int i = 0; i < FLAGS.length; i++) {
                ((CheckBox) findViewById(FLAG_VIEWS[i])).setChecked(values.getInt(FLAGS[i]) != 0);
            }
            // The stored row's group wins over any "idGroup" extra.
            if (row != null) {
                groupId = row.getLong("idGroup");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The name is required; the row is written and returned to the caller. */
    private void save() {
        // Without a name, an error is shown and nothing is written or returned.
        if (!CommonUtils.validateRequired(nameField, this, true)) {
            ErrorLogger.showError(this);
            return;
        }
        ContentValues values = new ContentValues();
        // Values are trimmed, and empty fields are stored as empty strings rather than NULL.
        values.put("Name", nameField.getText().toString().trim());
        values.put("Street", streetField.getText().toString().trim());
        values.put("City", cityField.getText().toString().trim());
        values.put("Notes", notesField.getText().toString().trim());
        for (int i = 0; i < FLAGS.length; i++) {
            // Each flag is stored as 1 when checked and 0 when not, matching how onCreate reads it
            // back with getInt != 0.
            values.put(FLAGS[i], ((CheckBox) findViewById(FLAG_VIEWS[i])).isChecked() ? 1 : 0);
        }
        // With no group, idGroup is left out, so an update keeps the stored group and an insert
        // gives the column no value.
        if (groupId > 0) {
            values.put("idGroup", groupId);
        }
        ScheduleDatabase db = new ScheduleDatabase(this, false);
        // close sits in finally so the database is closed even when the write throws.
        try {
            db.open();
            if (locationId > 0) {
                db.update("locations", locationId, values);
            } else {
                // The new id is kept so that the result below can reread the inserted row.
                locationId = db.insert("locations", values);
            }
        } finally {
            db.close();
        }
        Intent result = new Intent();
        // The row is read back rather than built from the fields, so the caller gets the stored
        // values together with "_id".
        result.putExtras(GroupActivityHelper.getLocationInfo(locationId, this));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The location shown beside the list of LocationListActivity on a wide screen: its fields, an
     * edit entry in the pane's menu and context menu (the editor's result reloads the pane and the
     * list) and a share entry that hands on its vCard.
     */
    public static class DetailPane {
        /**
         * The options menu and the context menu use the same ids, so both reach the single switch
         * in onContextItemSelected; REQUEST_EDIT is the code onActivityResult answers to.
         */
        private static final int MENU_EDIT = 101, MENU_SHARE = 102, REQUEST_EDIT = 1510;

        private final Activity activity;
        private final ViewGroup container;
        /**
         * Its "_id" is what reload, edit, share and the listener use.
         */
        private Bundle item;
        private View view;
        private View detailView;
        private BaseListActivity.OnItemChangedListener listener;
        /**
         * refresh draws only while this is 0.
         */
        private int mode;
        /** A share is waiting for the storage permission; runPendingAction runs it. */
        public boolean pendingAction;

        public DetailPane(Activity activity, ViewGroup container, Bundle item) {
            this.activity = activity;
            this.container = container;
            this.item = item;
        }

        public void initialize() {
            // The view is inflated unattached and then added exactly once, in the way that suits
            // the container.
            view = LayoutInflater.from(activity).inflate(R.layout.location_detail_pane, container, false);
            if (container instanceof ViewPager) {
                ((ViewPager) container).setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return 1;
                    }

                    @Override
                    public boolean isViewFromObject(View page, Object object) {
                        return page == object;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup pager, int position) {
                        pager.addView(view);
                        return view;
                    }

                    @Override
                    public void destroyItem(ViewGroup pager, int position, Object object) {
                        pager.removeView((View) object);
                    }
                });
            } else {
                // Any other container takes the view directly.
                container.addView(view);
            }
        }

        /**
         * detailView is the part shown or hidden as a whole; the listener hears of edits that were
         * saved.
         */
        public void attach(View detailView, BaseListActivity.OnItemChangedListener listener) {
            this.detailView = detailView;
            this.listener = listener;
        }

        /** 0 shows the location; the pane has no other mode. */
        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setItem(Bundle item) {
            this.item = item;
            refresh(item);
        }

        public void setMenu(Menu menu) {
            if (menu == null) {
                return;
            }
            // The lowercased word "location" is inserted into the edit_item text, giving the same
            // label the context menu builds.
            String label = activity.getString(R.string.location).toLowerCase();
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, activity.getString(R.string.edit_item, label))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Both options entries route to onContextItemSelected, so menu and
                            // context menu act alike.
                            return onContextItemSelected(menuItem);
                        }
                    });
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.header_share)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return onContextItemSelected(menuItem);
                        }
                    });
        }

        public void refresh(Bundle item) {
            // Nothing is drawn before initialize has run, without an item, or in any mode other
            // than 0.
            if (view == null || item == null || mode != 0) {
                return;
            }
            ((TextView) view.findViewById(R.id.locationName)).setText(item.getString("Name"));
            ((TextView) view.findViewById(R.id.locationStreet)).setText(StringUtils.joinText(item.getString("Street"),
                    item.getString("City")));
            ((TextView) view.findViewById(R.id.notes)).setText(item.getString("Notes"));
        }

        public void show() {
            // Does nothing until attach has supplied a view.
            if (detailView != null) {
                detailView.setVisibility(View.VISIBLE);
            }
        }

        /** Reads the location again (it may have been edited or deleted). */
        public void reload() {
            // The row is reread by the stored "_id"; when none comes back, the detail view is
            // hidden and the old item is kept.
            Bundle row = item == null ? null : GroupActivityHelper.getLocationInfo(item.getLong("_id"), activity);
            if (row != null) {
                setItem(row);
            } else if (detailView != null) {
                detailView.setVisibility(View.GONE);
            }
        }

        /** A row checked in the list is shown. */
        public void onItemSelected(Cursor cursor, boolean checked) {
            // Only a newly checked row is shown; unchecking leaves the pane as it is.
            if (checked && cursor != null) {
                setItem(CommonUtils.toBundle(cursor));
            }
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            // The context menu offers only editing, not sharing.
            if (item != null) {
                menu.setHeaderTitle(item.getString("Name"));
                menu.add(Menu.NONE, MENU_EDIT, Menu.NONE,
                        activity.getString(R.string.edit_item, activity.getString(R.string.location).toLowerCase()));
            }
        }

        public boolean onContextItemSelected(MenuItem menuItem) {
            // Without an item neither entry acts, and false lets other menu handling continue.
            if (item == null) {
                return false;
            }
            switch (menuItem.getItemId()) {
                case MENU_EDIT:
                    GroupActivityHelper.editLocation(activity, item, REQUEST_EDIT);
                    return true;
                case MENU_SHARE:
                    // The flag is set and then cleared again at once by runPendingAction, which
                    // starts the export right away.
                    pendingAction = true;
                    runPendingAction();
                    return true;
                default:
                    return false;
            }
        }

        /** The share that waited: the location's vCard handed to another app. */
        public void runPendingAction() {
            // Exports just this location's id as a vCard, with no search or group and the default
            // order; the work runs on the export's own thread.
            pendingAction = false;
            LocationListFragment.exportLocations(activity, ExportFileHelper.ExportCallback.Share, null, null,
                    String.valueOf(item.getLong("_id")), true, null);
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Other request codes return false so the host can handle them itself.
            if (requestCode != REQUEST_EDIT) {
                return false;
            }
            // A cancelled edit still consumes the request but reloads nothing.
            if (resultCode == Activity.RESULT_OK) {
                reload();
                if (listener != null) {
                    // By now reload may have replaced item with the reread row; its "_id" is the
                    // same one.
                    listener.onItemChanged(item.getLong("_id"));
                }
            }
            return true;
        }
    }
}
