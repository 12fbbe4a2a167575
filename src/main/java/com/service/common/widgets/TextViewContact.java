package com.service.common.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a phone number or an e-mail address as a link: a tap dials the number or writes a mail
 * to the address. The text is the bare value, so it can be shared as it is; the label goes into
 * the content description. With no value the view is hidden.
 */
public class TextViewContact extends TextView implements View.OnClickListener {

	private Uri target;
	private String action;

	public TextViewContact(Context context) {
		this(context, null);
	}

	public TextViewContact(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/** Shows the phone number; returns false and hides the view when there is none. */
	public boolean setPhone(String phone, int labelRes) {
		return show(phone, labelRes, Intent.ACTION_DIAL, phone == null ? null : Uri.fromParts("tel", phone.trim(), null));
	}

	/** Shows the e-mail address; returns false and hides the view when there is none. */
	public boolean setEmail(String email, int labelRes) {
		return show(email, labelRes, Intent.ACTION_SENDTO, email == null ? null : Uri.fromParts("mailto", email.trim(), null));
	}

	private boolean show(String value, int labelRes, String action, Uri target) {
		if (value == null || TextUtils.isEmpty(value.trim())) {
			this.target = null;
			setText("");
			setVisibility(View.GONE);
			return false;
		}
		this.action = action;
		this.target = target;
		setText(value.trim());
		setPaintFlags(getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
		setContentDescription(labelRes != 0 ? getContext().getString(labelRes) + " " + value.trim() : value.trim());
		setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void onClick(View view) {
		if (target == null) {
			return;
		}
		Intent intent = new Intent(action, target);
		if (!(getContext() instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No dialer or mail app on this device: the value stays readable on screen.
		}
	}
}
