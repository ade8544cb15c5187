/*
 * Takes a back-camera photo named with the "national-number" prefix, shows it for review, and on
 * save opens SelfieActivity with type 3 and the image path. From API 21, onResume starts CameraX:
 * once the provider is ready, a preview and an ImageCapture are bound, and the capture button
 * saves a JPEG into MediaStore. Older devices use the legacy camera field shown in
 * previewContainer; the capture button focuses before the shot, and onPictureTaken writes the
 * bytes to a file. That camera is released in onPause and onDestroy and reopened on each resume;
 * permission is asked for until refused.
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

public class NationalNumberActivity extends AppCompatActivity implements CameraPreviewCallback {
    /**
     * Legacy camera, opened only below API 21; it is null until startLegacyCamera or
     * restartPreview runs, and releaseCamera sets it back to null.
     */
    private android.hardware.Camera camera;
    private util.CameraPreview cameraPreview;
     private android.widget.ImageView capturedImageView;
    /**
     * Assigned only in startLegacyCamera, so restartPreview and takePhoto rely on that having run
     * first.
     */
    private android.widget.FrameLayout previewContainer;
    private android.widget.ImageView captureButton;
    private android.widget.ImageView saveButton;
    private android.widget.ImageView rotateButton;
    private android.widget.ImageView cancelButton;
    /**
     * Looked up in bindCameraUseCases, so it is set only on the CameraX path; saveCapturedImage
     * reads a frame from it.
     */
    PreviewView previewView;
    /**
     * Replaced on every startCameraX call, and onCameraProviderReady reads the latest one.
     */
    private com.google.common.util.concurrent.ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider> cameraProviderFuture;

    // set once the user refuses the camera, so that resuming does not ask again
    private boolean cameraRefused;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts; the result goes to onCameraPermissionResult.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            this::onCameraPermissionResult);
    private void startCameraX() {
        // Runs on every resume; the listener is posted to the main thread through cameraExecutor,
        // so binding can touch views.
        cameraProviderFuture = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(this::onCameraProviderReady, cameraExecutor());
    }
    private static void ignoreTapFocusResult(boolean success, android.hardware.Camera camera) {}
    private void bindCameraUseCases(androidx.camera.lifecycle.ProcessCameraProvider cameraProvider) {
        previewView = findViewById(R.id.previewView);

        // Drops the use cases bound on an earlier resume, so each call leaves only this preview
        // and capture bound.
        cameraProvider.unbindAll();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Favours capture speed over image quality, and the flash fires automatically when needed.
        ImageCapture imageCapture =
                new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                        .build();

        // Bound to the activity lifecycle, so CameraX starts and stops the camera with it and
        // onPause has nothing to release for this path.
        cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageCapture);

        // The listener keeps this ImageCapture instance, so each rebind replaces it with the new
        // one.
        captureButton.setOnClickListener(v -> takePhotoWithCameraX(imageCapture,v));
    }

    private void autoFocusOnTap(View v){
        camera.autoFocus((success, focusedCamera) -> ignoreTapFocusResult(success, focusedCamera));
    }
    /**
     * Reopens the legacy camera after a discard, a failed save or a camera error. The old instance
     * is released first; then display orientation and JPEG rotation are set to 90 degrees and
     * flash to auto, before a new CameraPreview replaces the old one in previewContainer.
     */
    private void restartPreview(){
            releaseCamera();
            camera = CameraUtils.getCameraInstance(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
            camera.setDisplayOrientation(90);
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(90);
            String flashMode = android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        cameraPreview = new util.CameraPreview(this, camera, this);
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);
        // A tap on the preview asks the camera to focus, and the result is ignored.
        previewContainer.setOnClickListener(v -> autoFocusOnTap(v));
        }
    /**
     * Turns tap-to-focus into a no-op and hides the capture button, so no second focus or shot
     * starts during the capture. Only the JPEG callback is passed; the shutter and raw callbacks
     * are null.
     */
    private void takePhoto(android.hardware.Camera camera) {
        previewContainer.setOnClickListener(v -> ignoreTap(v));
        captureButton.setVisibility(View.GONE);

        camera.takePicture(null, null, (data, cam) -> onPictureTaken(camera, data, cam));
    }
    /**
     * Reloads the saved file through TorleviaApp.loadRotatedImage and shows the result. The
     * AtomicReference is just a mutable holder the click lambda can capture.
     */
    private void showSavedPreview(java.util.concurrent.atomic.AtomicReference<android.graphics.Bitmap> savedImage, java.io.File outputFile, View v){
        savedImage.set(TorleviaApp.loadRotatedImage(outputFile, this));
        capturedImageView.setImageBitmap(savedImage.get());
    }
    /**
     * Deletes the reviewed file, restores the capture controls and reopens the preview, because
     * onPictureTaken released the camera.
     */
    private void discardPhoto(java.io.File outputFile, View v){
        CameraUtils.deleteImage(this, outputFile.getPath());
        capturedImageView.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        rotateButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        restartPreview();
    }
    /**
     * Sends type 3 with the absolute file path; the passport screen sends type 2 under the same
     * keys.
     */
    private void openSelfie(java.io.File outputFile, View v){
        startActivity(new android.content.Intent(this, SelfieActivity.class)
                .putExtra("type", 3)
                .putExtra("image_one", outputFile.getAbsolutePath()));
    }
    /**
     * The camera argument is the one captured in takePhoto, and cam from the callback is not used.
     * Stopping and releasing the camera here frees the device while the user reviews the photo.
     */
    private void onPictureTaken(android.hardware.Camera camera, byte[] data, android.hardware.Camera cam) {
        camera.stopPreview();
        camera.release();
        // A null file means no output location could be made, so the user gets a toast and a fresh
        // preview instead of the review controls.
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
        // Kept in an AtomicReference so the rotate listener can swap in the reloaded bitmap later.
        java.util.concurrent.atomic.AtomicReference<android.graphics.Bitmap> savedImage = new java.util.concurrent.atomic.AtomicReference<>(
                TorleviaApp.saveAndLoadImage(outputFile, data, this)
               );

        capturedImageView.setImageBitmap(savedImage.get());
        capturedImageView.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.VISIBLE);

        // All three listeners capture the same outputFile, so rotate, cancel and save all act on
        // the file written above.
        rotateButton.setOnClickListener(v -> showSavedPreview(savedImage, outputFile, v));
        cancelButton.setOnClickListener(v -> discardPhoto(outputFile, v));
        saveButton.setOnClickListener(v -> openSelfie(outputFile, v));
    }
    private static void ignoreTap(android.view.View v){

    }
    /**
     * Starts CameraX or the legacy camera by API level, the same split used by onCreate's layout
     * choice and by onResume. A refusal only shows a toast and sets the flag; no camera is
     * started.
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
     * Logs the numeric error code and reopens the camera through restartPreview.
     */
    private void onCameraError(int error, android.hardware.Camera failedCamera) {
        android.util.Log.e("camera", ""+error);
        restartPreview();
    }
    /**
     * Only logs how many faces were reported.
     */
    private static void onFaceDetected(android.hardware.Camera.Face[] faces, android.hardware.Camera camera) {
        android.util.Log.e("face", "detected"+faces.length);
    }
    /**
     * Shoots whether or not focusing succeeded, using the camera handed to the focus callback.
     */
    private void onAutoFocusDone(boolean success, android.hardware.Camera focusedCamera) {
        takePhoto(focusedCamera);
    }
    /**
     * supportedFocusModes was read once in startLegacyCamera. If it is null or lacks auto mode,
     * the shot is taken at once without focusing.
     */
    private void autoFocusThenCapture(java.util.List<String> supportedFocusModes, android.view.View v) {
        if (supportedFocusModes != null && supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
            camera.autoFocus((success, focusedCamera) -> onAutoFocusDone(success, focusedCamera));
        } else {
            takePhoto(camera);
        }
    }
    private static void ignoreFocusResult(boolean success, android.hardware.Camera camera) {}
    /**
     * Behaves like autoFocusOnTap; startLegacyCamera attaches this one and restartPreview attaches
     * the other.
     */
    private void focusOnTap(View v){
        camera.autoFocus((success, focusedCamera) -> ignoreFocusResult(success, focusedCamera));
    }
    /**
     * Runs after the future completes, so get() returns without waiting. On failure the trace is
     * printed and no use cases are bound, which leaves the preview empty.
     */
    private void onCameraProviderReady() {
        try {
            androidx.camera.lifecycle.ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            bindCameraUseCases(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * A main-thread executor, so provider callbacks can use views directly.
     */
    java.util.concurrent.Executor cameraExecutor() {
        return androidx.core.content.ContextCompat.getMainExecutor(this);
    }

    /**
     * The tapped view is not used.
     */
    private void takePhotoWithCameraX(androidx.camera.core.ImageCapture imageCapture, android.view.View v) {
        saveCapturedImage(imageCapture);
    }
    /**
     * The null check makes repeated calls harmless: after the first call the field is null and
     * nothing more is released.
     */
    private void releaseCamera(){
        if (camera != null){
            camera.release();
            camera = null;
        }
    }
    /**
     * Opens the back camera with a 90 degree display orientation, shows it in previewContainer
     * (first assigned here) and sets flash to auto. Supported focus modes are read from the same
     * Parameters object, and the capture listener keeps them.
     */
    private void startLegacyCamera(){
        camera = CameraUtils.getCameraInstance(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
        camera.setDisplayOrientation(90);

        camera.setFaceDetectionListener((f, c) -> onFaceDetected(f, c));
        cameraPreview = new util.CameraPreview(this, camera, this);
        previewContainer = findViewById(R.id.camera_preview);
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);

        android.hardware.Camera.Parameters parameters = camera.getParameters();
        String flashMode = android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
        java.util.List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Cancels any autofocus still running before the listeners are attached.
        camera.cancelAutoFocus();
        captureButton.setOnClickListener(v ->  autoFocusThenCapture(supportedFocusModes, v));
        previewContainer.setOnClickListener(v -> focusOnTap(v));
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The X layout must hold previewView and the other must hold camera_preview, to match the
        // lookups in bindCameraUseCases and startLegacyCamera.
        setContentView(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ?
                R.layout.activity_national_number_x: R.layout.activity_national_number);

        captureButton = findViewById(R.id.capture);
     capturedImageView=findViewById(R.id.capturedImage);
    saveButton=findViewById(R.id.save);
    rotateButton=findViewById(R.id.rotate);
    cancelButton=findViewById(R.id.cancel);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the legacy camera; the CameraX use cases end with the lifecycle they were bound
        // to.
        releaseCamera();
    }
    /**
     * Writes one JPEG through MediaStore and, on success, shows it with save, rotate and cancel
     * buttons. The current preview frame is shown at once while the file is written.
     */
    private void saveCapturedImage(ImageCapture imageCapture){
       // Returns without doing anything when no ImageCapture is given.
       if (imageCapture == null) {
           return;
        }
        captureButton.setVisibility(View.GONE);
        capturedImageView.setImageBitmap(previewView.getBitmap());
        capturedImageView.setVisibility(View.VISIBLE);

        android.content.ContentValues contentValues = new android.content.ContentValues();

        contentValues.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, CameraUtils.createImageName("national-number"));
        contentValues.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The RELATIVE_PATH column exists from API 29, so it is set only above P (API 28); on
        // older versions MediaStore picks the location.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            contentValues.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/AcmeWallet");
        }
        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(
                        getContentResolver(),
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues)
                        .build();

        // Callbacks run on the main executor, so they update views directly.
        imageCapture.takePicture(
                outputFileOptions, androidx.core.content.ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        String path;
                        try {
                            // getFile turns the saved content URI into a File whose absolute path
                            // is used from here on.
                            path = util.FileUtils.getFile(NationalNumberActivity.this, outputFileResults.getSavedUri()).getAbsolutePath();
                            android.util.Log.e("saved", "Photo capture succeeded:" + outputFileResults.getSavedUri()+" path "+path);
                        }catch (Exception e){
                             // fall back to resolving the path from the content URI
                             path = FileUtils.getPath(NationalNumberActivity.this, outputFileResults.getSavedUri());
                        }
                        // A single-assignment copy, needed because path is assigned in two
                        // branches and so cannot be captured by the lambdas below.
                        String savedPath = path;
                        // A one-element array used as a mutable holder that rotateImage can
                        // overwrite from a listener.
                        final android.graphics.Bitmap[] savedImage = {TorleviaApp.loadImageWithDialog(savedPath, NationalNumberActivity.this)};
                        capturedImageView.setImageBitmap(savedImage[0]);
                        capturedImageView.setVisibility(View.VISIBLE);
                        saveButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);

                        saveButton.setOnClickListener(v -> openSelfieWithPath(savedPath, v));
                        rotateButton.setVisibility(View.VISIBLE);
                        rotateButton.setOnClickListener(v -> rotateImage(savedImage, savedPath, v));

                        cancelButton.setOnClickListener(v -> discardSavedPhoto(savedPath, v));
                    }
                    @Override
                    public void onError(ImageCaptureException exception) {
                        // Hides the frozen preview frame and brings back the capture button, so
                        // the user can try again.
                        capturedImageView.setVisibility(View.GONE);
                        captureButton.setVisibility(View.VISIBLE);
                        Toast.makeText(
                                        NationalNumberActivity.this,
                                        R.string.error_saving_image,
                                        Toast.LENGTH_LONG)
                                .show();
                        android.util.Log.e("not saved", "Photo capture failed: " + exception.getMessage(), exception);
                    }
                    // Reloads the file through loadRotatedImage on every tap and replaces the held
                    // bitmap.
                    private void rotateImage(android.graphics.Bitmap[] savedImage, String path, View v){
                        savedImage[0] = TorleviaApp.loadRotatedImage(new java.io.File(path), NationalNumberActivity.this);
                        capturedImageView.setImageBitmap(savedImage[0]);
                    }

                    // Unlike discardPhoto, this does not restart any preview, because the CameraX
                    // use cases stay bound.
                    private void discardSavedPhoto(String path, View v){
                        CameraUtils.deleteImage(NationalNumberActivity.this, path);
                        capturedImageView.setVisibility(View.GONE);
                        saveButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        rotateButton.setVisibility(View.GONE);
                        captureButton.setVisibility(View.VISIBLE);
                    }

                    // Sends type 3 with the resolved path string rather than a File.
                    private void openSelfieWithPath(String path, View v){
                        startActivity(new android.content.Intent(NationalNumberActivity.this, SelfieActivity.class)
                                .putExtra("type", 3)
                                .putExtra("image_one", path));
                    }
                });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Frees the legacy camera so onResume can open it again; CameraX pauses through the
        // lifecycle instead.
        releaseCamera();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // With permission, the matching camera pipeline starts afresh on every resume. Without it,
        // the request is launched only if it was not refused before.
        if (CameraUtils.hasCameraPermission(this)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                startCameraX();
            }else{
                startLegacyCamera();
                // The error callback is set only on this path, after startLegacyCamera has filled
                // the camera field.
                camera.setErrorCallback((err, cam) -> onCameraError(err, cam));
            }
        } else if (!cameraRefused) {
            permissionLauncher.launch(android.Manifest.permission.CAMERA);
        }
    }
}
