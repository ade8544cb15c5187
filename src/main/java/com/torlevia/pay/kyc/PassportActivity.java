/*
 * Takes a back-camera photo named with the "passport" prefix, shows it for review or deletion, and
 * on save opens SelfieActivity with type 2 and the image path. From API 21, onResume starts
 * CameraX: once the provider is ready, a preview and an ImageCapture are bound, and the capture
 * button saves a JPEG into MediaStore. Older devices use the legacy camera field in
 * previewContainer; the capture button focuses before the shot, and onPictureTaken writes the
 * bytes to a file. That camera is released in onPause and onDestroy and reopened on each resume;
 * there is no rotate step.
 */
package com.torlevia.pay.kyc;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.view.PreviewView;

import util.CameraPreviewCallback;
import util.CameraUtils;
import util.FileUtils;

import com.torlevia.pay.TorleviaApp;
import com.torlevia.pay.R;

import java.util.concurrent.ExecutionException;

import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.CameraSelector;

public class PassportActivity extends AppCompatActivity implements CameraPreviewCallback {
    /**
     * Legacy camera, opened only below API 21; releaseCamera sets it back to null.
     */
    private android.hardware.Camera camera;
    private util.CameraPreview cameraPreview;
    private android.widget.ImageView capturedImageView;
    /**
     * Assigned only in startLegacyCamera, which restartPreview and takePhoto rely on having run.
     */
    private android.widget.FrameLayout previewContainer;
    private android.widget.ImageView captureButton;
    private android.widget.ImageView saveButton;
     private android.widget.ImageView cancelButton;
    /**
     * Set in bindCameraUseCases and read by saveCapturedImage for the frame shown during capture.
     */
    PreviewView previewView;
    private com.google.common.util.concurrent.ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider> cameraProviderFuture;

