package com.synevia.izon.ui;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * A DrawerLayout that never handles the back key. Returning false reports the key as unhandled, so
 * the activity's own back handling still runs.
 */
public class StemDrawerLayout extends DrawerLayout {

	public StemDrawerLayout(Context context) {
		super(context);
	}
	
	public StemDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StemDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// prevent back button from toggling the navigation drawer using key up
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) return false;
		return super.onKeyUp(keyCode, event);
	}
	
	// prevent back button from toggling the navigation drawer using key down
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) return false;
		return super.onKeyDown(keyCode, event);
	}
	
}
