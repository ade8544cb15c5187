package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/** Finds the file behind the URI of a picture that the camera saved. */
public class FileUtils {

    /** The file that MediaStore keeps for the URI; throws when it has none on disk. */
    public static File getFile(Context context, Uri uri) throws FileNotFoundException {
        String path = getPath(context, uri);
        if (path == null || !new File(path).exists()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return new File(path);
    }

    /** The path in MediaStore's data column for the URI, or null when it has none. */
    public static String getPath(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
