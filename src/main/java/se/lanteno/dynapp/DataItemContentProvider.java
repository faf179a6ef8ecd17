/*
 * Serves files found through ResourceLoader to other apps through the content provider interface,
 * keyed by the last path segment of the requested URI. query builds a one-row MatrixCursor of
 * media-style columns for a file that exists locally, filling each column through getColumnValue.
 * openFile resolves the same name to a File and opens it. The MIME type comes from the URI's
 * extension in both query and getType, and insert, delete and update change nothing and report
 * null or 0.
 */
package se.lanteno.dynapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DataItemContentProvider extends ContentProvider {
    private static final String logTag = DataItemContentProvider.class.getSimpleName();

    /**
     * Maps one requested column name to its value; an unrecognised column gets null, so a
     * projection with unknown names still yields a row of the right width.
     */
    private Object getColumnValue(Uri uri, ResourceLoader resourceLoader, String fileName, String columnName) {
        Object result = null;

        if (MediaStore.MediaColumns.DISPLAY_NAME.equals(columnName) || MediaStore.MediaColumns.TITLE.equals(columnName)) {
            result = fileName;
        } else if (MediaStore.MediaColumns.SIZE.equals(columnName)) {
            result = getFileSize(resourceLoader, fileName);
        } else if (MediaStore.MediaColumns.DATA.equals(columnName)) {
            // The data column reports the content URI itself, not a file system path.
            result = uri.toString();
        } else if (MediaStore.Images.ImageColumns.DATE_TAKEN.equals(columnName)) {
            // Just use the current time.
            result = System.currentTimeMillis();
        } else if (MediaStore.MediaColumns._ID.equals(columnName)) {
            // Each row reports _ID 0; the cursor built in query never holds more than one row.
            result = 0;
        } else if (MediaStore.Images.ImageColumns.ORIENTATION.equals(columnName)) {
            result = 0;
        } else if (MediaStore.MediaColumns.MIME_TYPE.equals(columnName)) {
            // For a path ending in photo.png the extension is png, which the platform map turns
            // into image/png; an unknown extension gives null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return result;
    }

    /**
     * A zero result covers a name not stored locally, a URI that fails to resolve and an empty
     * file alike.
     */
    private long getFileSize(ResourceLoader resourceLoader, String fileName) {
        if (!resourceLoader.existsLocally(fileName)) {
            return 0;
        }
        try {
            Uri resourceUri = resourceLoader.getUri(fileName);
            // Only the path part of the resolved URI is used, and File.length gives 0 if nothing
            // exists at that path.
            File f = new File(resourceUri.getPath());
            return f.length();
        }  catch (IOException ex) {
            Log.e(logTag, "Failed to determine file size of " + fileName, ex);
            return 0;
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; each query or openFile call builds its own ResourceLoader from
        // the context.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        ResourceLoader rl = new ResourceLoader(getContext());
        String path = uri.getPath();
        // The file name is the text after the last slash, so /files/img/a.png gives a.png.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        if (rl.existsLocally(fileName)) {
            String[] mediaProjection = projection;
            // A null projection asks for all columns, so a fixed default set is used instead.
            if (mediaProjection == null) {
                mediaProjection = new String[] {
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns._ID
                };
            }
            Object[] values = new Object[mediaProjection.length];
            for (int i = 0; i < mediaProjection.length; ++i) {
                values[i] = getColumnValue(uri, rl, fileName, mediaProjection[i]);
            }
            MatrixCursor mc = new MatrixCursor(mediaProjection);
            mc.addRow(values);
            return mc;
        } else {
            // A name not stored locally gives an empty cursor with no columns and no rows rather
            // than null.
            return new MatrixCursor(new String[0]);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Same extension lookup as the MIME_TYPE column, so query and getType agree for a given
        // URI.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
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

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ResourceLoader rl = new ResourceLoader(getContext());
        try {
            String filename = uri.getPath();
            // The name is looked up as stored, as query does; "a b.png" stays "a b.png".
            filename = filename.substring(filename.lastIndexOf("/") + 1);
            // An IOException from getUri is rethrown below as FileNotFoundException, the only
            // checked exception openFile declares.
            Uri resultUri = rl.getUri(filename);
            File f = new File(resultUri.getPath());
            if (f.exists()) {
                // The requested mode is ignored; the descriptor is always opened read-only.
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            throw new FileNotFoundException("Could not open " + filename);
        } catch (IOException e) {
            throw new FileNotFoundException("IOException " + e);
        }
    }
}
