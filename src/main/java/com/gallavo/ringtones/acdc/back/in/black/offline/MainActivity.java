/*
 * Builds the app's home screen: a toolbar titled with the app name over a list filled from one
 * string array of screen titles, and a tap starts the activity whose class name sits at the same
 * position in a second array. The remaining overrides answer the base activity's questions about
 * analytics, parent navigation and window styling.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: lists the top-level screens by title and opens the chosen one.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_screen_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The title and class arrays are parallel, so entry i of the titles must belong to the
		// class named at entry i here.
		String name = getResources().getStringArray(R.array.activity_000_screen_classes)[position];
		try {
			// A name with no matching class is caught below, so that tap does nothing instead of
			// crashing.
			startActivity(new Intent(this, Class.forName(name)));
		} catch (ClassNotFoundException e) {
			/* ignored */
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// As the root screen it reports no parent to navigate up to.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
