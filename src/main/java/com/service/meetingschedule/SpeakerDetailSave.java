package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import utils.ErrorLogger;

/**
 * The editor of a public speaker: names, congregation, phone, e-mail, rating, symposium mark and
 * notes. Extras: the speaker's row (_id) to edit one; for a new one the list's section
 * (idCongregation, or idTalk: the talk he gives) and Symposium. Saving returns RESULT_OK with the
 * speaker's _id.
 */
public class SpeakerDetailSave extends AppCompatActivity {
    private EditText firstName;
    private EditText lastName;
    private EditText phone;
    private EditText email;
    private EditText notes;
    private Spinner congregation;
    private Spinner rating;
    private CheckBox symposium;
    private final List<CommonUtils.Option> congregations = new ArrayList<>();
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_speaker);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        firstName = field(form, R.string.first_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastName = field(form, R.string.last_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        congregations.add(new CommonUtils.Option(0, getString(R.string.local_congregation)));
        MeetingDatabase db = new MeetingDatabase(this, true);
        try {
            db.open();
            congregations.addAll(db.getCongregationOptions());
        } finally {
            db.close();
        }
        congregation = new Spinner(this);
        congregation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, congregations));
        form.addView(congregation);
        phone = field(form, R.string.share_phone, InputType.TYPE_CLASS_PHONE);
        email = field(form, R.string.share_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        rating = new Spinner(this);
        rating.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"-", "A", "B", "C", "D"}));
        form.addView(rating);
        symposium = new CheckBox(this);
        symposium.setText(R.string.symposium);
        form.addView(symposium);
        notes = field(form, R.string.notes, InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        for (int i = 0; i < form.getChildCount(); i++) {
            form.getChildAt(i).setId(i + 1);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        id = extras.getLong("_id");
        if (savedInstanceState == null) {
            show(extras);
        }
    }

    private EditText field(LinearLayout form, int hint, int type) {
        EditText text = new EditText(this);
        text.setHint(hint);
        text.setInputType(InputType.TYPE_CLASS_TEXT | type);
        form.addView(text);
        return text;
    }

    /** The stored speaker when editing, else the section the list was showing. */
    private void show(Bundle extras) {
        long idCongregation = extras.getLong("idCongregation");
        if (id != 0) {
            MeetingDatabase db = new MeetingDatabase(this, true);
            try {
                db.open();
                Cursor c = db.getPerson(id);
                if (c.moveToFirst()) {
                    firstName.setText(c.getString(c.getColumnIndexOrThrow("FirstName")));
                    lastName.setText(c.getString(c.getColumnIndexOrThrow("LastName")));
                    phone.setText(c.getString(c.getColumnIndexOrThrow("PhoneMobile")));
                    email.setText(c.getString(c.getColumnIndexOrThrow("Email")));
                    notes.setText(c.getString(c.getColumnIndexOrThrow("Notes")));
                    rating.setSelection(c.getInt(c.getColumnIndexOrThrow("Rating")));
                    symposium.setChecked(c.getInt(c.getColumnIndexOrThrow("Symposium")) == 1);
                    idCongregation = c.getLong(c.getColumnIndexOrThrow("idCongregation"));
                }
                c.close();
            } finally {
                db.close();
            }
        } else {
            symposium.setChecked(extras.getInt("Symposium") == 1);
        }
        for (int i = 0; i < congregations.size(); i++) {
            if (congregations.get(i).id == idCongregation) {
                congregation.setSelection(i);
            }
        }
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

    /** A name is required; a new speaker of the local congregation is marked as giving talks. */
    void save() {
        String first = firstName.getText().toString().trim();
        String last = lastName.getText().toString().trim();
        if (first.isEmpty() && last.isEmpty()) {
            firstName.setError(getString(R.string.error_name_required));
            return;
        }
        ContentValues v = new ContentValues();
        v.put("FirstName", first);
        v.put("LastName", last);
        v.put("PhoneMobile", phone.getText().toString().trim());
        v.put("Email", email.getText().toString().trim());
        v.put("Notes", notes.getText().toString());
        v.put("Rating", rating.getSelectedItemPosition());
        v.put("Symposium", symposium.isChecked() ? 1 : 0);
        long idCongregation = congregations.get(congregation.getSelectedItemPosition()).id;
        if (idCongregation > 0) {
            v.put("idCongregation", idCongregation);
        } else {
            v.putNull("idCongregation");
        }
        MeetingDatabase db = new MeetingDatabase(this, false);
        try {
            db.open();
            if (id == 0) {
                v.put("Talk", 1);
                id = db.insertStudent(v);
            } else {
                db.updateStudent(id, v);
            }
            long idTalk = getIntent().getLongExtra("idTalk", 0);
            if (id > 0 && idTalk > 0) {
                db.addSpeakerTalk(id, idTalk);
            }
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
            return;
        } finally {
            db.close();
        }
        if (id > 0) {
            setResult(RESULT_OK, new Intent().putExtra("_id", id));
            finish();
        }
    }
}
