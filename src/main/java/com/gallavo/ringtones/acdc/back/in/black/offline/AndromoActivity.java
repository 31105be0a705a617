/*
 * Runs the creation steps every screen shares, in a fixed order: the detail style goes onto the
 * theme, then super.onCreate, then the subclass layout, then the action bar setup, and last a page
 * view is logged. The Up item turns the first parent class name into a class through ParentChecker
 * and brings that screen back on top of the task.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass hooks set the layout and say whether the screen has a
 * toolbar and whether Up leads back to its parent, the first class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate and setContentView, so the style is already in the theme
		// when the layout is inflated.
		if (isDetailActivity()) {
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		// Null when the theme has no action bar; then Up is neither enabled nor hidden.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette swatch is extracted: -1 keeps the controls' background and theme colours.
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Called once the toolbar colours are known: background is -1 when there is none, text is
	 * -1 when the toolbar theme gives the colour.
	 */
	protected void onToolbarSwatchReady(int background, int text) {
	}

	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up acts here only when the parent is reachable; otherwise, or when the parent class
		// cannot be loaded, the item falls through to the default handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Class<?> parent = ParentChecker.getParentClass(this);
			if (parent != null) {
				// CLEAR_TOP with SINGLE_TOP brings back a parent instance already in the task and
				// drops the screens above it, instead of stacking a new parent; finish() then
				// removes this screen as well.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen's parent can be reached: its first parent class exists and is not
	 * the screen itself.
	 */
	public static class ParentChecker {

		/**
		 * Reachability depends only on the activity being an AndromoActivity whose getParentClass
		 * gives a class.
		 */
		public boolean isReachable(Activity activity, String navigationStyle) {
			return activity instanceof AndromoActivity && getParentClass((AndromoActivity) activity) != null;
		}

		static Class<?> getParentClass(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			// Only the first name counts. A null or empty array, or a first name equal to the
			// screen's own class, means no parent, so a screen never leads Up to itself. Example:
			// a screen X whose array is {X} gets null.
			if (names == null || names.length == 0 || names[0].equals(activity.getClass().getName())) {
				return null;
			}
			try {
				// A name that cannot be loaded gives null instead of an exception, so Up falls
				// back to the default handling.
				return Class.forName(names[0]);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}
}
