/*
 * Sets activity_help as the whole screen once the base onCreate has run, and keeps no state of its
 * own.
 */
package com.garvovo.AMWCFree;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows how to use the app, opened from the menus and on the first start.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
