/*
 * Tests the content provider under the com.larvalabs.photowall authority, which serves cached
 * photo files addressed as photo/<type>_<id>. setUp registers the provider and reads its cache
 * root from the private static FILE_PATH field. It then writes the same five bytes to one file
 * inside the local folder and to another at the root. One test queries and opens the inside file;
 * the other checks that an id climbing out of its type folder, or an unknown type, gives neither a
 * cursor nor a descriptor.
 */
package com.larvalabs.photowall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The provider that hands out cached photos by type and id. */
@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {

    /**
     * The five bytes written to each test file, so the SIZE column and the opened contents can be
     * checked against its length and values.
     */
    private static final byte[] DATA = {1, 2, 3, 4, 5};
    private ContentResolver resolver;
    private File cacheDir;

    @Before
    public void setUp() throws IOException {
        Robolectric.setupContentProvider(ImageProvider.class, "com.larvalabs.photowall");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Read by reflection so the test files land exactly where the provider looks for them.
        cacheDir = new File((String) ReflectionHelpers.getStaticField(ImageProvider.class, "FILE_PATH"));
        write(new File(cacheDir, "local/abc.jpg"));
        // Sits at the cache root, one level above local, so it is what "local_../secret" would
        // reach if the id were allowed to leave its folder.
        write(new File(cacheDir, "secret.jpg"));
    }

    private static void write(File file) throws IOException {
        // Creates the type folder under the cache root before the stream is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(DATA);
        }
    }

    private static Uri photo(String typeAndId) {
        // appendPath percent-encodes a slash in the segment, so an id such as local_../secret
        // reaches the provider as one path segment rather than as two.
        return Uri.parse("content://com.larvalabs.photowall/photo/").buildUpon().appendPath(typeAndId).build();
    }

    @Test
    public void aCachedPhotoIsFoundAndOpened() throws Exception {
        Cursor cursor = resolver.query(photo("local_abc"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The provider reports a canonical path in the DATA column, so the expected path is
        // canonicalized too.
        assertEquals(new File(cacheDir, "local/abc.jpg").getCanonicalPath(),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
        assertEquals("abc.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(DATA.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));

        ParcelFileDescriptor fd = resolver.openFileDescriptor(photo("local_abc"), "r");
        byte[] read = new byte[DATA.length];
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals(DATA.length, in.read(read));
        }
        assertArrayEquals(DATA, read);
    }

    @Test
    public void anIdThatLeavesItsTypesFolderOrAnUnknownTypeGivesNothing() throws Exception {
        // Type local with id ../secret would name a file outside the local folder, and type video
        // is not served, so both queries return null.
        assertNull(resolver.query(photo("local_../secret"), null, null, null, null));
        assertNull(resolver.query(photo("video_abc"), null, null, null, null));
        try {
            // Opening the same escaping id must throw FileNotFoundException; a normal return falls
            // through to fail().
            resolver.openFileDescriptor(photo("local_../secret"), "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
