/*
 * Exposes APK files from two app cache subdirectories to other apps through content URIs, mapping
 * each URI to one file by authority and a strict name pattern; URIs that do not resolve yield a
 * null cursor from query and FileNotFoundException from openFile.
 */
package com.calrinor.suite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves cached install packages read-only under two fixed authorities. Both query and openFile go
 * through resolveFile, and all write operations throw.
 */
public final class PackageFileProvider extends ContentProvider {

    /**
     * Accepts only the two authorities, with no query or fragment and a single path segment of an
     * exact form: 32 hex characters plus .apk, or for updates "update-", then 36 hex-or-hyphen
     * characters and .apk. The file must then canonically sit directly in the matching cache
     * directory and be a regular file.
     */
    public final File resolveFile(Uri uri) throws FileNotFoundException {
        // Any failure, including a null path, surfaces as the same FileNotFoundException, so
        // callers cannot tell which check failed.
        try {
            // The ".updates" authority serves the self-update's downloads the same way.
            boolean updates = "com.calrinor.suite.updates".equals(uri.getAuthority());
            if (!updates && !"com.calrinor.suite.packages".equals(uri.getAuthority())
                    || uri.getQuery() != null
                    || uri.getFragment() != null
                    || !uri.getPath().matches(updates ? "/update-[a-f0-9-]{36}\\.apk" : "/[a-f0-9]{32}\\.apk")) {
                throw new IOException();
            }
            File directory = new File(getContext().getCacheDir(), updates ? "app-updates" : "install-packages")
                    .getCanonicalFile();
            // Canonical paths resolve symbolic links, so a link pointing outside the directory
            // fails the parent check.
            File file = new File(directory, uri.getLastPathSegment()).getCanonicalFile();
            if (!directory.equals(file.getParentFile()) || !file.isFile()) {
                throw new IOException();
            }
            return file;
        } catch (Exception error) {
            throw new FileNotFoundException("package_unavailable");
        }
    }

    /**
     * No setup is needed; each call resolves its file on demand.
     */
    @Override public final boolean onCreate() { return true; }
    /**
     * Returns the same MIME type for any URI, whether or not it resolves.
     */
    @Override public final String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public final Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sort) {
        try {
            File file = resolveFile(uri);
            // A null projection defaults to display name and size; any other requested column is
            // left null.
            if (projection == null) {
                projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = file.length();
                } else if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    // The display name is fixed and does not reflect the cached file's name.
                    row[i] = "Example-verified.apk";
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    @Override public final ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw" or "w" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read_only");
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public final int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public final int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
