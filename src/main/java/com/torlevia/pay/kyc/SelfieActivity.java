/*
 * Captures a front-camera selfie and passes its path, together with the "type" and identity image
 * paths from the starting intent, to LastActivity. From LOLLIPOP up it uses CameraX: onResume
 * calls startCameraX, bindCameraUseCases wires the capture button, and saveCapturedImage writes a
 * JPEG into MediaStore. Below LOLLIPOP it uses android.hardware.Camera through startOldCamera and
 * takePicture, which writes to a file from CameraUtils. The legacy camera lives in the camera
 * field: it is opened by startOldCamera or restartPreview and released by releaseCamera on pause
 * and destroy. Without the camera permission, onResume asks for it once through
 * requestPermissionLauncher.
 */
package com.torlevia.pay.kyc;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.torlevia.pay.TorleviaApp;
import com.torlevia.pay.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import androidx.activity.result.contract.ActivityResultContracts;
import util.CameraPreview;
import util.CameraPreviewCallback;
import util.CameraUtils;
import util.FileUtils;
import com.google.common.util.concurrent.ListenableFuture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.CameraSelector;

public class SelfieActivity extends AppCompatActivity implements CameraPreviewCallback {
  /**
   * Assigned in bindCameraUseCases; saveCapturedImage reads it to show a snapshot while the real
   * capture is being saved.
   */
  PreviewView previewView;
  private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
  /**
   * Legacy camera, or null when none is open; lambdas read this field at call time.
   */
  private Camera camera;
  private ImageView captureButton, capturedImageView, saveButton, cancelButton;
  private FrameLayout preview;
  /**
   * Registered as a field initializer, because registerForActivityResult must be called before the
   * activity is started. A grant starts the camera path that matches the SDK level.
   */
  private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startCameraX();
          } else {
            startOldCamera();
          }
        } else {
          cameraRefused = true;
          Toast.makeText(SelfieActivity.this, R.string.access_camera, Toast.LENGTH_LONG).show();
        }
      });
  private CameraPreview cameraPreview;
  // set once the user refuses the camera, so that resuming does not ask again
  private boolean cameraRefused;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Each layout holds the view its path looks up later: previewView for CameraX and
    // camera_preview for the legacy camera.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    setContentView(R.layout.activity_selfie_x);
    else
      setContentView(R.layout.activity_selfie);
    // Only looked up here; click listeners are attached later by whichever camera path runs.
    captureButton = findViewById(R.id.capture);
    capturedImageView = findViewById(R.id.capturedImage);
    saveButton = findViewById(R.id.save);
    cancelButton = findViewById(R.id.cancel);

  }

  private void startOldCamera() {
    // a camera opened by an earlier start is released first; a busy camera leaves the screen without a preview
    releaseCamera();
    camera = CameraUtils.getCameraInstance(Camera.CameraInfo.CAMERA_FACING_FRONT);
    if (camera == null)
      return;

    if (camera != null) {
      // Turns the preview 90 degrees so the landscape sensor image shows upright in portrait.
      camera.setDisplayOrientation(90);

    }

    // No callback is passed here, unlike restartPreview, which passes this activity.
    cameraPreview = new CameraPreview(this, camera, null);
    preview = findViewById(R.id.camera_preview);
    // Each onResume runs this again, so old previews are removed before the new one is added.
    preview.removeAllViews();
    preview.addView(cameraPreview);

    // Read once; the capture listener uses this list even after restartPreview opens a new camera.
    final List<String> focusModes = camera.getParameters().getSupportedFocusModes();
    camera.cancelAutoFocus();

    // When autofocus is supported, the shot waits for the focus result, and it is taken whether
    // focusing succeeded or not.
    captureButton.setOnClickListener(v -> {
      if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        camera.autoFocus((success, camera) -> takePicture(camera));
      } else {
        takePicture(camera);
      }
    });

    preview.setOnClickListener(v -> camera.autoFocus((success, camera) -> {
    }));
  }

  /**
   * Clearing the preview tap and hiding the capture button keeps a second shot from starting while
   * this one is in progress. The third callback gets JPEG bytes. It stops and releases the camera,
   * so every route back to capturing must reopen it through restartPreview.
   */
  private void takePicture(Camera camera) {
    preview.setOnClickListener(v -> {
    });
    captureButton.setVisibility(View.GONE);
    camera.takePicture(null, null, (data, camera1) -> {
      camera.stopPreview();
      camera.release();

      File imgFile = CameraUtils.getOutputMediaFile();
      if (imgFile == null) {
        Toast.makeText(this, R.string.cannot_create_folder, Toast.LENGTH_LONG).show();
        // the camera opens again, so that the user can take another
        restartPreview();
        captureButton.setVisibility(View.VISIBLE);
        return;
      }
      // The returned bitmap is shown at once and is then replaced below by the image reloaded from
      // the saved file.
      Bitmap bitmap = TorleviaApp.saveMirroredImage(imgFile, data, SelfieActivity.this);
      capturedImageView.setImageBitmap(bitmap);


      AtomicReference<Bitmap> bitmap1 = new AtomicReference<>(TorleviaApp.loadImageWithDialog(imgFile.getPath(), SelfieActivity.this));

      capturedImageView.setImageBitmap(bitmap1.get());
      capturedImageView.setVisibility(View.VISIBLE);
      saveButton.setVisibility(View.VISIBLE);
      cancelButton.setVisibility(View.VISIBLE);


      // Cancel deletes the file, brings back the capture controls and reopens the camera that was
      // released above.
      cancelButton.setOnClickListener(v -> {
        CameraUtils.deleteImage(SelfieActivity.this, imgFile.getPath());
        capturedImageView.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        restartPreview();
      });

      // Unlike the CameraX route, this activity stays open after LastActivity starts.
      saveButton.setOnClickListener(view -> {
        openLastActivity(imgFile, view);
      });


    });
  }

  /**
   * "type" defaults to -1 when missing, and image_two is copied only when type is 1. For example,
   * with type 0 LastActivity gets type, image_selfie and image_one only.
   */
  private void openLastActivity(File imgFile, View v) {
    Intent intent = new Intent(this, LastActivity.class).putExtra("type", getIntent().getIntExtra("type", -1)).putExtra("image_selfie", imgFile.getAbsolutePath());
    intent.putExtra("image_one", getIntent().getStringExtra("image_one"));
    if (getIntent().getIntExtra("type", -1) == 1)
      intent.putExtra("image_two", getIntent().getStringExtra("image_two"));
    startActivity(intent);
  }



  /**
   * Sets up the camera like startOldCamera, but also turns on auto flash and passes this activity
   * as the preview callback. The capture listener is not set again, because the one from
   * startOldCamera reads the camera field when clicked and so uses the camera opened here.
   */
  private void restartPreview() {
    releaseCamera();
    camera = CameraUtils.getCameraInstance(Camera.CameraInfo.CAMERA_FACING_FRONT);
    if (camera == null)
      return;
    camera.setDisplayOrientation(90);
    Camera.Parameters params = camera.getParameters();
    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
    camera.setParameters(params);
    cameraPreview = new CameraPreview(this, camera, this);
    preview.removeAllViews();
    preview.addView(cameraPreview);

    preview.setOnClickListener(v -> camera.autoFocus((success, camera) -> {
          }
      ));
  }


  /**
   * Calling it more than once does nothing extra, because the field is nulled after the first
   * release.
   */
  private void releaseCamera() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  /**
   * Registered in onResume on the camera opened there; it logs the error code and reopens the
   * camera.
   */
  private void onCameraError(int error, Camera camera) {
    Log.e("camera", error + "");
    restartPreview();
  }


  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void startCameraX() {
    // The listener runs on the main executor, so binding and view changes happen on the UI thread.
    // If the provider fails, the stack trace is printed and no preview appears.
    cameraProviderFuture = ProcessCameraProvider.getInstance(this);

    cameraProviderFuture.addListener(() -> {
      try {
        ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
        bindCameraUseCases(cameraProvider);
      } catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
      }
    }, mainExecutor());
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void bindCameraUseCases(ProcessCameraProvider cameraProvider) {
    previewView = findViewById(R.id.previewView);

    // Every onResume binds again, so earlier use cases are unbound first; otherwise the same use
    // cases would be bound twice.
    cameraProvider.unbindAll();
    CameraSelector cameraSelector =
        new CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            .build();

    Preview preview = new Preview.Builder()
        .build();
    preview.setSurfaceProvider(previewView.getSurfaceProvider());
    ImageCapture imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).setFlashMode(ImageCapture.FLASH_MODE_AUTO)
        .build();

    // The activity is the lifecycle owner, so CameraX pauses with it; releaseCamera only concerns
    // the legacy camera.
    cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

    // Each bind replaces the listener with one that holds the new ImageCapture.
    captureButton.setOnClickListener(v -> {
      takePhoto(imageCapture, v);
    });

  }


  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  private void takePhoto(ImageCapture imageCapture, View v) {
    saveCapturedImage(imageCapture);
  }

  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  private void saveCapturedImage(ImageCapture imageCapture) {
    if (imageCapture == null) {
      return;
    }
    captureButton.setVisibility(View.GONE);
    // Shows the current preview frame right away, before the saved file is ready.
    capturedImageView.setImageBitmap(previewView.getBitmap());

    capturedImageView.setVisibility(View.VISIBLE);

    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, CameraUtils.createImageName("selfie"));
    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
    // RELATIVE_PATH exists only from Android Q, which is why the check is > P.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + "TorleviaPay");
    }

    ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues).build();
    Executor executor = ContextCompat.getMainExecutor(SelfieActivity.this);
    // Callbacks run on the main executor, so they can change views directly.
    imageCapture.takePicture(outputOptions, executor, new ImageCapture.OnImageSavedCallback() {
      @Override
      public void onImageSaved(ImageCapture.OutputFileResults output) {
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        String path;
        // If FileUtils throws any exception, FileUtils.getPath resolves the path instead. The success log
        // runs only on the first route.
        try {
          path = FileUtils.getFile(SelfieActivity.this, output.getSavedUri()).getAbsolutePath();


          Log.e("saved", "Photo capture succeeded:" + output.getSavedUri() + " path " + path);
        } catch (Exception e) {
          path = FileUtils.getPath(SelfieActivity.this, output.getSavedUri());

        }

        // path is assigned on two routes, so it is not effectively final and lambdas can't capture
        // it; this one-element array holds it for them.
        final String[] tempPath = {path};

        Bitmap _bitmap = TorleviaApp.loadImageWithDialog(tempPath[0], SelfieActivity.this);
        // Flips only the bitmap on screen; the file stays as CameraX wrote it.
        capturedImageView.setImageBitmap(mirrorBitmap(_bitmap));

        saveButton.setOnClickListener(v -> {

          startLastActivity(tempPath[0], v);

        });

        // No restart is needed here, because the CameraX binding keeps the preview running.
        cancelButton.setOnClickListener(v -> {
          CameraUtils.deleteImage(SelfieActivity.this, tempPath[0]);
          capturedImageView.setVisibility(View.GONE);
          saveButton.setVisibility(View.GONE);
          cancelButton.setVisibility(View.GONE);
          captureButton.setVisibility(View.VISIBLE);

        });
      }

      @Override
      public void onError(ImageCaptureException exception) {
        capturedImageView.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        Toast.makeText(SelfieActivity.this, R.string.error_saving_image, Toast.LENGTH_LONG).show();
        Log.e("not saved", "Photo capture failed: " + exception.getMessage(), exception);

      }
    });

  }

  /**
   * Copies the same extras as openLastActivity, but takes a string path and finishes this
   * activity.
   */
  private void startLastActivity(String imgFile, View v) {
    Intent intent = new Intent(this, LastActivity.class).putExtra("type", getIntent().getIntExtra("type", -1)).putExtra("image_selfie", imgFile);
    intent.putExtra("image_one", getIntent().getStringExtra("image_one"));
    if (getIntent().getIntExtra("type", -1) == 1)
      intent.putExtra("image_two", getIntent().getStringExtra("image_two"));
    startActivity(intent);
    finish();
  }

  /**
   * preScale(-1, 1) mirrors horizontally. In a 100-pixel-wide bitmap, column 0 ends up at column
   * 99, and filtering is on.
   */
  public static Bitmap mirrorBitmap(Bitmap source) {
    Matrix matrix = new Matrix();
    matrix.preScale(-1, 1);
    Bitmap flipped = Bitmap.createBitmap(source, 0, 0,
        source.getWidth(), source
            .getHeight(),
        matrix, true);
    return flipped;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Checked on every resume, so a permission granted in settings takes effect on return.
    if (CameraUtils.hasCameraPermission(this)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        startCameraX();
      else {
        startOldCamera();
        if (camera != null)
        camera.setErrorCallback((error, camera1) -> {
          onCameraError(error, camera1);

        });
      }

    } else if (!cameraRefused) {
      requestPermissionLauncher.launch(
          Manifest.permission.CAMERA);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Frees the legacy camera whenever the activity leaves the foreground; onResume opens it
    // again.
    releaseCamera();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    releaseCamera();
  }

  Executor mainExecutor() {
    return ContextCompat.getMainExecutor(this);
  }
}
