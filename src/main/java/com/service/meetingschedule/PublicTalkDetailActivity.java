package com.service.meetingschedule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates.CalendarDate;

import utils.ErrorLogger;

/**
 * A public talk: its number and title, which can be edited, and the weekend meetings where it was
 * given. Extras: _id, Number, Title (a new talk has no _id). Saving returns RESULT_OK with the _id.
 */
public class PublicTalkDetailActivity extends AppCompatActivity {
    private EditText number;
    private EditText title;
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.talk);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        number = new EditText(this);
        number.setHint(R.string.number);
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        title = new EditText(this);
        title.setHint(R.string.title);
        TextView given = new TextView(this);
        form.addView(number);
        form.addView(title);
        form.addView(given);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
        Intent intent = getIntent();
        id = intent.getLongExtra("_id", 0);
        int n = intent.getIntExtra("Number", 0);
        if (savedInstanceState == null) {
            number.setText(n > 0 ? String.valueOf(n) : "");
            title.setText(intent.getStringExtra("Title"));
        }
        StringBuilder dates = new StringBuilder();
        MeetingDatabase db = new MeetingDatabase(this, true);
        try {
            db.open();
            Cursor c = db.getTalkDates(id);
            while (c.moveToNext()) {
                dates.append(new CalendarDate(c.getInt(1), c.getInt(2), c.getInt(3)).getDisplayText(this));
                dates.append(c.isNull(4) ? "" : "  " + c.getString(4)).append('\n');
            }
            c.close();
        } finally {
            db.close();
        }
        given.setText(dates);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.menu_save, 0, R.string.menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Number and title are required. */
    void save() {
        String n = number.getText().toString().trim();
        String t = title.getText().toString().trim();
        int num = CommonUtils.parseIntOrZero(n);
        if (num <= 0) {
            number.setError(getString(R.string.error_incorrect_values));
            return;
        }
        if (t.isEmpty()) {
            title.setError(getString(R.string.error_incorrect_values));
            return;
        }
        MeetingDatabase db = new MeetingDatabase(this, false);
        long saved;
        try {
            db.open();
            saved = db.saveTalk(id, num, t);
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
            return;
        } finally {
            db.close();
        }
        if (saved > 0) {
            setResult(RESULT_OK, new Intent().putExtra("_id", saved));
            finish();
        }
    }

    /** Opens the talk of a number. */
    public static class Launcher {
        public static void show(Activity activity, int talkNumber) {
            Intent intent = new Intent(activity, PublicTalkDetailActivity.class).putExtra("Number", talkNumber);
            MeetingDatabase db = new MeetingDatabase(activity, true);
            try {
                db.open();
                Cursor c = db.getTalkByNumber(talkNumber);
                if (c.moveToFirst()) {
                    intent.putExtra("_id", c.getLong(0)).putExtra("Title", c.getString(2));
                }
                c.close();
            } finally {
                db.close();
            }
            activity.startActivity(intent);
        }
    }
}
