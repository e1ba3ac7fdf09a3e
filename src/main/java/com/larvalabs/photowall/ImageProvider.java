/*
 * Exposes cached photos for reading. query turns a URI's last segment, made of a photo type name,
 * one separator character and an id, into the file cache/<type>/<id>.jpg under external storage,
 * then returns a one-row cursor describing it. openFile relies on ContentProvider.openFileHelper,
 * which queries the same URI for the _data column and opens that path, so query must fill in the
 * path for opening to work. delete and update change nothing and return 0, and insert returns
 * null.
 */
package com.larvalabs.photowall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides access to downloaded photos, presenting them as image/jpg files.
 */
public class ImageProvider extends ContentProvider {

	/**
	 * Computed once when the class loads, from the external storage directory at that moment.
	 */
	private static final String FILE_PATH = Environment.getExternalStorageDirectory().getPath() +
		"/Android/data/" + File.separatorChar + "com.larvalabs.photowallv3" + File.separatorChar + "cache" + File.separatorChar;

	public static final Uri CONTENT_URI = Uri.parse("content://com.larvalabs.photowall");
	private MatrixCursor cursor;

	@Override
	public boolean onCreate() {
		Log.d("PHOTOWALL PROVIDER", "--------------------- CREATED.");
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		Log.d("PHOTOWALL PROVIDER", "GETTYPE Called.");
		return "image/jpg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Type names are tried in turn as prefixes. For a type name T, the segment T_42 gives id
		// 42 and the file cache/T/42.jpg.
		String idPath = uri.getLastPathSegment();
		Log.d("PHOTOWALL PROVIDER", "QUERY Called, last segment is: " + idPath);
		MatrixCursor cursor = null;

		String photoType = null;
		String id = null;
		try {
			if (idPath.startsWith(Photobase.PhotoType.FACEBOOK.getName())) {
				photoType = Photobase.PhotoType.FACEBOOK.getName();
			} else if (idPath.startsWith(Photobase.PhotoType.PICASA.getName())) {
				photoType = Photobase.PhotoType.PICASA.getName();
			} else if (idPath.startsWith(Photobase.PhotoType.LOCAL.getName())) {
				photoType = Photobase.PhotoType.LOCAL.getName();
			}
			// Unknown photo type: nothing to return
			if (photoType == null) {
				return cursor;
			}
			// Skips the type name and the one character after it; that character is not checked.
			// A segment that is the type name alone has no id and gets null.
			id = idPath.substring(photoType.length() + 1);
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			return cursor;
		}
		File photoDir = new File(FILE_PATH + photoType);
		File downloadedPhoto = new File(FILE_PATH + photoType + File.separatorChar + id + ".jpg");
		// Ids that resolve outside the type's folder, such as ones containing ../, get a null
		// cursor.
		if (!isInsideDirectory(photoDir, downloadedPhoto)) {
			return cursor;
		}
		// length() returns 0 for a missing file, and the row below is built either way.
		Log.d("PHOTOWALL PROVIDER", "File length: " + downloadedPhoto.length());

		// If projection is null, override with default fields that we care about.
		if (projection == null) {
			projection = new String[] {MediaColumns._ID, MediaColumns.DATA, OpenableColumns.DISPLAY_NAME,
							OpenableColumns.SIZE, MediaColumns.MIME_TYPE};
		}

		for (String p : projection) {
			Log.d("PHOTOWALL PROVIDER", "Field: " + p);
		}

		Log.d("PHOTOWALL PROVIDER", "Selection: " + selection);

		if (selectionArgs == null) {
			Log.d("PHOTOWALL PROVIDER", "No selection args.");
		} else {
			for (String s : selectionArgs) {
				Log.d("PHOTOWALL PROVIDER", "Sel Arg: " + s);
			}
		}

		Log.d("PHOTOWALL PROVIDER", "Sort Order: " + sortOrder);

		// Builds a one-row cursor for this query alone, so concurrent queries never share one.
		// Values are added in projection order so each lands in its column.
		cursor = new MatrixCursor(projection);
		MatrixCursor.RowBuilder b = cursor.newRow();
		for (String field : projection) {
			if (MediaColumns._ID.equals(field)) {
				// Each query returns a single row, so its id is always 1.
				b.add(1);
			} else if (MediaColumns.DATA.equals(field)) {
				try {
					// Let the client know where the file is
					b.add(downloadedPhoto.getCanonicalPath());
					Log.d(null, downloadedPhoto.getCanonicalPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (MediaColumns.MIME_TYPE.equals(field)) {
				b.add("image/jpg");
			} else if (OpenableColumns.DISPLAY_NAME.equals(field)) {
                b.add(id + ".jpg");
			} else if (OpenableColumns.SIZE.equals(field)) {
				b.add(downloadedPhoto.length());
			} else {
				// Unrecognised columns get an empty string, so the row has one value per column.
				b.add("");
			}
		}
		// Lets observers registered on this URI be told of changes to it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			// The trailing separator stops a sibling folder that shares a prefix, such as cache/T2
			// beside cache/T, from counting as inside.
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so query returns null.
			return false;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Log.d("PHOTOWALL PROVIDER", "OPEN FILE CALLED, URI: " + uri + ", s: " + mode);
		// The mode is passed through unchanged.
		return openFileHelper(uri, mode);
	}


}
