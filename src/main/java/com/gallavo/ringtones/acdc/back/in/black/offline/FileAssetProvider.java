/*
 * Serves files packaged in the app's assets to other components through content URIs, read-only.
 * onCreate caches the AssetManager, and the open and query methods each drop the path's leading
 * slash to get the asset name, so a URI path "/tones/ring.mp3" maps to asset "tones/ring.mp3".
 * Opening returns a descriptor from openFd, while query reports name, MIME type and, when known,
 * size in a one-row cursor. Insert, update and delete change nothing.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate, and read by every open and query method, so those depend on onCreate having
     * run first.
     */
    private AssetManager assetManager;

    /**
     * Returns the error message used for {@link java.io.FileNotFoundException}.
     *
     * @param uri The file's URI.
     * @return The error message.
     */
    private static String getOpenErrorMessage(Uri uri) {
        // The message comes from the application-wide context, with the URI formatted into the
        // string resource.
        final Context context = AndromoApplication.getInstance();
        return context.getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The type is guessed from the path's file extension alone, without reading the asset; an
        // unrecognised extension yields null.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        // substring(1) removes the leading "/" that getPath returns, leaving the name AssetManager
        // expects.
        String path = uri.getPath().substring(1);
        if (path == null)
            throw new FileNotFoundException(getOpenErrorMessage(uri));

        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));

        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        // mimeTypeFilter and opts are ignored, so the caller gets the same asset descriptor as
        // openAssetFile whatever type it asks for.
        String path = uri.getPath().substring(1);
        if (path == null)
            throw new FileNotFoundException(getOpenErrorMessage(uri));

        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String path = uri.getPath().substring(1);
        // A size of 0 means the asset could not be opened, and it selects the column layout
        // without SIZE.
        long size = 0;
        if (path != null) {
            try {
                AssetFileDescriptor fd = assetManager.openFd(path);
                if (fd != null) {
                    size = fd.getLength();
                    // The descriptor is opened only to read its length, so it is closed at once.
                    fd.close();
                }
            } catch (IOException e) {
                // Missing asset: report it without a size column
            }
        }
        String[] columnNames;
        // An asset whose real length is zero also takes the else branch, so it is reported the
        // same way as a missing one.
        if (size != 0) {
            columnNames = new String[] { OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA };
        } else {
            columnNames = new String[] { OpenableColumns.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA };
        }

        MatrixCursor cursor = new MatrixCursor(columnNames);
        if (size != 0) {
            // DATA holds the last path segment, the same value as DISPLAY_NAME, not a file-system
            // path; for "/tones/ring.mp3" both are "ring.mp3".
            cursor.addRow(new Object[] { uri.getLastPathSegment(), size, getType(uri), uri.getLastPathSegment()});
        } else {
            cursor.addRow(new Object[] { uri.getLastPathSegment(), getType(uri), uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
