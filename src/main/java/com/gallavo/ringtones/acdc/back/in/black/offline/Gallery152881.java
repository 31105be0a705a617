/*
 * Shows a grid of photo thumbnails packaged as app assets, opens a detail screen when one is
 * tapped, and offers wallpaper and share actions from a long-press context menu. The nested
 * adapter reads thumbnail file names from a string array and fills each cell through the shared
 * image cache. Each view holder reports taps and builds the context menu: the adapter position
 * becomes the menu item id, and the group id picks the action. onContextItemSelected handles the
 * menu choice; the wallpaper action first needs storage permission and keeps the position in
 * pendingPosition until onRequestPermissionsResult can resume it. A receiver registered in
 * onCreate and unregistered in onDestroy shows a toast when a wallpaper change follows a request
 * from this instance.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An activity class used for the display of the photo index of the Image Gallery.
 */
public class Gallery152881 extends AndromoActivity implements ItemClickListener {
    /* Wallpaper functionality variables */
    private static boolean wallpaperSupported = !DeviceCheck.isWallpaperRestricted();
    
    /* Share functionality variables */
    private static boolean shareEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the key "material" as given.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* Index grid adapter holding the thumbnails */
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
        /* Array holding the thumbnail filenames */
        String[] files;
        Resources resources;
        private ImageCache imageCache = null;
        private int thumbnailSize;
        private final LayoutInflater inflater;
        private ItemClickListener clickListener;

        /**
         * Positions in this thumbnail array are also used as indexes into the full-size array read
         * by getPhotoAssetPath, so both arrays must list photos in the same order, and the
         * full-size array needs at least as many entries.
         */
        int fileArrayId = R.array.Gallery152881_photo_index_files;

        /**
         * The file list is read once here. size is the square edge in pixels that onCreate
         * computes and passes to every view holder, and listener receives adapter positions on
         * tap.
         */
        public PhotoIndexAdapter(Context context, int size, ItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            files = resources.getStringArray(fileArrayId);

            thumbnailSize = size;
            clickListener = listener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the holder's view itself;
            // attaching here would add it to the parent twice.
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder)(viewHolder);
            if(photoViewHolder != null && photoViewHolder.thumbnail != null) {
                // Uses the same asset folder as getPhotoAssetPath but takes the name from the
                // thumbnail array; for example, an entry "a.jpg" at this position resolves to the
                // folder plus "/a.jpg".
                String asset = "Gallery152881/gallery_792606_671848_152881/" + files[position];
                ThumbnailLoader loader = new ThumbnailLoader(photoViewHolder.thumbnail, asset);
                // The tag records which asset the view is waiting for; it is cleared below when
                // the cached drawable can be shown at once.
                photoViewHolder.thumbnail.setTag(asset);
                // A non-null result is a cache hit that is displayed immediately; a null result
                // leaves the tag in place and leaves the image to the loader passed in.
                BitmapDrawable bitmap = imageCache.getBitmap(asset, loader);
                if(bitmap != null) {
                    photoViewHolder.thumbnail.setImageDrawable(bitmap);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final int getItemCount() {
            // The thumbnail array alone decides how many cells exist, so every bound position is a
            // valid index into files.
            return files.length;
        }

        /**
         * Holds one grid cell, forwards taps to the listener, and builds the long-press menu for
         * that cell.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements
                View.OnCreateContextMenuListener, View.OnClickListener {
            ImageView thumbnail = null;

            private ItemClickListener clickListener;

            public PhotoViewHolder(View itemView, int size, ItemClickListener listener) {
                super(itemView);

                clickListener = listener;

                itemView.setOnClickListener(this);
                // The context menu listener is registered only when at least one action is
                // available, so with wallpaper and share both off a long press shows no menu.
                if (wallpaperSupported || shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);

                thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
                if(thumbnail != null) {
                    // Forces each thumbnail into a size × size square so each cell matches the
                    // column width computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View v) {
                if(clickListener != null) {
                    // The position is read at click time, so it reflects the holder's current
                    // binding and not the one it had when it was created.
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            /**
             * The item id carries the adapter position and the group id picks the action (1
             * wallpaper, 3 share); onContextItemSelected reads both back.
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                /* Open the context menu on a long click */
                int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                /* Add a context menu item for setting the photo as a wallpaper */
                if(wallpaperSupported) {
                    menu.add(1, /* this group */
                            /* menuId */ position,
                            /* no explicit order */ 0,
                            R.string.photo_context_menu_wallpaper);
                }

                if(shareEnabled) {
                    // Group 3 is the id onContextItemSelected handles as share.
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

    }

    PhotoIndexAdapter adapter;

    /**
     * Both values stay 0 until onCreate derives them from the display size.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;

    /**
     * 1 selects a grid with columnCount columns; 0 or any other value gives a single-column list.
     */
    private int layoutType = 1;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /* Permission request code used when asking for storage access */
    int storagePermissionRequestCode;

    /**
     * -1 means not yet loaded; onCreate then fills it from ConfigProvider.
     */
    int selectedPosition = -1;
    private int restoreIndex = -1;
    /**
     * Keeps the chosen photo across the permission request, whose result arrives later in a
     * separate callback.
     */
    private int pendingPosition;

    /**
     * Set just before a direct WallpaperManager write and cleared on failure or after the toast,
     * so wallpaper changes made elsewhere produce no confirmation.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver =
            new WallpaperReceiver();

    /**
     * Listens for the system wallpaper-changed broadcast registered in onCreate; only the pending
     * flag decides whether this instance shows its toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            /* If the request was made by us (i.e. from one of context menus of this gallery),
             * specifically issued by this instance of the gallery, then show a message confirming
             * the success of the operation
             */
            if (wallpaperPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();

                /* Make sure we do not display the message twice */
                wallpaperPending = false;
            }
        }
    }

