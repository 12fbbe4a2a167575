package com.apache.fab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * Round floating action button: an ImageButton on an oval background in the theme's accent colour,
 * raised by an elevation, with its icon tinted white. The icon comes from android:src or setIcon.
 */
public class FloatingActionButton extends ImageButton {

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int accent = resolveColor(context, androidx.appcompat.R.attr.colorAccent, 0xFFFF4081);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_pressed}, oval(darker(accent)));
		background.addState(new int[]{-android.R.attr.state_enabled}, oval(Color.GRAY));
		background.addState(new int[0], oval(accent));
		setBackground(background);
		setScaleType(ScaleType.CENTER);
		setImageTintList(ColorStateList.valueOf(Color.WHITE));
		setElevation(6 * getResources().getDisplayMetrics().density);
	}

	/** Shows the drawable resource as the button's icon. */
	public void setIcon(int drawableRes) {
		setImageResource(drawableRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always a circle of 56dp unless the layout gives an exact size.
		int size = Math.round(56 * getResources().getDisplayMetrics().density);
		int width = resolveSize(size, widthMeasureSpec);
		int height = resolveSize(size, heightMeasureSpec);
		int side = Math.min(width, height);
		setMeasuredDimension(side, side);
	}

	private static GradientDrawable oval(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(color);
		return drawable;
	}

	private static int darker(int color) {
		return Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
	}

	private static int resolveColor(Context context, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return fallback;
	}
}
