/*
 * Resolves the app's only launcher activity, checks that it is MainActivity, then clicks every row
 * of its list and expects each click to start the class named at the same position of
 * R.array.activity_000_screen_classes. The printed title and rows only go to the test log.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** The start: the launcher opens the root screen, which lists the screens and opens the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensRootScreenWhichListsAndOpensScreens() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// Exactly one activity of this package answers the launcher intent.
		assertEquals(1, found.size());
		Class<? extends android.app.Activity> root = Class.forName(found.get(0).activityInfo.name).asSubclass(android.app.Activity.class);
		assertEquals(MainActivity.class, root);

		MainActivity activity = (MainActivity) Robolectric.buildActivity(root, launcher).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_screen_classes);
		System.out.println("Screen: " + activity.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		assertEquals(classes.length, list.getCount());
		for (int i = 0; i < classes.length; i++) {
			// The click passes no view and uses the index as both position and id; each started
			// intent is taken off the queue in order, so the next click's intent is read next.
			list.performItemClick(null, i, i);
			Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
			assertEquals(classes[i], started.getComponent().getClassName());
		}
	}
}
