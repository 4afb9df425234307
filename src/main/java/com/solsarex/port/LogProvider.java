/*
 * Exposes the log files named in LOG_FILES as read-only content. logFile maps a one-segment URI to
 * a file in the app's external files folder or throws. openFile opens that file for reading only,
 * query reports its name and size, and every write call throws.
 */
package com.solsarex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Serves the game's log files (content://<package>.logs/<name>) read-only, so "Share log" can
 * grant another app access to them. Names outside LOG_FILES are refused.
 */
public final class LogProvider extends ContentProvider {
	/** The game's log files in getExternalFilesDir(null). */
	public static final String[] LOG_FILES = {"naruto.log"};

	@Override
	public boolean onCreate() {
		return true;
	}

	private File logFile(Uri uri) throws FileNotFoundException {
		String name = uri.getLastPathSegment();
		File dir = getContext().getExternalFilesDir(null);
		// Exactly one path segment matching a LOG_FILES name is accepted, so a path like
		// a/naruto.log is refused. A missing external folder also refuses.
		if (name == null || dir == null || uri.getPathSegments().size() != 1 || !Arrays.asList(LOG_FILES).contains(name)) {
			throw new FileNotFoundException("not a log file: " + uri);
		}
		return new File(dir, name);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any mode but "r", such as "w" or "rw", is refused before the URI is even checked.
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("logs are read-only");
		}
		return ParcelFileDescriptor.open(logFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "text/plain";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = logFile(uri);
		} catch (FileNotFoundException e) {
			// An unknown URI gives a null cursor rather than an exception.
			return null;
		}
		// Without a projection the two OpenableColumns are returned, and any other requested
		// column gets null. A projection of just the size column gives one row with the file's
		// length, which is 0 when the file does not exist yet.
		String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor cursor = new MatrixCursor(columns);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
					: OpenableColumns.SIZE.equals(columns[i]) ? Long.valueOf(file.length()) : null;
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("logs are read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("logs are read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("logs are read-only");
	}
}
