/*
 * Captures a photo of the front of an identity document and hands its path to IDBackActivity as
 * "image_one", which in turn forwards it to SelfieActivity. onCreate picks a layout by API level.
 * Each onResume that finds camera permission starts CameraX (API 21 and up, preview plus
 * ImageCapture into MediaStore) or the legacy android.hardware.Camera (CameraPreview in a
 * FrameLayout, JPEG callback saved to a CameraUtils file). Either path ends showing the capture
 * with save and cancel; save opens the back screen and cancel deletes the file and returns to
 * capture.
 */
package com.torlevia.pay.kyc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.torlevia.pay.TorleviaApp;
import com.torlevia.pay.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import com.google.common.util.concurrent.ListenableFuture;

import util.CameraPreview;
import util.CameraPreviewCallback;
import util.CameraUtils;
import util.FileUtils;


/**
 * Passes itself as the callback of each CameraPreview it builds; the fields hold state shared by
 * the lifecycle methods and both capture paths.
 */
public class IDFrontActivity extends AppCompatActivity implements CameraPreviewCallback {

    /**
     * Set by startCameraX and read in onCameraProviderReady after the future completes.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Assigned in bindUseCases and read by saveImage; only the CameraX path uses it.
     */
    PreviewView previewView;
    /**
     * Assigned only in startLegacyCamera; restartCamera and takePhoto depend on that having run.
     */
    private FrameLayout previewContainer;
    private ImageView captureButton;
    /**
     * Legacy camera, null while none is held; CameraX never sets it, so releaseCamera is a no-op
     * on that path.
     */
    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * Looked up in onCreate and toggled by both paths between capture and review.
     */
    private ImageView capturedImageView, save, cancel;
    // set once the user refuses the camera, so that resuming does not ask again
    private boolean cameraRefused;
    /**
     * A field initializer registers during construction, before STARTED, as ActivityResultRegistry
     * requires.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> onPermissionCallback(this, isGranted));

    /**
     * Static bridge from the launcher lambda to the instance's onPermissionResult.
     */
    private static void onPermissionCallback(IDFrontActivity context, Boolean isGranted) {
        context.onPermissionResult(isGranted);
    }

    /**
     * Face detection listener of the legacy camera; it only logs how many faces were seen.
     */
    private void onFaceDetected(Camera.Face[] faces, Camera camera) {
        Log.e("face", "detected" + faces.length);
    }

    /**
     * Registered from onResume on the legacy path; logs the code and reopens the camera via
     * restartCamera.
     */
    private void onCameraError(int error, Camera camera) {
        Log.e("camera", "" + error);
        restartCamera();
    }

    /**
     * Tap-to-focus callback; its result needs no follow-up.
     */
    private static void onAutoFocusDone(boolean success, Camera camera) {
    }


    /**
     * Captures whether or not focusing succeeded.
     */
    private void onAutoFocusThenTakePhoto(boolean success, Camera cam) {
        takePhoto(cam);
    }

    /**
     * cam is the camera takePhoto was given. It is stopped and released before saving, so
     * discardImage must open a fresh one. When no output file can be made, a toast shows, save
     * and cancel stay hidden, and the camera opens again.
     */
    private void onPictureTaken(Camera cam, byte[] data, Camera camera) {
        cam.stopPreview();
        cam.release();
        File photoFile = CameraUtils.getOutputMediaFile();
        if (photoFile == null) {
            Toast.makeText(this, R.string.cannot_create_folder, Toast.LENGTH_LONG).show();
            // the camera opens again, so that the user can take another
            restartCamera();
            captureButton.setVisibility(View.VISIBLE);
        } else {
            // The JPEG bytes and the target file go to TorleviaApp.saveAndLoadImage, whose
            // returned bitmap is shown for review.
            Bitmap bitmap = TorleviaApp.saveAndLoadImage(photoFile, data, this);
            capturedImageView.setImageBitmap(bitmap);
            capturedImageView.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            // Both listeners capture this photoFile, so a new capture rebinds them to the newest
            // file.
            cancel.setOnClickListener(v -> discardImage(photoFile, v));
            save.setOnClickListener(v -> openBackActivity(photoFile, v));
        }
    }

    /**
     * Stands in for tap-to-focus while takePhoto's capture is pending.
     */
    private static void ignoreClick(View v) {
    }

    private static void onFocusDone(boolean success, Camera camera) {
    }

