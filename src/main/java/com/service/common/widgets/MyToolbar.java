package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/** The toolbar of a detail screen, declared in its layout; its sections are set by the screen. */
public class MyToolbar extends Toolbar {

	public MyToolbar(Context context) {
		super(context);
	}

	public MyToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
