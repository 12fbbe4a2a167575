package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;

import base.BaseListActivity;
import utils.ErrorLogger;

/**
 * A public speaker: name, congregation, contacts, notes and the talks he gives. Started by
 * GroupActivityHelper.openSpeaker with the speaker's row; its edit item opens SpeakerDetailSave,
 * and a saved change is handed back (RESULT_OK with the _id). {@link DetailPanel} shows the same
 * in the detail pane of SpeakerListActivity.
 */
public class SpeakerDetailActivity extends AppCompatActivity {
    private static final int REQUEST_EDIT = 3501;
    private DetailPanel panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_speaker);
        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        setContentView(pager);
        Bundle item = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        panel = new DetailPanel(this, pager, item);
        panel.init();
        panel.setupViews();
        panel.setData(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_speaker_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return panel.onMenuItem(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (panel.onActivityResult(requestCode, resultCode, data) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().putExtra("_id", panel.item.getLong("_id")));
        }
    }

    /** The speaker's detail as one page of a pager (the detail pane of the list, or this screen). */
    public static class DetailPanel {
        private final Activity activity;
        private final ViewPager container;
        Bundle item;
        private TextView text;
        private BaseListActivity.OnSavedListener savedListener;
        private int lastAction;
        public boolean pendingPermission;

        public DetailPanel(Activity activity, ViewGroup container, Bundle item) {
            this.activity = activity;
            this.container = (ViewPager) container;
            this.item = item;
        }

        public void init() {
            text = new TextView(activity);
            int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            activity.registerForContextMenu(text);
        }

        public void setToolbar(Toolbar toolbar, BaseListActivity.OnSavedListener listener) {
            savedListener = listener;
            if (toolbar != null) {
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return onMenuItem(menuItem.getItemId());
                    }
                });
            }
        }

        public void setupViews() {
            final ScrollView page = new ScrollView(activity);
            page.addView(text);
            container.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return 1;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup parent, int position) {
                    parent.addView(page);
                    return page;
                }

                @Override
                public void destroyItem(ViewGroup parent, int position, Object object) {
                    parent.removeView((View) object);
                }
            });
        }

        public void setPosition(int page) {
            container.setCurrentItem(page);
        }

        /** Shows the speaker of the row, read again from the database. */
        public void setData(Bundle item) {
            this.item = item;
            text.setText(describe(activity, item.getLong("_id"), item.getString("FullName")));
        }

        public void setMenu(Menu menu) {
            if (menu != null) {
                menu.findItem(R.id.item_edit).setVisible(item.getLong("_id") != 0);
            }
        }

        public void refresh(Bundle item) {
            setData(item);
        }

        public void show() {
            container.setVisibility(View.VISIBLE);
        }

        public void reload() {
            setData(item);
        }

        public void onItemSelected(Cursor cursor, boolean longClick) {
            refresh(CommonUtils.cursorToBundle(cursor));
        }

        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (view == text) {
                menu.add(0, R.id.item_edit, 0, R.string.title_editing);
            }
        }

        public boolean onContextItemSelected(MenuItem menuItem) {
            return menuItem.getItemId() == R.id.item_edit && onMenuItem(R.id.item_edit);
        }

        /** Edit opens the speaker's editor; share hands the speaker's text to another app. */
        boolean onMenuItem(int id) {
            lastAction = id;
            if (id == R.id.item_edit) {
                Intent intent = new Intent(activity, SpeakerDetailSave.class).putExtras(item);
                activity.startActivityForResult(intent, REQUEST_EDIT);
                return true;
            } else if (id == R.id.item_share) {
                ErrorLogger.shareText(activity, item.getString("FullName"), text.getText().toString());
                return true;
            }
            return false;
        }

        /** A saved edit shows the speaker again and tells the list; true when the result was the editor's. */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_EDIT) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                reload();
                if (savedListener != null) {
                    savedListener.onSaved(item.getLong("_id"));
                }
            }
            return true;
        }

        public void retryPending() {
            pendingPermission = false;
            onMenuItem(lastAction);
        }
    }

    /** The speaker's lines: name, congregation, phone, e-mail, talks and notes. */
    static String describe(Context context, long id, String fallbackName) {
        StringBuilder sb = new StringBuilder();
        MeetingDatabase db = new MeetingDatabase(context, true);
        try {
            db.open();
            Cursor c = db.getPerson(id);
            String notes = null;
            if (c.moveToFirst()) {
                notes = c.getString(c.getColumnIndexOrThrow("Notes"));
                line(sb, null, c.getString(c.getColumnIndexOrThrow("FullName")));
                line(sb, context.getString(R.string.congregation), c.getString(c.getColumnIndexOrThrow("Congregation")));
                line(sb, context.getString(R.string.share_phone), c.getString(c.getColumnIndexOrThrow("PhoneMobile")));
                line(sb, context.getString(R.string.share_email), c.getString(c.getColumnIndexOrThrow("Email")));
            } else {
                line(sb, null, fallbackName);
            }
            c.close();
            Cursor talks = db.getSpeakerTalks(id);
            while (talks.moveToNext()) {
                line(sb, context.getString(R.string.talk), talks.getInt(1) + " - " + talks.getString(2));
            }
            talks.close();
            line(sb, context.getString(R.string.notes), notes);
        } finally {
            db.close();
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String label, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(label == null ? "" : label + ": ").append(value).append('\n');
        }
    }
}