    /**
     * Runs on the main executor once the future is done, so get() does not block; a failure is
     * only printed and nothing is bound.
     */
    private void onCameraProviderReady() {
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            bindUseCases(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void onCaptureClicked(ImageCapture imageCapture, View view) {
        saveImage(imageCapture);
    }

    /**
     * With auto focus among the modes read in startLegacyCamera, the photo is taken from the focus
     * callback; otherwise immediately. The camera field is read at click time, so the listener
     * keeps working after restartCamera.
     */
    private void onLegacyCaptureClicked(List<String> focusModes, View v) {
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            camera.autoFocus(this::onAutoFocusThenTakePhoto);
        } else {
            takePhoto(camera);
        }
    }

    /**
     * Tap-to-focus from startLegacyCamera; later replaced by focusCamera or ignoreClick.
     */
    private void onPreviewTapped(View v) {
        camera.autoFocus(IDFrontActivity::onAutoFocusDone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each layout must hold the view its path looks up: R.id.previewView for CameraX,
        // R.id.camera_preview for the legacy camera.
        setContentView(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.activity_id_front_x : R.layout.activity_id_front);
        captureButton = findViewById(R.id.capture);
        capturedImageView = findViewById(R.id.capturedImage);
        save = findViewById(R.id.save);
        cancel = findViewById(R.id.cancel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the legacy camera is released; CameraX use cases follow the lifecycle they were
        // bound to.
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the legacy camera while paused; onResume reopens it.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last else belongs to this permission check, not to the API-level check inside it.
        if (CameraUtils.hasCameraPermission(this))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Runs on each resume with permission; bindUseCases unbinds older use cases first.
                startCameraX();
            } else {
                startLegacyCamera();
                // Placed after startLegacyCamera so camera is non-null.
                camera.setErrorCallback(this::onCameraError);
            }
        else if (!cameraRefused)
            permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * A grant starts the camera path onResume would have chosen.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startCameraX();
            } else {
                startLegacyCamera();
            }
        } else {
            cameraRefused = true;
            Toast.makeText(this, R.string.access_camera, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null check and reset let onPause and onDestroy both call this without a double release.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Replaces any held camera with a fresh camera 0, rebuilds the preview in previewContainer and
     * restores tap-to-focus, which takePhoto had disabled.
     */
    private void restartCamera() {
        releaseCamera();
        camera = CameraUtils.getCameraInstance(0);
        cameraPreview = new CameraPreview(this, camera, this);
        Camera.Parameters params = camera.getParameters();
        // Set flash mode to auto
        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        camera.setParameters(params);
        // Clearing first keeps a single preview surface in the container.
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);
        previewContainer.setOnClickListener(this::focusCamera);
    }


    private void focusCamera(View v) {
        camera.autoFocus(IDFrontActivity::onFocusDone);
    }

    /**
     * The parameter shadows the field, so the camera passed by the focus callback takes the
     * picture.
     */
    private void takePhoto(Camera camera) {
        // This camera is released in onPictureTaken, so taps must not call autoFocus on it until
        // restartCamera.
        previewContainer.setOnClickListener(IDFrontActivity::ignoreClick);
        // Hidden so no second takePicture starts before the callback.
        captureButton.setVisibility(View.GONE);
        // Only the JPEG callback is supplied; both cameras reach onPictureTaken.
        camera.takePicture(null, null, (data, cam) -> onPictureTaken(camera, data, cam));
    }


    /**
     * Sends only "image_one", the absolute path of this capture; this activity is not finished.
     */
    private void openBackActivity(File photoFile, View view) {
        Intent i = new Intent(IDFrontActivity.this, IDBackActivity.class);
        i.putExtra("image_one", photoFile.getAbsolutePath());
        startActivity(i);
    }

    /**
     * Deletes the file, restores the capture state and reopens the camera that onPictureTaken
     * released.
     */
    private void discardImage(File photoFile, View view) {
        CameraUtils.deleteImage(this, photoFile.getPath());
        capturedImageView.setVisibility(View.GONE);
        save.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        restartCamera();
    }

    @SuppressLint("WrongViewCast")
    private void startCameraX() {
        // The listener runs on the main executor, where bindToLifecycle must be called.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(this::onCameraProviderReady, mainThreadExecutor());
    }

    /**
     * Opens camera 0, attaches a CameraPreview to R.id.camera_preview, sets auto flash, reads the
     * focus modes once and wires the capture and tap-to-focus listeners.
     */
    private void startLegacyCamera() {
        camera = CameraUtils.getCameraInstance(0);
        camera.setFaceDetectionListener(this::onFaceDetected);
        cameraPreview = new CameraPreview(IDFrontActivity.this, camera, this);
        previewContainer = findViewById(R.id.camera_preview);
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);
        Camera.Parameters params = camera.getParameters();
        // Set flash mode to auto
        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        camera.setParameters(params);
        // onLegacyCaptureClicked tolerates a null list here.
        List<String> focusModes = params.getSupportedFocusModes();
        camera.cancelAutoFocus();
        captureButton.setOnClickListener(v -> onLegacyCaptureClicked(focusModes, v));
        previewContainer.setOnClickListener(this::onPreviewTapped);
    }

    /**
     * Binds the back lens with a preview into previewView and an ImageCapture using auto flash and
     * the lower-latency mode.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void bindUseCases(ProcessCameraProvider cameraProvider) {
        previewView = findViewById(R.id.previewView);
        // Reached on each resume with permission, so earlier use cases are unbound before new ones
        // bind.
        cameraProvider.unbindAll();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        ImageCapture imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                .build();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        // Captures this imageCapture, so each rebind points the button at the newest instance.
        captureButton.setOnClickListener(v -> onCaptureClicked(imageCapture, v));
    }

    /**
     * Shows the live frame as an instant placeholder, writes the full capture to MediaStore, then
     * swaps in the saved image.
     */
    private void saveImage(ImageCapture imageCapture) {
        if (imageCapture == null)
            return;
        captureButton.setVisibility(View.GONE);
        // getBitmap returns null when no preview is showing, leaving the image view empty.
        Bitmap originalBitmap = previewView.getBitmap();
        capturedImageView.setImageBitmap(originalBitmap);
        capturedImageView.setVisibility(View.VISIBLE);
        // create the file details
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, CameraUtils.createImageName("id-front"));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from API 29.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/SampleWallet");
        }
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions
                .Builder(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                .build();
        // Callbacks run on the main executor, so views can be updated directly.
        imageCapture.takePicture(options, androidx.core.content.ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        // Save and cancel appear only after the file exists.
                        save.setVisibility(View.VISIBLE);
                        cancel.setVisibility(View.VISIBLE);
                        String path;
                        try {
                            // A throw from getFile or getAbsolutePath sends control to the catch;
                            // path is set either way.
                            path = FileUtils.getFile(IDFrontActivity.this, outputFileResults.getSavedUri()).getAbsolutePath();
                            Log.e("saved", "Photo capture succeeded:" + outputFileResults.getSavedUri() + " path " + path);
                        } catch (Exception e) {
                            // fallback: resolve the path from the saved URI
                            path = FileUtils.getPath(IDFrontActivity.this, outputFileResults.getSavedUri());
                        }
                        Bitmap bitmap = TorleviaApp.loadImageWithDialog(path, IDFrontActivity.this);
                        capturedImageView.setImageBitmap(bitmap);
                        // path has two assignments and is not effectively final; the lambdas need
                        // this copy.
                        String finalPath = path;
                        save.setOnClickListener(v -> openBackWith(finalPath, v));
                        cancel.setOnClickListener(v -> discardSavedImage(finalPath, v));
                    }

                    // Sends the MediaStore-resolved path as "image_one", like openBackActivity.
                    private void openBackWith(String path, View v) {
                        Intent i = new Intent(IDFrontActivity.this, IDBackActivity.class);
                        i.putExtra("image_one", path);
                        startActivity(i);
                    }

                    // Nothing is reopened here, unlike discardImage; the CameraX use cases remain
                    // bound.
                    private void discardSavedImage(String path, View v) {
                        CameraUtils.deleteImage(IDFrontActivity.this, path);
                        capturedImageView.setVisibility(View.GONE);
                        save.setVisibility(View.GONE);
                        cancel.setVisibility(View.GONE);
                        captureButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(ImageCaptureException exception) {
                        // Removes the placeholder and restores the capture button; save and cancel
                        // were never shown.
                        capturedImageView.setVisibility(View.GONE);
                        captureButton.setVisibility(View.VISIBLE);
                        Toast.makeText(IDFrontActivity.this, R.string.error_saving_image, Toast.LENGTH_LONG).show();
                        Log.e("not saved", "Photo capture failed: " + exception.getMessage(), exception);
                    }
                });
    }

    /**
     * Same main-thread executor saveImage fetches inline.
     */
    Executor mainThreadExecutor() {
        return androidx.core.content.ContextCompat.getMainExecutor(this);
    }

}
