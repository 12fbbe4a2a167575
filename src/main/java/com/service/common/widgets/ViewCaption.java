package com.service.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Caption above a block of a detail screen: its text (android:text) in bold, in the theme's accent
 * colour, underlined by a thin rule across the whole width. The screen hides it with its block.
 */
public class ViewCaption extends TextView {

	private final Paint rule = new Paint();

	public ViewCaption(Context context) {
		this(context, null);
	}

	public ViewCaption(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(getTypeface(), Typeface.BOLD);
		TypedValue value = new TypedValue();
		int color = 0xFF3F51B5;
		if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			color = value.data;
		}
		setTextColor(color);
		rule.setColor(color);
		rule.setStrokeWidth(getResources().getDisplayMetrics().density);
		int pad = Math.round(4 * getResources().getDisplayMetrics().density);
		setPadding(getPaddingLeft(), getPaddingTop() + pad, getPaddingRight(), getPaddingBottom() + pad);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() - rule.getStrokeWidth();
		canvas.drawLine(0, y, getWidth(), y, rule);
	}
}
