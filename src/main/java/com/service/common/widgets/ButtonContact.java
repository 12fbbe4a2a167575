package com.service.common.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;

import com.service.meetingschedule.R;

import java.io.InputStream;

/**
 * Links a person to a contact of the phone's address book. A tap opens the contacts picker, a
 * long press opens the linked contact. The picked contact (lookup URI, photo thumbnail, names,
 * mobile phone, e-mail) is read through the contacts provider and handed to the listener; the
 * button shows the contact's photo, or a placeholder telling whether a contact is linked.
 */
public class ButtonContact extends ImageButton implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Request code of the contacts picker: the person editor's (StudentDetailSaveActivity) code for
	 * it; the host passes the picker's result code and data to handleActivityResult.
	 */
	public static final int REQUEST_PICK_CONTACT = 78;

	/** Data of a contact: the picked one, or the values the user had typed. */
	public static class ContactInfo {
		public String phone;
		public String email;
		public String firstName;
		public String lastName;
		public String displayName;
	}

	public interface OnContactListener {
		void onContactSelected(ContactInfo savedState, ContactInfo tempState);
	}

	private Activity host;
	private OnContactListener listener;
	private String contactUri, thumbnailUri;
	private String givenContactUri, givenThumbnailUri;

	public ButtonContact(Context context) {
		this(context, null);
	}

	public ButtonContact(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
		showContact();
	}

	public void setup(Activity host, OnContactListener listener) {
		this.host = host;
		this.listener = listener;
	}

	/** The contact given by the record being edited; reset() goes back to it. */
	public void setContact(String contactUri, String thumbnailUri) {
		givenContactUri = contactUri;
		givenThumbnailUri = thumbnailUri;
		this.contactUri = contactUri;
		this.thumbnailUri = thumbnailUri;
		showContact();
	}

	/** A new record: no contact. */
	public void setEmpty() {
		setContact(null, null);
	}

	/** Unlinks the contact. */
	public void clear() {
		contactUri = null;
		thumbnailUri = null;
		showContact();
	}

	/** Back to the contact given by setContact. */
	public void reset() {
		contactUri = givenContactUri;
		thumbnailUri = givenThumbnailUri;
		showContact();
	}

	public String getContactUri() {
		return contactUri;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public void saveState(Bundle bundle) {
		bundle.putString("ButtonContactUri", contactUri);
		bundle.putString("ButtonContactThumbnail", thumbnailUri);
		bundle.putString("ButtonContactGivenUri", givenContactUri);
		bundle.putString("ButtonContactGivenThumbnail", givenThumbnailUri);
	}

	public void restoreState(Bundle bundle) {
		if (bundle == null || !bundle.containsKey("ButtonContactUri")) {
			return;
		}
		contactUri = bundle.getString("ButtonContactUri");
		thumbnailUri = bundle.getString("ButtonContactThumbnail");
		givenContactUri = bundle.getString("ButtonContactGivenUri");
		givenThumbnailUri = bundle.getString("ButtonContactGivenThumbnail");
		showContact();
	}

	@Override
	public void onClick(View view) {
		if (host == null) {
			return;
		}
		try {
			host.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
				REQUEST_PICK_CONTACT);
		} catch (ActivityNotFoundException e) {
			// No contacts app: nothing to pick from.
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (TextUtils.isEmpty(contactUri)) {
			return false;
		}
		try {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contactUri)));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Reads the picked contact, links it and tells the listener. A cancelled pick is ignored. */
	public void handleActivityResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		ContentResolver resolver = getContext().getContentResolver();
		ContactInfo picked = new ContactInfo();
		long contactId;
		String[] columns = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
		try (Cursor cursor = resolver.query(data.getData(), columns, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			contactId = cursor.getLong(0);
			contactUri = ContactsContract.Contacts.getLookupUri(contactId, cursor.getString(1)).toString();
			picked.displayName = cursor.getString(2);
			thumbnailUri = cursor.getString(3);
		} catch (RuntimeException e) {
			// The picked URI could not be read (no grant): nothing is linked.
			return;
		}
		try {
			readDetails(resolver, contactId, picked);
		} catch (SecurityException e) {
			// Without READ_CONTACTS only the contact itself is linked, without its details.
		}
		if (picked.firstName == null && picked.lastName == null && picked.displayName != null) {
			int space = picked.displayName.lastIndexOf(' ');
			picked.firstName = space > 0 ? picked.displayName.substring(0, space) : picked.displayName;
			picked.lastName = space > 0 ? picked.displayName.substring(space + 1) : null;
		}
		showContact();
		if (listener != null) {
			listener.onContactSelected(picked, new ContactInfo());
		}
	}

	/** Given and family name, mobile phone (else the first phone) and first e-mail. */
	private static void readDetails(ContentResolver resolver, long contactId, ContactInfo info) {
		String id = String.valueOf(contactId);
		try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME},
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				info.firstName = cursor.getString(0);
				info.lastName = cursor.getString(1);
			}
		}
		try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null)) {
			while (cursor != null && cursor.moveToNext()) {
				if (info.phone == null || cursor.getInt(1) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
					info.phone = cursor.getString(0);
				}
			}
		}
		try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				info.email = cursor.getString(0);
			}
		}
	}

	/**
	 * Puts the contact's names into the two fields, when overwrite is set or where a field is
	 * empty. Names the user had typed there are kept in temp.
	 */
	public static void applyContact(ContactInfo saved, ContactInfo temp, EditText first, EditText last, boolean overwrite) {
		temp.firstName = applyName(saved.firstName, first, overwrite);
		temp.lastName = applyName(saved.lastName, last, overwrite);
	}

	private static String applyName(String name, EditText field, boolean overwrite) {
		String typed = field.getText() == null ? "" : field.getText().toString();
		if (name != null && (overwrite || typed.trim().isEmpty())) {
			field.setText(name);
		}
		return typed.trim().isEmpty() ? null : typed;
	}

	/** Shows the linked contact on a badge: its photo, or the placeholder; hidden with no contact. */
	public static void loadBadge(Context context, QuickContactBadge badge, String contactUri, String thumbnailUri) {
		if (TextUtils.isEmpty(contactUri)) {
			badge.assignContactUri(null);
			badge.setImageResource(R.drawable.common_contact_none);
			badge.setVisibility(View.GONE);
			return;
		}
		badge.assignContactUri(Uri.parse(contactUri));
		Bitmap photo = TextUtils.isEmpty(thumbnailUri) ? null : loadPhoto(context, Uri.parse(thumbnailUri));
		if (photo != null) {
			badge.setImageBitmap(photo);
		} else {
			badge.setImageResource(R.drawable.common_contact_linked);
		}
		badge.setVisibility(View.VISIBLE);
	}

	/** The contact's thumbnail photo, or null when it can't be read. */
	public static Drawable loadPhoto(Activity activity, Uri thumbnailUri) {
		Bitmap photo = loadPhoto((Context) activity, thumbnailUri);
		return photo == null ? null : new BitmapDrawable(activity.getResources(), photo);
	}

	private static Bitmap loadPhoto(Context context, Uri thumbnailUri) {
		if (thumbnailUri == null) {
			return null;
		}
		try (InputStream input = context.getContentResolver().openInputStream(thumbnailUri)) {
			return input == null ? null : BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			return null;
		}
	}

	private void showContact() {
		Bitmap photo = TextUtils.isEmpty(contactUri) || TextUtils.isEmpty(thumbnailUri)
			? null : loadPhoto(getContext(), Uri.parse(thumbnailUri));
		if (photo != null) {
			setImageBitmap(photo);
		} else {
			setImageResource(TextUtils.isEmpty(contactUri) ? R.drawable.common_contact_none : R.drawable.common_contact_linked);
		}
	}
}