    // set once the user refuses the camera, so that resuming does not ask again
    private boolean cameraRefused;
    /**
     * A field initializer, so the launcher is registered before the activity starts, as
     * registerForActivityResult requires.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            isGranted -> onCameraPermissionResult(isGranted));
    private void startCameraX() {
        // Runs on every resume, and the listener fires on the main thread through cameraExecutor.
        cameraProviderFuture = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(this::onCameraProviderReady, cameraExecutor());
    }
    private static void ignoreCaptureTap(boolean success, android.hardware.Camera camera) {}
    private void bindCameraUseCases(androidx.camera.lifecycle.ProcessCameraProvider cameraProvider) {
        previewView = findViewById(R.id.previewView);

        // Removes use cases left from an earlier resume before the new pair is bound.
        cameraProvider.unbindAll();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Favours capture speed over quality, with automatic flash.
        ImageCapture imageCapture =
                new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                        .build();

        // Bound to the activity lifecycle, so CameraX stops and restarts with it and onPause needs
        // no release for this path.
        cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageCapture);

        // The listener captures this ImageCapture, and the next rebind replaces it.
        captureButton.setOnClickListener(v -> takePhotoWithCameraX(imageCapture,v));
    }

    private void autoFocusOnTap(View v){
        camera.autoFocus((success, focusedCamera) -> ignoreTapFocusResult(success, focusedCamera));
    }
    private static void ignoreTapFocusResult(boolean success, android.hardware.Camera camera) {}
    /**
     * Reopens the legacy camera after a discard, a failed save or an error: it releases the old
     * instance, builds a new CameraPreview, sets flash to auto and swaps the preview into
     * previewContainer.
     */
    private void restartPreview(){
        releaseCamera();
            camera = CameraUtils.getCameraInstance(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);

            cameraPreview = new util.CameraPreview(this, camera, this);
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            String flashMode = android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);
        // A tap on the preview triggers a focus whose result is ignored.
        previewContainer.setOnClickListener(v -> autoFocusOnTap(v));
        }
    /**
     * Disables tap-to-focus and hides the capture button so nothing else starts during the shot;
     * only the JPEG callback is given.
     */
    private void takePhoto(android.hardware.Camera camera) {
        previewContainer.setOnClickListener(v -> ignoreTap(v));
        captureButton.setVisibility(View.GONE);
        camera.takePicture(null, null, (data, cam) -> onPictureTaken(camera, data, cam));
    }
    /**
     * Deletes the file, resets the controls and reopens the preview, because onPictureTaken
     * released the camera.
     */
    private void discardPhoto(java.io.File output, View v){
        CameraUtils.deleteImage(this,
                output.getPath());
        capturedImageView.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        restartPreview();
    }
    /**
     * Sends type 2 and the absolute file path; the national-number screen uses type 3 with the
     * same keys.
     */
    private void openSelfie(java.io.File output, View v){
        startActivity(new android.content.Intent(this, SelfieActivity.class)
                .putExtra("type", 2)
                .putExtra("image_one", output.getAbsolutePath()));
    }
    /**
     * Uses the camera captured in takePhoto and ignores cam. Releasing it here frees the device
     * during review.
     */
    private void onPictureTaken(android.hardware.Camera camera, byte[] data, android.hardware.Camera cam) {
        camera.stopPreview();
        camera.release();
        // With no output file, the user sees a toast and gets a fresh preview instead of the
        // review controls.
        java.io.File outputFile = CameraUtils.getOutputMediaFile();
        if (outputFile == null) {
            Toast.makeText(this,
                    R.string.cannot_create_folder,
                    Toast.LENGTH_LONG).show();
            // the camera opens again, so that the user can take another
            restartPreview();
            captureButton.setVisibility(View.VISIBLE);
            return;
        }
        // The returned bitmap is shown directly, because no later step replaces it.
        capturedImageView.setImageBitmap(TorleviaApp.saveAndLoadImage(outputFile, data, this));
        capturedImageView.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(v ->  discardPhoto(outputFile, v));
        saveButton.setOnClickListener(v -> openSelfie(outputFile, v));
    }
    private static void ignoreTap(android.view.View v){

    }
    /**
     * Chooses CameraX or the legacy camera by API level; a refusal only sets the flag and shows a
     * toast.
     */
    private void onCameraPermissionResult(Boolean isGranted) {
        if (isGranted) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                startCameraX();
            } else{
                startLegacyCamera();
            }
        } else {
            cameraRefused = true;
            android.widget.Toast.makeText(this,
                    R.string.access_camera,
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Logs the error code and reopens the camera.
     */
    private void onCameraError(int error, android.hardware.Camera failedCamera) {
        android.util.Log.e("camera", ""+error);
        restartPreview();
    }
    /**
     * Only logs the number of faces reported.
     */
    private static void onFaceDetected(android.hardware.Camera.Face[] faces, android.hardware.Camera camera) {
        android.util.Log.e("face", "detected"+faces.length);
    }
    /**
     * Shoots even when focusing failed.
     */
    private void onAutoFocusDone(boolean success, android.hardware.Camera focusedCamera) {
        takePhoto(focusedCamera);
    }
    /**
     * The focus modes come from startLegacyCamera; if they are null or lack auto, the shot is
     * taken immediately.
     */
    private void autoFocusThenCapture(java.util.List<String> supportedFocusModes, android.view.View v) {
        if (supportedFocusModes != null && supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
            camera.autoFocus((success, focusedCamera) -> onAutoFocusDone(success, focusedCamera));
        } else {
            takePhoto(camera);
        }
    }
    private static void ignoreCaptureFocusResult(boolean success, android.hardware.Camera camera) {}
    /**
     * Attached by startLegacyCamera, while restartPreview attaches autoFocusOnTap, which behaves
     * the same way.
     */
    private void focusOnTap(View v){
        camera.autoFocus((success, focusedCamera) -> ignoreCaptureFocusResult(success, focusedCamera));
    }
    /**
     * Runs once the future is complete, so get() does not wait; a failure is only printed and
     * nothing is bound.
     */
    private void onCameraProviderReady(){
        try {
            androidx.camera.lifecycle.ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            bindCameraUseCases(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Main-thread executor, so callbacks can touch views.
     */
    java.util.concurrent.Executor cameraExecutor(){
        return androidx.core.content.ContextCompat.getMainExecutor(this);
    }

    private void takePhotoWithCameraX(ImageCapture imageCapture, android.view.View v) {
        saveCapturedImage(imageCapture);
    }
    /**
     * The null check and reset make repeated calls do nothing after the first.
     */
    private void releaseCamera(){
        if (camera != null){
            camera.release();
            camera = null;
        }
    }
    /**
     * Opens the back camera into previewContainer (first assigned here), sets flash to auto, and
     * gives the capture button the supported focus modes read from the same Parameters.
     */
    private void startLegacyCamera(){
        camera = CameraUtils.getCameraInstance(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
        camera.setFaceDetectionListener((f, c) -> onFaceDetected(f, c));
        cameraPreview = new util.CameraPreview(this, camera, this);
        previewContainer = (android.widget.FrameLayout) findViewById(R.id.camera_preview);
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);

        android.hardware.Camera.Parameters parameters = camera.getParameters();
        String flashMode = android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
        java.util.List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Stops any pending autofocus before the listeners are attached.
        camera.cancelAutoFocus();
        captureButton.setOnClickListener(v ->  autoFocusThenCapture(supportedFocusModes, v));
        previewContainer.setOnClickListener(v -> focusOnTap(v));
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The X layout must hold previewView and the other must hold camera_preview, to match
        // bindCameraUseCases and startLegacyCamera.
        setContentView(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ?
                R.layout.activity_passport_x: R.layout.activity_passport);

        captureButton = (android.widget.ImageView) findViewById(R.id.capture);
        capturedImageView=(android.widget.ImageView) findViewById(R.id.capturedImage);
        saveButton=(android.widget.ImageView) findViewById(R.id.save);
        cancelButton=(android.widget.ImageView) findViewById(R.id.cancel);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the legacy camera; CameraX ends with its lifecycle.
        releaseCamera();
    }
    /**
     * Saves one JPEG through MediaStore, showing the current preview frame while the write runs;
     * on success it offers save and cancel.
     */
    private void saveCapturedImage(ImageCapture imageCapture){
       // Does nothing when no ImageCapture is given.
       if (imageCapture == null) {
           return;
        }
        captureButton.setVisibility(View.GONE);
        capturedImageView.setImageBitmap(previewView.getBitmap());
        capturedImageView.setVisibility(View.VISIBLE);

        android.content.ContentValues contentValues = new android.content.ContentValues();

        contentValues.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, CameraUtils.createImageName("passport"));
        contentValues.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists from API 29, so it is set only above P (API 28).
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            contentValues.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/AcmeWallet");
        }
        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(
                        getContentResolver(),
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues)
                        .build();

        // Callbacks run on the main executor and update views directly.
        imageCapture.takePicture(
                outputFileOptions, androidx.core.content.ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        // Save and cancel appear before the path is resolved; capturedImageView is
                        // already visible from the frame shown before capture.
                        saveButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        android.graphics.Bitmap savedImage;
                        String path;
                        try {
                            path = util.FileUtils.getFile(PassportActivity.this, outputFileResults.getSavedUri()).getAbsolutePath();
                            android.util.Log.e("saved", "Photo capture succeeded:" + outputFileResults.getSavedUri()+" path "+path);
                        }catch (Exception e){
                             // fall back to resolving the path from the content URI
                             path = FileUtils.getPath(PassportActivity.this, outputFileResults.getSavedUri());
                        }
                        // A single-assignment copy, because path is set in two branches and cannot
                        // be captured by the lambdas directly.
                        String savedPath = path;
                        // Replaces the frozen preview frame with the saved image.
                        savedImage = TorleviaApp.loadImageWithDialog(savedPath, PassportActivity.this);

                        capturedImageView.setImageBitmap(savedImage);

                        saveButton.setOnClickListener(v -> openSelfieWithPath(savedPath, v));

                        cancelButton.setOnClickListener(v -> discardSavedPhoto(savedPath, v));
                    }
                    @Override
                    public void onError(ImageCaptureException exception) {
                        // Hides the frozen frame and brings back the capture button for another
                        // try.
                        capturedImageView.setVisibility(View.GONE);
                        captureButton.setVisibility(View.VISIBLE);
                        Toast.makeText(
                                        PassportActivity.this,
                                        R.string.error_saving_image,
                                        Toast.LENGTH_LONG)
                                .show();
                        android.util.Log.e("not saved", "Photo capture failed: " + exception.getMessage(), exception);
                    }
                    // No preview restart here, because the CameraX use cases stay bound.
                    private void discardSavedPhoto(String path, View v){

                        CameraUtils.deleteImage(PassportActivity.this,
                                path);
                        capturedImageView.setVisibility(View.GONE);
                        saveButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        captureButton.setVisibility(View.VISIBLE);
                    }

                    // Sends type 2 with the resolved path string.
                    private void openSelfieWithPath(String path, View v){
                        startActivity(new android.content.Intent(PassportActivity.this, SelfieActivity.class)
                                .putExtra("type", 2)
                                .putExtra("image_one", path));
                    }
                });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Frees the legacy camera so onResume can reopen it.
        releaseCamera();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the matching camera pipeline on every resume when permission is held; otherwise
        // asks, unless it was refused before.
        if (CameraUtils.hasCameraPermission(this)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                startCameraX();
            }else{
                startLegacyCamera();
                // Set only here, once startLegacyCamera has filled the camera field.
                camera.setErrorCallback((err, cam) -> onCameraError(err, cam));
            }
        } else if (!cameraRefused) {
            permissionLauncher.launch(android.Manifest.permission.CAMERA);
        }
    }
}
