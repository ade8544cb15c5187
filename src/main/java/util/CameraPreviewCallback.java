package util;

/**
 * Marks a capture screen that shows a legacy-camera CameraPreview. It declares nothing.
 */
public interface CameraPreviewCallback {
}
