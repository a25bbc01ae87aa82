/*
 * Serves canned call-log and contact rows to the app under test: each query returns the rows
 * stored in ROWS under the URI's authority, as a MatrixCursor whose columns are the caller's
 * projection. Tests fill ROWS before launching the activity, then call waitFor so rows loaded on
 * worker threads reach the views through the main looper. Writes and getType do nothing.
 */
package com.cyvolix.shareviasms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The phone's side for the tests: its call log and contacts, as rows in the order of each query's projection. */
public class Phone extends ContentProvider {

    /**
     * Static and shared by every test, keyed by authority; each Object[] must have one value per
     * projected column in the same order, as MatrixCursor.addRow throws IllegalArgumentException
     * on a length mismatch.
     */
    public static final Map<String, List<Object[]>> ROWS = new HashMap<>();

    /** Runs the main looper until the condition holds, for the app's worker threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks before each pause, so it returns at once if the condition already holds; after
        // 500 tries of 10 ms, about 5 seconds, it returns quietly and the caller's assertions
        // report the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the tasks posted to the main looper, where worker threads hand back their
            // results.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // An unknown authority gives an empty cursor that still has the projection's columns;
        // selection, args and order are ignored, so rows come back as stored.
        for (Object[] row : ROWS.getOrDefault(uri.getAuthority(), new ArrayList<Object[]>())) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // True reports a successful start, so the resolver can use this provider.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
