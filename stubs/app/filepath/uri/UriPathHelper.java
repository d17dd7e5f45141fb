// Stand-in for the UriPathHelper library, which no registry here serves: resolves a picked URI to a
// file path, copying a content: URI's data into the given directory.
package app.filepath.uri;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UriPathHelper {

    private static UriPathHelper sInstance = null;
    private final Context mContext;

    private UriPathHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized UriPathHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UriPathHelper(context);
        }
        return sInstance;
    }

    public String resolvePath(String uri, String dir) throws URISyntaxException {
        URI parsed = new URI(uri);
        if ("file".equals(parsed.getScheme())) {
            return parsed.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(parsed.getScheme())) {
            return null;
        }
        Uri contentUri = Uri.parse(uri);
        ContentResolver resolver = mContext.getContentResolver();
        String name = contentUri.getLastPathSegment();
        try (Cursor cursor = resolver.query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no display name: keep the last path segment
        }
        File out = new File(dir, new File(name == null ? "picked" : name).getName());
        try (InputStream in = resolver.openInputStream(contentUri)) {
            if (in == null) {
                return null;
            }
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return null;
        }
        return out.getAbsolutePath();
    }
}
