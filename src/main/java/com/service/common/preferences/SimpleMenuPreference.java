package com.service.common.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A preference whose click shows a small popup menu under its row. The screen fills the menu
 * from getSimpleMenu() on each click, sets the item listener and calls showSimpleMenu().
 */
@SuppressWarnings("deprecation")
public class SimpleMenuPreference extends android.preference.Preference {

	private View rowView;
	private PopupMenu popup;
	private PopupMenu.OnMenuItemClickListener menuListener;

	public SimpleMenuPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if (rowView != view) {
			rowView = view;
			popup = null;
		}
	}

	/** The popup's menu, emptied, so that each click adds its items once. */
	public Menu getSimpleMenu() {
		Menu menu = getPopup().getMenu();
		menu.clear();
		return menu;
	}

	public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
		menuListener = listener;
		getPopup().setOnMenuItemClickListener(listener);
	}

	public void showSimpleMenu() {
		getPopup().show();
	}

	private PopupMenu getPopup() {
		if (popup == null) {
			View anchor = rowView != null ? rowView : new View(getContext());
			popup = new PopupMenu(getContext(), anchor);
			popup.setOnMenuItemClickListener(menuListener);
		}
		return popup;
	}
}
