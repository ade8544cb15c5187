package util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The camera and picture-file helpers of the KYC capture screens. */
public class CameraUtils {

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the legacy camera with this id, or returns null when it is missing or in use. */
    public static Camera getCameraInstance(int id) {
        try {
            return Camera.open(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A new JPEG file in the app's picture folder, or null when the folder cannot be made. */
    public static File getOutputMediaFile() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TorleviaPay");
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        return new File(folder, createImageName("IMG") + ".jpg");
    }

    /** A picture's display name: the prefix and the time it is taken. */
    public static String createImageName(String prefix) {
        return prefix + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
    }

    /** Deletes the picture's MediaStore row, if it has one, and its file. */
    public static void deleteImage(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        new File(path).delete();
    }
}
