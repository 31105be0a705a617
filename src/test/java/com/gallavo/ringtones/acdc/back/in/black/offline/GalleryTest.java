/*
 * Exercises the photo gallery: Gallery152881 shows a RecyclerView grid of three photos,
 * Gallery152881_Content pages through them in a pager, and FileAssetProvider serves each photo
 * under a content URI made of the provider authority, the asset folder and the file name.
 * Activities are built with Robolectric, menu choices are fed in as RoboMenuItem objects, and
 * started intents are read back from the shadow activity in the order they were started. Photos
 * load without blocking the test, so the tests wait through AppHost.waitFor until a drawable is
 * set before going on. The wallpaper test also covers the denied and the granted answer to the
 * storage permission request.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileNotFoundException;

/** The photo gallery: the thumbnail grid, the viewer, sharing through FileAssetProvider and the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * PROVIDER + FOLDER + a file name is the exact URI shape the tests expect, for example
	 * PROVIDER + FOLDER + "green.jpg" for the photo at position 1.
	 */
	private static final String PROVIDER = "content://com.gallavo.ringtones.acdc.back.in.black.offline.provider.FileAssetProvider/";
	private static final String FOLDER = "Gallery152881/gallery_792606_671848_152881/";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void indexShowsThumbnailsAndATapOpensTheViewerOnThatPhoto() throws Exception {
		Gallery152881 gallery = Robolectric.buildActivity(Gallery152881.class).setup().get();
		RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
		// Measuring with no constraint and laying out at 1000 by 1000 makes the RecyclerView bind
		// its children; without this, getChildAt(1) would return null.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 1000);
		assertEquals(3, grid.getAdapter().getItemCount());
		ImageView thumbnail = (ImageView) grid.getChildAt(1).findViewById(R.id.thumbnail);
		// The thumbnail's drawable is set after the view is bound, so the test waits for it
		// instead of checking at once.
		AppHost.waitFor(() -> thumbnail.getDrawable() != null);

		// A long press offers the photo's share entry (group 3, item id = position).
		RoboMenuItem share = new RoboMenuItem(1);
		// Group 3 picks the share entry and the item id 1 is the grid position, so the shared URI
		// ends in green.jpg.
		share.setGroupId(3);
		gallery.onContextItemSelected(share);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		// The chooser wraps the actual send intent in EXTRA_INTENT, and the provider URI rides in
		// that inner intent's EXTRA_STREAM.
		assertEquals(Uri.parse(PROVIDER + FOLDER + "green.jpg"),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

		grid.getChildAt(1).performClick();
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery152881_Content.class.getName(), started.getComponent().getClassName());
		// The default -1 makes a missing index_position extra fail this check instead of passing
		// as 0.
		assertEquals(1, started.getIntExtra("index_position", -1));
	}

	private Gallery152881_Content viewer(int position) {
		Intent intent = new Intent(app, Gallery152881_Content.class).putExtra("index_position", position);
		// visible() attaches the activity's window, so the pages can be measured and shown.
		return Robolectric.buildActivity(Gallery152881_Content.class, intent).setup().visible().get();
	}

	@Test
	public void viewerShowsThePhotoWithItsCaptionAndTogglesCaptions() throws Exception {
		Gallery152881_Content viewer = viewer(1);
		assertEquals(1, viewer.pager.getCurrentItem());
		// Instantiating item 1 yields the page fragment whose view holds the title, caption and
		// photo of the second photo.
		View page = ((PhotoViewerFragment) viewer.pagerAdapter.instantiateItem(viewer.pager, 1)).getView();
		assertEquals("Green", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A green square", ((TextView) page.findViewById(R.id.caption_text)).getText().toString());
		AppHost.waitFor(() -> ((ImageView) page.findViewById(R.id.photo)).getDrawable() != null);

		// The captions item flips caption visibility, so two selections in a row bring it back to
		// VISIBLE.
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
		assertEquals(View.GONE, page.findViewById(R.id.caption).getVisibility());
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
		assertEquals(View.VISIBLE, page.findViewById(R.id.caption).getVisibility());
	}

	@Test
	public void viewerFitsTheWholePhotoInAPortraitPage() throws Exception {
		Gallery152881_Content viewer = viewer(0);
		View page = ((PhotoViewerFragment) viewer.pagerAdapter.instantiateItem(viewer.pager, 0)).getView();
		View photo = page.findViewById(R.id.photo);
		AppHost.waitFor(() -> ((ImageView) photo).getDrawable() != null);
		// The page is exactly 320 by 414; the photo view fills the width at 320 and takes a 4:3
		// height, 320 × 3 / 4 = 240, so the whole photo fits the portrait page.
		page.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(414, View.MeasureSpec.EXACTLY));
		assertEquals(320, photo.getMeasuredWidth());
		assertEquals(240, photo.getMeasuredHeight());

		// A ratio parent that is no ancestor leaves the space as given.
		AspectRatioImageView other = new AspectRatioImageView(viewer, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ratioParent, "@id/caption").addAttribute(R.attr.widthRatio, "0.5").build());
		((ViewGroup) viewer.findViewById(android.R.id.content)).addView(other);
		// Given an exact 100 by 50 pixels, the view keeps the 100-pixel width despite widthRatio
		// 0.5, because its ratio parent is not one of its ancestors.
		other.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		assertEquals(100, other.getMeasuredWidth());
	}

	@Test
	public void shareOffersTheProviderUriWhichOpensTheAsset() throws Exception {
		Gallery152881_Content viewer = viewer(2);
		// The share item in the viewer opened at position 2 offers blue.jpg.
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse(PROVIDER + FOLDER + "blue.jpg"), stream);

		// The descriptor's length, the query's SIZE column and the reported jpeg type all describe
		// the same 737-byte asset.
		try (AssetFileDescriptor afd = app.getContentResolver().openAssetFileDescriptor(stream, "r")) {
			assertEquals(737, afd.getLength());
		}
		try (Cursor cursor = app.getContentResolver().query(stream, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(737, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
			assertEquals("image/jpeg", app.getContentResolver().getType(stream));
		}
	}

	@Test
	public void providerRefusesAMissingAsset() throws Exception {
		// none.jpg names no asset in the folder.
		Uri missing = Uri.parse(PROVIDER + FOLDER + "none.jpg");
		try {
			app.getContentResolver().openAssetFileDescriptor(missing, "r");
			fail();
		} catch (FileNotFoundException e) {
			// The failure message is "Unable to open " followed by the whole URI.
			assertEquals("Unable to open " + missing, e.getMessage());
		}
		// A query for a missing asset still returns a cursor, but one without a SIZE column, so
		// getColumnIndex gives -1.
		try (Cursor cursor = app.getContentResolver().query(missing, null, null, null, null)) {
			assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
		}
	}

	@Test
	public void setAsWallpaperExportsThePhotoAndOffersTheChooserOnceStorageIsGranted() throws Exception {
		Gallery152881_Content viewer = viewer(0);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.set_as_wallpaper));
		// Without the storage permission, the wallpaper item starts a permission request instead
		// of exporting.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(viewer).getNextStartedActivity().getAction());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
		// Denied: nothing is exported.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AC/DC Tone");
		viewer.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		// After a denied answer, no wallpaper.jpg is written to the AC/DC Tone folder under the
		// public Pictures directory.
		assertFalse(new File(folder, "wallpaper.jpg").exists());

		// The permission is granted on the application as well as reported GRANTED in the result,
		// so both agree when the viewer goes on.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		viewer.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		// After the grant, wallpaper.jpg is written with 737 bytes, and a chooser follows.
		assertEquals(737, new File(folder, "wallpaper.jpg").length());
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertNotNull(chooser);
		// The chooser wraps an ATTACH_DATA intent, which offers the exported photo to other apps
		// as wallpaper.
		assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
