// The start's part (runs here, not app code): another app's content provider that shares a file (content://host.start.files/...).
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/** Serves files handed to the start (data=, extra= with a file path) read-only, reporting the type given for them. */
public class StartFiles extends ContentProvider {
    /**
     * Must match the authority that StartRun registers the provider under, and the one in every
     * URI that share builds.
     */
    static final String AUTHORITY = "host.start.files";
    /**
     * Keyed by the URI path without its leading slash, for example "0/a.png"; shared with getType,
     * openFile and query.
     */
    static final Map<String, File> FILES = new HashMap<>();
    /**
     * Holds the reported type for the same keys as FILES; a value may be null when the type could
     * not be guessed.
     */
    static final Map<String, String> TYPES = new HashMap<>();

    /** @param type the MIME type to report, or null to guess it from the file name */
    static Uri share(File file, String type) {
        // The number of files already shared makes each key unique, so two files both named a.png
        // become "0/a.png" and "1/a.png".
        String name = FILES.size() + "/" + file.getName();
        // The absolute path is kept, so a later change of working directory does not change which
        // file is served.
        FILES.put(name, file.getAbsoluteFile());
        // When no type is given, it is guessed from the file name's extension, which yields null
        // for an extension the guess does not know.
        TYPES.put(name, type != null ? type : URLConnection.guessContentTypeFromName(file.getName()));
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(name).build();
    }

    static String name(Uri uri) {
        String path = uri.getPath();
        // Drops the leading slash so the path matches a key in FILES; a URI without a path gives
        // an empty name, which matches no key because every key holds a slash.
        return path == null ? "" : path.replaceFirst("^/", "");
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return TYPES.get(name(uri));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = FILES.get(name(uri));
        // A file that is unknown, deleted or unreadable is reported as FileNotFoundException, the
        // provider's way of saying it cannot be opened.
        if (file == null || !file.canRead()) throw new FileNotFoundException("cannot read " + uri);
        // Opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = FILES.get(name(uri));
        // An unknown URI gives no cursor at all rather than an empty one.
        if (file == null) return null;
        // A null projection means the two openable columns, display name and size.
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Columns other than display name, size and mime_type are left null in the single row.
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            else if ("mime_type".equals(columns[i])) row[i] = getType(uri);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    /**
     * The provider is read-only: inserting makes no row, so no URI is returned.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        // Nothing is deleted, so zero rows are reported.
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Nothing is updated, so zero rows are reported.
        return 0;
    }
}