    /* A function to export an asset out of the APK, onto the user's photo directory
     * in the user's external storage
     */
    private Uri exportPhoto(int position, boolean isWallpaper) {
        // Produces a file URI for the copied photo in a subfolder of the public pictures
        // directory. It returns null when no output path could be made, and the uri stays null
        // when the asset path is empty. On an IOException during the copy, the partial file is
        // deleted.
        Uri uri = null;
        File file = null;
        
        /* Identify the file to be exported */
        String asset = getPhotoAssetPath(position);

        // An empty string from getPhotoAssetPath means the array entry names no photo, and nothing
        // is exported.
        if (asset != "") {
            /* Generate the output file's URI */
            uri = Uri.parse(asset);
            if (uri != null) {
                /* Parse out the filename and the extension */
                String lastSegment = uri.getLastPathSegment();
                // The extension keeps its dot, so a segment "sunset.jpg" gives ".jpg".
                String extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                // A wallpaper export replaces the base name with "wallpaper" and keeps the
                // extension, so "sunset.jpg" becomes wallpaper.jpg, then wallpaper1.jpg on the
                // next export. A share export keeps the original name.
                if(isWallpaper) {
                    if(lastSegment != null && !"".equals(lastSegment)) {
                        extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                        lastSegment = "wallpaper";
                    } else {
                        lastSegment = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (lastSegment == null || "".equals(lastSegment)) {
                    lastSegment = "image";
                    extension = ".jpg";
                }

                /* Make sure we can accept the file, i.e. the target directory exists
                 * in the user's photo directory of the user's external storage
                 */
                File sdCard;
                // From API 8 the standard public Pictures directory is used; older devices build
                // the same Pictures path under the storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    sdCard = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "AC/DC Tone");
                else
                    sdCard = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "AC/DC Tone");
                if (!sdCard.exists())
                    sdCard.mkdirs();

                /* Generate a filename for the output file in the destination directory */
                String absolutePath = sdCard.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileUrl(absolutePath, lastSegment, extension);
                }

                /* Create the output file */
                if (absolutePath != null) {
                    // Parsing the file URL back lets getPath yield the plain filesystem path
                    // needed for File.
                    uri = Uri.parse(absolutePath);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                } else
                    uri = null;

                /* Copy the file out of the APK */
                if (file != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws, which falls into the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(asset), file);
                        // Asks the media scanner to index the new file so it can appear in
                        // MediaStore, which setAsWallpaper queries afterwards.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
            }
        }
        
        return uri;
    }

    /* Generate non-conflicting filename of the output file */
    private static String uniqueFileUrl(String dir, String name, String extension) {
        // Tries name+extension first, then appends 1, 2, … until a free name is found. For
        // example, if wallpaper.jpg and wallpaper1.jpg exist, the result ends in wallpaper2.jpg.
        int id = 0;

        String fileName = name + extension;
        File file = new File(dir, fileName);

        while (file.exists()) {
            id++;
            fileName = name + id + extension;
            file = new File(dir, fileName);
        }

        return "file://" + dir + File.separator + fileName;
    }

