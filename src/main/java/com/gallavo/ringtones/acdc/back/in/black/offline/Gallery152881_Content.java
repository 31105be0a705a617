/*
 * Shows the gallery's photos, which are stored as app assets, in a swipeable pager with one
 * PhotoViewerFragment per page, a caption toggle, sharing and a set-as-wallpaper action. File
 * names, titles and captions come from parallel string-array resources indexed by page position,
 * and getPhotoAssetPath turns a position into the asset path used for sharing and export. The
 * captionsVisible flag is shared state: it is saved and restored across recreation, baked into new
 * fragments, and pushed to live fragments through the adapter's weak-reference map. Setting a
 * wallpaper always starts in ensureStoragePermission, which calls setAsImage at once or after
 * onRequestPermissionsResult reports a grant. setAsImage either streams the asset into
 * WallpaperManager or exports it to the Pictures folder and offers a "set as" chooser. A receiver
 * registered in onCreate and unregistered in onDestroy shows a toast when the wallpaper changes
 * while a direct set is pending.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@android.annotation.TargetApi(11)
@SuppressWarnings("unused")
public class Gallery152881_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int selectedPosition = -1;
	
	/**
	 * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
	 */
	private boolean restorePosition = true;
	/**
	 * Fixed at construction from DeviceCheck; when false the wallpaper menu items are left out and
	 * setAsImage does nothing.
	 */
	private boolean wallpaperSupported = !DeviceCheck.isWallpaperRestricted();
	/**
	 * Gates the share context item, the share toolbar action and createShareIntent.
	 */
	private boolean shareEnabled = true;
	/**
	 * Caption state for a fresh start; when false the captions menu item is also removed.
	 */
	private boolean captionsEnabledByDefault = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set to true only just before a direct WallpaperManager.setStream call, so the receiver
	 * toasts only for changes this activity started; cleared by the receiver or when setStream
	 * throws.
	 */
	private boolean wallpaperPending = false;
	private boolean captionsVisible = captionsEnabledByDefault;
	/**
	 * Obtained in onCreate and handed to every fragment that getItem builds; null until then.
	 */
	private ImageCache photoRequestManager = null;
	/**
	 * Set to 2 in ensureStoragePermission, matching case 2 in onRequestPermissionsResult.
	 */
	private int storagePermissionRequestCode;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static final AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

	private Uri exportPhotoToPictures(int index, boolean isWallpaper)
	{
		Uri photoUri = null;

		String assetPath = getPhotoAssetPath(index);

		if(assetPath != "")
		{
			Uri uri = Uri.parse(assetPath);
			String filename = "";
			String extension = "";

			if(uri != null)
			{
				String segment = uri.getLastPathSegment();
				filename = segment;

				// The extension keeps its dot: segment "photo.png" gives ".png", and for a
				// wallpaper the base name then becomes "wallpaper", so the file is wallpaper.png
				// or a numbered variant.
				extension = segment.substring(segment.lastIndexOf("."));

				if(isWallpaper)
				{
					if(segment != null && !"".equals(segment))
					{
						extension = segment.substring(segment.lastIndexOf("."));
						filename = "wallpaper";
					}
					else
					{
						filename = "wallpaper";
						extension = ".jpg";
					}
				}
				else
				{
					if(segment == null || "".equals(segment))
					{
						filename = "image";
						extension = ".jpg";
					}
				}

				File destination;

				// getExternalStoragePublicDirectory exists from API 8; older releases build the
				// same Pictures path by hand from the storage root.
				if(Build.VERSION.SDK_INT >= 8)
					destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "AC/DC Tone");
				else
					destination = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AC/DC Tone");

				// mkdirs also creates missing parent folders; if it fails, opening the target file
				// fails later with an IOException that the copy step catches.
				if(!destination.exists())
					destination.mkdirs();

				String destinationPath = destination.getAbsolutePath();

				String targetUrl = null;

				if(destinationPath != null)
					targetUrl = uniqueFileUrl(destinationPath, filename, extension);

				File targetFile = null;
				if(targetUrl != null)
				{
					// photoUri is set as soon as a target name exists, so it is returned even when
					// the copy below throws; the partial file is then deleted.
					uri = photoUri = Uri.parse(targetUrl);
					if(uri != null) targetFile = new File(uri.getPath());
				}
				else
				{
					uri = null;
				}

				if(targetFile != null)
				{
					// copy asset file to filesystem
					try
					{
						// openFd works only for assets stored uncompressed in the APK; for a
						// compressed asset it throws, which lands in the catch below.
						AssetFileDescriptor descriptor = getResources().getAssets().openFd(assetPath);
						copyAssetToFile(descriptor, targetFile);
						// The scan adds the file to the media store, where setAsImage later looks
						// it up by path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					}
					catch(IOException e)
					{
						e.printStackTrace();
						targetFile.delete();
					}
				}
			}
		}

		return photoUri;
	}

	// appends a counter to the file name until no such file exists
	private static String uniqueFileUrl(String directory, String filename, String extension)
	{
		String url;

		String testFile = filename + extension;
		File testUrl = new File(directory, testFile);

		int counter = 0;

		while(testUrl.exists())
		{
			counter++;
			testFile = filename + counter + extension;
			testUrl = new File(directory, testFile);
		}

		url = "file://" + directory + File.separator + testFile;
		return url;
	}

	/**
	 * Receives system wallpaper-change broadcasts; it toasts only while wallpaperPending is true
	 * and then clears the flag, so a later unrelated change is ignored.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Entry point for setting the current page as wallpaper. It runs setAsImage at once when write
	 * access is granted; otherwise it asks for access. After an earlier denial it first shows an
	 * explanation dialog whose OK button repeats the request. The answer arrives in
	 * onRequestPermissionsResult under code 2.
	 */
	private void ensureStoragePermission()
	{
		storagePermissionRequestCode = 2;
		// permission not yet granted, request
		if(ContextCompat.checkSelfPermission(Gallery152881_Content.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(Gallery152881_Content.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// explain why we need permission after first denial
				String message = getString(R.string.file_save_permission_request);

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery152881_Content.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
								break;
							default:
								break;
						}
					}
				};

				// Cancel uses the same listener and falls into the default case, so it only
				// dismisses the dialog.
				final AlertDialog.Builder builder = new AlertDialog.Builder(Gallery152881_Content.this).
						setMessage(message).
						setPositiveButton(android.R.string.ok, listener).
						setNegativeButton(android.R.string.cancel, listener);
				builder.create().show();
			}
			else
			{
				// show system permission request dialog
				ActivityCompat.requestPermissions(Gallery152881_Content.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else
		{
			// permission already granted
			setAsImage(pager.getCurrentItem());
		}
	}

	/**
	 * Pushes caption state to the fragment at position; positions outside the page range are
	 * ignored, such as index+1 while scrolling on the last page. instantiateItem returns the
	 * fragment the adapter already holds for that position or builds one, and records it in the
	 * fragments map.
	 */
	private void updateFragmentCaptions(int position, boolean visible, boolean totalRebind)
	{
		// if position is within range of existing fragment set
		if(position >= 0 && position < pagerAdapter.getCount())
		{
			// update caption state on fragment
			final PhotoViewerFragment photoFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

			if(photoFragment != null)
				photoFragment.setCaptionVisible(visible, totalRebind);
		}
	}

	/**
	 * One page per entry of the photo-files array. The fragments map keeps weak references by
	 * position so the caption toggle can reach live fragments without keeping destroyed ones in
	 * memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			final Resources resources = getResources();
			String[] photoFiles = (resources != null)? resources.getStringArray(R.array.Gallery152881_photo_files) : null;

			// The page count is the length of the photo-files array, read again from resources on
			// each call.
			return photoFiles.length;
		}

		/**
		 * Builds a fragment from the three parallel arrays at the same index, so the title and
		 * caption arrays must be at least as long as the photo array. The current captionsVisible
		 * is baked in here; later toggles reach the fragment through setCaptionVisible.
		 */
		@Override
		public Fragment getItem(int position)
		{
			PhotoViewerFragment photoFragment = null;

			Resources resources = getResources();

			if(resources != null)
			{
				String[] photoFiles = resources.getStringArray(R.array.Gallery152881_photo_files);
				String[] titleFiles = resources.getStringArray(R.array.Gallery152881_photo_titles);
				String[] captionFiles = resources.getStringArray(R.array.Gallery152881_photo_captions);

				if(photoFiles != null && titleFiles != null && captionFiles != null)
				{
					photoFragment = PhotoViewerFragment.newInstance("Gallery152881/gallery_792606_671848_152881/" + photoFiles[position], titleFiles[position], captionFiles[position], captionsVisible, photoRequestManager);
				}
			}

			return photoFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The base adapter returns either a fragment it already holds or a new one from
			// getItem; either way it replaces the older map entry for this position.
			Object fragment = super.instantiateItem(container, position);

			if(fragment != null)
			{
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

				WeakReference<Fragment> existing = fragments.get(position);
				if(existing != null)
					existing.clear();

				fragments.put(position, new WeakReference<Fragment>(photoFragment));
			}

			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object fragment)
		{
			super.destroyItem(container, position, fragment);

			// The map entry stays but its referent is cleared, so a later lookup for this position
			// gets a reference whose get() returns null.
			WeakReference<Fragment> existing = fragments.get(position);
			if(existing != null)
				existing.clear();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	/**
	 * Maps the two unpinned detail styles to their pinned counterparts; any other style passes
	 * through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		int resId = super.getDetailOverridesResId();

		if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if(resId == R.style.DetailOverrides_UnpinnedNoImage)
			return R.style.DetailOverrides_PinnedNoImage;
		else
			return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		boolean handleCustomWindowColor = false;
		return handleCustomWindowColor;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery152881_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery152881_activity_title);

		// Caption state is settled before the adapter exists, so the first fragments are built
		// with the right value.
		if(savedInstanceState != null)
		{
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else
		{
			if(captionsEnabledByDefault)
				captionsVisible = true;
			else
				captionsVisible = false;
		}

		// Set before the adapter is attached, so fragments built by getItem receive the cache.
		photoRequestManager = ImageCache.getInstance(this);

		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		// set up image gallery
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// A 16dp gap between pages, converted to pixels; for example, 32px at a density of 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		int position = -1;
		if(restorePosition)
		{
			Bundle extras = getIntent().getExtras();
			if(extras != null)
				position = extras.getInt("index_position", -1);
			// -1 means no extra was given, so the pager stays on its first page; false jumps to
			// the page without a scroll animation.
			if(position != -1)
				pager.setCurrentItem(position, false);
		}

		// Load ads into the content ad layout
		LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adContainerView);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Items are told apart by group id (1 is wallpaper, 3 is share), which onContextItemSelected
	 * switches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if(wallpaperSupported)
		{
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if(shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int currentPosition = pager.getCurrentItem();
		if(currentPosition != -1)
		{
			switch(item.getGroupId())
			{
				case 1:
					if(wallpaperSupported)
						ensureStoragePermission();
					handled = true;
					break;
				// Group 2 is consumed without any action; this menu never adds an item in that
				// group.
				case 2:
					handled = true;
					break;
				case 3:
					if(shareEnabled)
					{
						Intent shareIntent = createShareIntent(currentPosition);
						if(shareIntent != null)
							startActivity(shareIntent);
					}
					handled = true;
					break;
			}
		}

		// Anything not matched here goes to the superclass, including every item when
		// currentPosition is -1.
		if(!handled)
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * While a page is being dragged, both the page at index and the page entering at index+1 can
	 * be on screen, so both get the current caption state.
	 */
	@Override
	public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels)
	{
		updateFragmentCaptions(index, captionsVisible, false);
		updateFragmentCaptions(index + 1, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int position)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		pager.pendingState = null;
		updateFragmentCaptions(position, captionsVisible, false);
	}

	/**
	 * Inflates the captions and wallpaper items and removes those that are turned off. Share is
	 * added in code as a toolbar action that is always shown, with an icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if(menu != null)
		{
			if(!captionsEnabledByDefault)
				menu.removeItem(R.id.captions);

			if(!wallpaperSupported)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if(shareEnabled)
		{
			// Uses the R.id.share id that onOptionsItemSelected matches.
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

			// 2 = SHOW_AS_ACTION_ALWAYS
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.captions:
				// The shared flag is flipped first, so fragments that getItem creates later start
				// with the new state.
				captionsVisible = !captionsVisible;

				int currentItem = pager.getCurrentItem();

				// The visible page gets a full rebind (true); the loop below updates the other
				// live fragments without one.
				updateFragmentCaptions(currentItem, captionsVisible, true);

				for(int i = 0; i < pagerAdapter.getCount(); i++)
				{
					// Positions never instantiated have no entry, and destroyed ones return null
					// from get(), so both are skipped.
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragments.get(i);
					PhotoViewerFragment photoFragment = (fragmentRef != null) ? (PhotoViewerFragment) fragmentRef.get() : null;
					if(i != currentItem && photoFragment != null)
						photoFragment.setCaptionVisible(captionsVisible, false);
				}
				handled = true;
				break;
			case R.id.set_as_wallpaper:
				ensureStoragePermission();
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent(pager.getCurrentItem()));
				handled = true;
				break;
		}

		if(!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Code 2 is the storage request from ensureStoragePermission; on a grant it goes on with
	 * setAsImage for whichever page is current now. A denial, or an empty result from a cancelled
	 * request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsImage(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Reads the same key as onCreate and sets the flag before the superclass restores view
		// state.
		if(savedInstanceState != null)
		{
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(outState != null)
		{
			// Saved under "CaptionState", the key that onCreate and onRestoreInstanceState read
			// back.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Returns a chooser that wraps an ACTION_SEND for the page's asset, or null when sharing is
	 * off or the position has no asset path.
	 */
	private Intent createShareIntent(int position)
	{
		Intent shareIntent = null;

		if(shareEnabled)
		{
			if(shareEnabled)
			{
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				String assetPath = getPhotoAssetPath(position);

				if(assetPath != "")
				{
					// The receiving app reads the asset through the app's file-asset content
					// provider, whose URI ends in the asset path, so sharing writes no file.
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.gallavo.ringtones.acdc.back.in.black.offline.provider.FileAssetProvider/" + assetPath));

				}
				else
					shareIntent = null;
			}
			else
				shareIntent = null;

			if(shareIntent != null)
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
		}

		return shareIntent;
	}

	/**
	 * Returns "" for a position outside the array, and callers check for that to skip their
	 * action. For example, position 2 with entry "c.jpg" gives
	 * "Gallery152881/gallery_792606_671848_152881/c.jpg", the same prefix that getItem uses.
	 */
	private String getPhotoAssetPath(int position)
	{
		String assetPath = "";

		String[] filenames = getResources().getStringArray(R.array.Gallery152881_photo_files);
		if(position >= 0 && position < filenames.length && filenames[position] != "")
			assetPath = "Gallery152881/gallery_792606_671848_152881/" + filenames[position];

		return assetPath;
	}

	/**
	 * Takes one of two routes. Below API 9 with no chooser available, the asset is streamed
	 * straight into WallpaperManager. Otherwise the asset is exported to Pictures and a content
	 * URI for it is offered through an ACTION_ATTACH_DATA chooser. If no activity can take that
	 * chooser, the ChooserHelper fallback is shown when available, or else a direct
	 * WallpaperManager set is tried.
	 */
	private void setAsImage(int position)
	{
		Uri photoDataUri = null;

		if(wallpaperSupported)
		{
			// below API 9: set the wallpaper directly from the asset
			if(Build.VERSION.SDK_INT < 9 && !ChooserHelper.canUseChooser())
			{
				String assetPath = getPhotoAssetPath(position);

				if(assetPath != "")
				{
					// try-with-resources closes the asset stream whether setStream succeeds or
					// throws.
					try(InputStream wallpaperImage = getResources().getAssets().open(assetPath))
					{
						// Set before setStream so the wallpaper-change broadcast that follows
						// finds the flag true.
						wallpaperPending = true;
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(wallpaperImage);
					}
					catch(IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(wallpaperSupported)
			{
				// export the image and offer a "set as" chooser
				String assetPath = getPhotoAssetPath(position);

				if(assetPath != "")
				{
					Uri uri = exportPhotoToPictures(position, wallpaperSupported);

					File uriFile = new File(uri.getPath());
					String filePath = uriFile.getAbsolutePath();

					final String[] filePathColumn = {MediaStore.Images.Media._ID};
					ContentResolver cr = this.getContentResolver();
					Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, MediaStore.Images.Media.DATA + "=? ", new String[] {filePath}, null);

					if(cursor != null && cursor.moveToFirst())
					{
						int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
						int _id = cursor.getInt(columnIndex);
						photoDataUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(_id));
					}
					else if(Build.VERSION.SDK_INT >= 29)
					{
						// From API 29 MediaStore refuses rows by file path; the chooser gets the
						// photo through the app's asset provider instead.
						photoDataUri = Uri.parse("content://com.gallavo.ringtones.acdc.back.in.black.offline.provider.FileAssetProvider/" + assetPath);
					}
					else if(uriFile.exists())
					{
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						// Below API 29, when the row does not exist yet (for example before the
						// scan finishes), a row is inserted for the path directly.
						photoDataUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if(cursor != null)
						cursor.close();

					if(photoDataUri != null)
					{
						Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						setAsIntent.setDataAndType(photoDataUri, "image/*");
						setAsIntent.putExtra("mimeType", "image/*");
						// Lets the app picked from the chooser open the content URI.
						setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						setAsIntent = Intent.createChooser(setAsIntent, this.getString(R.string.set_as_chooser_title));
						setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						try
						{
							startActivity(setAsIntent);
						}
						catch(ActivityNotFoundException ex)
						{
							if(ChooserHelper.hasFallback())
							{
								ChooserHelper.showFallback(this);
							}
							else
							{
								try
								{
									if(assetPath != "")
									{
										try(InputStream wallpaperImage = getResources().getAssets().open(assetPath))
										{
											wallpaperPending = true;
											WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
											wallpaperManager.setStream(wallpaperImage);
										}
										catch(IOException e)
										{
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch(NullPointerException e)
								{
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Streams the asset into target in 8 KB chunks, truncating any existing content; a 20000-byte
	 * asset is copied in reads of 8192, 8192 and 3616 bytes. Read and write errors are printed and
	 * rethrown so the caller can delete the file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor source, File target)
			throws IOException
	{
		InputStream is = null;
		OutputStream os = null;

		try
		{
			byte buffer[] = new byte[8192];
			int count;

			is = new BufferedInputStream(source.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(target));
			while((count = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, count);
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			throw ioe;
		}
		finally
		{
			try
			{
				if(is != null) is.close();
				// Closing os flushes the last buffered bytes to the file; without it, the file's
				// last bytes could be lost.
				if(os != null) os.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}
}
