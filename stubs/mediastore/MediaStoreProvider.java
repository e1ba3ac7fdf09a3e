package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the device's media store (authority "media"), which the host here lacks. Each
 * query lists the JPEG files really found on the emulated external storage, one row each, with
 * _id, _data, title and datetaken, highest id first. An id is derived from the file's path, so it
 * stays the same across queries.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATE_TAKEN};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> jpegs = new ArrayList<File>();
        findJpegs(Environment.getExternalStorageDirectory(), jpegs);
        List<Object[]> rows = new ArrayList<Object[]>();
        for (File file : jpegs) {
            String name = file.getName();
            rows.add(new Object[] {(long) (file.getAbsolutePath().hashCode() & 0x7fffffff), file.getAbsolutePath(),
                    name.substring(0, name.lastIndexOf('.')), file.lastModified()});
        }
        Collections.sort(rows, (a, b) -> Long.compare((Long) b[0], (Long) a[0]));

        String[] columns = projection != null ? projection : COLUMNS;
        int[] indices = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indices[i] = Arrays.asList(COLUMNS).indexOf(columns[i]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (int index : indices) {
                builder.add(index >= 0 ? row[index] : null);
            }
        }
        return cursor;
    }

    private static void findJpegs(File dir, List<File> out) {
        File[] files = dir.listFiles();
        // Like the real media store, a folder holding a .nomedia file is not scanned.
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                findJpegs(file, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                out.add(file);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
