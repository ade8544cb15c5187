package util;

/**
 * Marks a capture screen that shows a legacy-camera CameraPreview. It declares nothing; the
 * screens imported it also as CameraPreviewListener.
 */
public interface CameraPreviewCallback {
}