    /* Copy a resource from the APK into a file in the user's external storage */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {
        // Copies in 8 KB chunks. On success the streams are closed after the try block, and on
        // failure they are closed in the finally block, so each path closes them once. Exceptions
        // are logged and rethrown so exportPhoto can delete the partial file.
        InputStream input = null;
        OutputStream output = null;
        boolean copied = false;

        try {
            byte[] buffer = new byte[8192];

            input = new BufferedInputStream(src.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(dest));

            int bytesRead;
            // read returns -1 at end of stream; only bytesRead bytes are written because the last
            // chunk is usually shorter than the buffer.
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            /* Only release the streams here when the copy did not complete */
            if (!copied) {
                try {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        try {
            // Closing the buffered output flushes its remaining bytes to the file, so an error
            // here also propagates as a failed copy.
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /* A function to take the photo's URI out of the array of file URIs */
    private String getPhotoAssetPath(int position) {
        // Reads the full-size photo array, not the thumbnail array the adapter uses. It returns ""
        // for an empty entry, and position must be within the array.
        int fileConst = R.array.Gallery152881_photo_files;

        String[] files = getResources().getStringArray(fileConst);

        return files[position] != "" ? "Gallery152881/gallery_792606_671848_152881/" + files[position] : "";
    }

    /* A function to set a photo as the wallpaper, either directly or by exporting it and
     * offering it to the system's "set as" chooser
     */
    private void setAsWallpaper(int position) {
        // Takes one of two paths. The first streams the asset straight into WallpaperManager. The
        // second exports it, finds or makes a content URI, and offers it to an ATTACH_DATA
        // chooser.
        if (wallpaperSupported) {
            // The direct path is taken only below Gingerbread and only when ChooserHelper reports
            // that no chooser can be used.
            if ((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                    && !ChooserHelper.canUseChooser()) {
                String asset = getPhotoAssetPath(position);
                
                if (asset != "") {
                    try (InputStream stream = getResources().getAssets().open(asset)) {
                        // Set before setStream so the wallpaper-changed broadcast that follows is
                        // confirmed by the receiver.
                        wallpaperPending = true;

                        WallpaperManager.getInstance(this).setStream(stream);

                    } catch (IOException e) {
                        wallpaperPending = false;

                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperSupported) {
                    String asset = getPhotoAssetPath(position);
                    if (asset != "") {
                        /* Export the photo to the photo directory and get its URI */
                        Uri uri = exportPhoto(position, wallpaperSupported);

                        /* Attach the photo to a new intent and send out the intent */
                        File exportedPhoto = new File(uri.getPath());
                        String exportedPhotoAbsolutePath = exportedPhoto.getAbsolutePath();

                        // Looks up the MediaStore row whose DATA column equals the exported file's
                        // absolute path, to get a content URI other apps can open.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{ MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{ exportedPhotoAbsolutePath }, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            // The row id is appended to the images collection URI; for example, id
                            // 42 yields the collection URI followed by "/42".
                            int id = cursor.getInt(
                                    cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        } else {
                            // The scanner broadcast sent during export is asynchronous, so the row
                            // may not exist yet. In that case it is inserted by hand, but only
                            // when the export actually produced a file. From API 29 MediaStore
                            // refuses rows by file path, so the app's asset provider serves it.
                            if (Build.VERSION.SDK_INT >= 29) {
                                // This URI names the asset inside the package, not the exported
                                // file.
                                uri = Uri.parse("content://com.gallavo.ringtones.acdc.back.in.black.offline.provider.FileAssetProvider/" + asset);
                            } else if (exportedPhoto.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA,
                                        exportedPhotoAbsolutePath);
                                uri = getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        values);
                            } else
                                uri = null;
                        }
                        // Closed after both branches, whether or not a row was found.
                        if (cursor != null)
                            cursor.close();

                        if (uri != null) {
                            Intent setAsImage = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsImage.setDataAndType(uri, "image/*");
                            setAsImage.putExtra("mimeType", "image/*");
                            // The grants let the app chosen in the chooser open the content URI.
                            setAsImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent setAsImageIntent = Intent.createChooser(setAsImage,
                                    getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start as its own task.
                            setAsImageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(setAsImageIntent);
                            } catch (ActivityNotFoundException e) {
                                // If the chooser cannot be started, the helper's fallback is
                                // preferred; otherwise the asset is written to WallpaperManager
                                // directly, as in the first path.
                                if (ChooserHelper.hasFallback()) {
                                    ChooserHelper.showFallback(this);
                                } else {
                                    try {
                                        if (asset != "") {
                                            try (InputStream stream = getResources()
                                                        .getAssets()
                                                        .open(asset)) {
                                                wallpaperPending = true;

                                                WallpaperManager.getInstance(this).setStream(
                                                        stream);

                                            } catch (IOException fileNotFoundEception) {
                                                wallpaperPending = false;

                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                        /* ignored */
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // The detail screen is resolved by class name at run time; if the class is not found, the
        // tap does nothing.
        String className = "com.gallavo.ringtones.acdc.back.in.black.offline."
                + "Gallery152881_Content";

        try {
            Class contentClass = Class.forName(className);

            Intent contentIntent = new Intent(this, contentClass);
            // CLEAR_TOP brings back an existing detail screen in the back stack instead of
            // stacking another, and index_position tells it which photo to show.
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.putExtra("index_position", position);

            Navigator.start(this, contentIntent);
        } catch (ClassNotFoundException e) {
            /* ignored */
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery152881_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the possible parent screens come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id holds the adapter position set in onCreateContextMenu; -1 falls through to
        // the base class.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    /* The selection was to set the photo as a wallpaper, initiate the copy to
                     * external storage and setting as wallpapers. The wallpaper change is
                     * confirmed to the user (toast) by the wallpaper receiver
                     */
                    if(wallpaperSupported) {
                        // Request code 2 matches the case in onRequestPermissionsResult, and
                        // pendingPosition lets that callback resume with the same photo.
                        storagePermissionRequestCode = 2;
                        pendingPosition = position;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                String message = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button requests the permission; cancel
                                        // closes the dialog with no further action.
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery152881.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        storagePermissionRequestCode);
                                                break;
                                        }
                                    }
                                };

                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                            } else {

                                // No explanation needed, we can request the permission.

                                ActivityCompat.requestPermissions(this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        2);
                            }
                        } else {
                            // With the permission already granted, the wallpaper is set at once.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3: {
                    Intent shareIntent = null;

                    if (shareEnabled) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");

                        /* Put the photo's content URI as a stream on the outgoing intent */
                        String asset = getPhotoAssetPath(position);
                        if (asset != "") {
                            // Shares through the app's asset content provider URI, so this path
                            // needs no export and, unlike the wallpaper path, asks for no storage
                            // permission.
                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("content://"
                                            + "com.gallavo.ringtones.acdc.back.in.black.offline"
                                            + ".provider.FileAssetProvider"
                                            + "/" + asset));
                            // Wrapping the intent in a chooser lets the user pick the receiving
                            // app each time.
                            shareIntent = Intent.createChooser(shareIntent,
                                    getString(R.string.share_using));
                        } else {
                            shareIntent = null;
                        }
                    }

                    if(shareIntent != null) {
                        if (shareEnabled) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else
            result = super.onContextItemSelected(item);
        
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Setup a receiver for wallpaper changes,
         * used to confirm wallpapers set from this gallery
         */
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(wallpaperReceiver, filter);
        if (selectedPosition == -1) {
            selectedPosition = ConfigProvider.getSelectedPosition(this);
        }

        setToolbarTitle(R.string.Gallery152881_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        if(recyclerView != null) {
            Display display =  ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Sizes cells so whole columns fill the width. For 1080×1920: min(360, 640) = 360, 3
            // columns, and the cell stays 360. For 1000×1920: 333, 1000/333 = 3, but 3 < 3.003
            // raises it to 4, and the cell becomes 250.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // Rounds the column count up when the width is not an exact multiple, so cells shrink
            // rather than leave a gap.
            if(columnCount < ((double)display.getWidth()) / thumbnailSize) {
                ++columnCount;
            }
            thumbnailSize = display.getWidth() / columnCount;

            // The list's own size does not depend on its contents, so RecyclerView can skip
            // relayout when items change.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoIndexAdapter(this, thumbnailSize, this);

            if(layoutType == 1) {
                // Spacing is added only in grid mode, 4.0F between cells.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);

        // The banner goes into the contentAdLayout container of the main layout.
        AdBanner.load(this, adContainer);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /* Unregister the wallpaper receiver */
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 2, the storage request made from the wallpaper menu, is handled here; other
        // codes go to the base class.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, set the pending photo as the wallpaper.
                    setAsWallpaper(pendingPosition);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler and contentAdLayout ids that onCreate looks up; a
        // missing recycler only skips the grid setup.
        setContentView(R.layout.photo_index_main);
    }
}
