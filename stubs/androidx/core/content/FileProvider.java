// Stand-in for androidx.core's FileProvider, which no registry here serves: shares files under the
// app's files dir as content://<authority>/files/<relative path>, read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    private static final String FILES = "files";

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String root = context.getFilesDir().getCanonicalPath();
            String path = file.getCanonicalPath();
            if (!path.startsWith(root + File.separator)) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath(FILES).appendEncodedPath(Uri.encode(path.substring(root.length() + 1), "/")).build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        String prefix = "/" + FILES + "/";
        if (path == null || !path.startsWith(prefix) || path.contains("..")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = new File(getContext().getFilesDir(), path.substring(prefix.length()));
        // The mode argument is ignored and every file opens read-only, while the androidx
        // FileProvider opens the file with the requested mode.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, while the androidx class returns a cursor with display name and size.
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
