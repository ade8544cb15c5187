/*
 * install() builds the two cameras once and configures CameraX with a factory that hands them out
 * by id, a surface manager and per-use-case default options. The image capture defaults include a
 * provider that creates the static Reader. Control's still capture puts each JPEG into that
 * reader, so the capture use case must have made its reader before a picture is taken. Unlike a
 * device camera, opening and closing only post a state value, and most controls finish at once
 * without effect.
 */
package stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxyProvider;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.AttachedSurfaceInfo;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.Timebase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stand-in for the phone's cameras, which Robolectric does not have: a CameraX configuration with
 * a back camera ("0") and a front one ("1"). They show no live picture. Taking a picture makes a
 * JPEG of one plain colour (blue from the back camera, orange from the front one) and hands it to
 * CameraX's own capture pipeline, which saves it where the app asked. Tests call install() before
 * the app first asks CameraX for a camera.
 */
public final class StandInCamera implements CameraInternal {
    static final Size SIZE = new Size(640, 480);
    private static boolean installed;
    // the capture pipeline's reader, into which the camera puts each picture it takes
    private static Reader reader;

    private final Info info;
    private final Control control = new Control();
    private final LiveDataObservable<State> state = new LiveDataObservable<>();

    private StandInCamera(String id, int lensFacing, int colour) {
        info = new Info(id, lensFacing);
        control.colour = colour;
        state.postValue(State.CLOSED);
    }

    /** Hands the stand-in cameras to CameraX, once in this JVM. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        Map<String, CameraInternal> cameras = new HashMap<>();
        cameras.put("0", new StandInCamera("0", CameraSelector.LENS_FACING_BACK, 0xFF1565C0));
        cameras.put("1", new StandInCamera("1", CameraSelector.LENS_FACING_FRONT, 0xFFFF8F00));
        ProcessCameraProvider.configureInstance(new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, thread, limiter, timeout, config, calculator) -> new Factory(cameras))
                .setDeviceSurfaceManagerProvider((context, manager, ids) -> new SurfaceManager())
                .setUseCaseConfigFactoryProvider(context -> StandInCamera::useCaseDefaults)
                .build());
    }

    // What every use case gets from this camera: option unpackers that set nothing, and for the
    // capture the reader the pictures arrive in
    private static Config useCaseDefaults(UseCaseConfigFactory.CaptureType type, int mode) {
        MutableOptionsBundle config = MutableOptionsBundle.create();
        config.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (size, useCase, builder) -> { });
        config.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (useCase, builder) -> { });
        if (type == UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE) {
            ImageReaderProxyProvider provider = (width, height, format, maxImages, usage) -> reader = new Reader(width, height, format, maxImages);
            config.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, provider);
        }
        return config;
    }

    /**
     * Only posts the new state. Unlike CameraX's camera, no device is opened or closed and no
     * in-between states such as OPENING are posted.
     */
    @Override public void open() { state.postValue(State.OPEN); }
    @Override public void close() { state.postValue(State.CLOSED); }
    @Override public ListenableFuture<Void> release() { return Futures.immediateFuture(null); }
    @Override public Observable<State> getCameraState() { return state; }
    @Override public CameraControlInternal getCameraControlInternal() { return control; }
    @Override public CameraInfoInternal getCameraInfoInternal() { return info; }
    @Override public void onUseCaseActive(UseCase useCase) { }
    @Override public void onUseCaseInactive(UseCase useCase) { }
    @Override public void onUseCaseUpdated(UseCase useCase) { }
    @Override public void onUseCaseReset(UseCase useCase) { }

    @Override
    public void attachUseCases(Collection<UseCase> useCases) {
        // Attaching only starts each use case's session. No capture session with surfaces is
        // built, so no frames flow, unlike CameraX.
        for (UseCase useCase : useCases) {
            useCase.onSessionStart();
            useCase.onCameraControlReady();
        }
    }

    @Override
    public void detachUseCases(Collection<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            useCase.onSessionStop();
        }
    }

    private static final class Factory implements CameraFactory {
        private final Map<String, CameraInternal> cameras;
        private final CameraCoordinator coordinator = new Coordinator();

        Factory(Map<String, CameraInternal> cameras) {
            this.cameras = cameras;
        }

        @Override public CameraInternal getCamera(String id) { return cameras.get(id); }
        @Override public Set<String> getAvailableCameraIds() { return new LinkedHashSet<>(Arrays.asList("0", "1")); }
        @Override public CameraCoordinator getCameraCoordinator() { return coordinator; }
        @Override public Object getCameraManager() { return null; }
        @Override public Observable<List<androidx.camera.core.CameraIdentifier>> getCameraPresenceSource() { return new LiveDataObservable<>(); }
        @Override public void onCameraIdsUpdated(List<String> ids) { }
    }

    private static final class Coordinator implements CameraCoordinator {
        private int mode;

        @Override public List<List<CameraSelector>> getConcurrentCameraSelectors() { return Collections.emptyList(); }
        @Override public List<CameraInfo> getActiveConcurrentCameraInfos() { return Collections.emptyList(); }
        @Override public void setActiveConcurrentCameraInfos(List<CameraInfo> infos) { }
        @Override public String getPairedConcurrentCameraId(String id) { return null; }
        @Override public int getCameraOperatingMode() { return mode; }
        @Override public void setCameraOperatingMode(int mode) { this.mode = mode; }
        @Override public void addListener(ConcurrentCameraModeListener listener) { }
        @Override public void removeListener(ConcurrentCameraModeListener listener) { }
        @Override public void shutdown() { }
        @Override public void onCamerasUpdated(List<String> ids) { }
    }

    // Every stream is given the one size the cameras take pictures in
    private static final class SurfaceManager implements CameraDeviceSurfaceManager {
        @Override
        public SurfaceConfig transformSurfaceConfig(int mode, String cameraId, int format, Size size, StreamUseCase useCase) {
            return SurfaceConfig.Companion.create(format == ImageFormat.JPEG ? SurfaceConfig.ConfigType.JPEG : SurfaceConfig.ConfigType.PRIV,
                    SurfaceConfig.ConfigSize.VGA);
        }

        @Override
        public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int mode, String cameraId, List<AttachedSurfaceInfo> attached,
                Map<UseCaseConfig<?>, List<Size>> sizes, boolean stabilization, boolean video, boolean featureCombo, boolean frameRate) {
            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
            for (UseCaseConfig<?> config : sizes.keySet()) {
                specs.put(config, StreamSpec.builder(SIZE).build());
            }
            return new SurfaceStreamSpecQueryResult(specs, Collections.emptyMap(), 30);
        }

        @Override public void onCamerasUpdated(List<String> ids) { }
    }

    private static final class Info implements CameraInfoInternal {
        private final String id;
        private final int lensFacing;

        Info(String id, int lensFacing) {
            this.id = id;
            this.lensFacing = lensFacing;
        }

        @Override public String getCameraId() { return id; }
        @Override public int getLensFacing() { return lensFacing; }
        @Override public CameraSelector getCameraSelector() { return new CameraSelector.Builder().requireLensFacing(lensFacing).build(); }
        /**
         * Gives null characteristics, whereas CameraX's Camera2 camera info gives the device's
         * characteristics.
         */
        @Override public Object getCameraCharacteristics() { return null; }
        @Override public Object getPhysicalCameraCharacteristics(String physicalId) { return null; }
        @Override public void addSessionCaptureCallback(Executor executor, CameraCaptureCallback callback) { }
        @Override public void removeSessionCaptureCallback(CameraCaptureCallback callback) { }
        @Override public Quirks getCameraQuirks() { return new Quirks(Collections.emptyList()); }
        @Override public EncoderProfilesProvider getEncoderProfilesProvider() { return EncoderProfilesProvider.EMPTY; }
        @Override public Timebase getTimebase() { return Timebase.UPTIME; }
        @Override public Set<Integer> getSupportedOutputFormats() { return new LinkedHashSet<>(Arrays.asList(ImageFormat.JPEG, ImageFormat.PRIVATE, ImageFormat.YUV_420_888)); }
        @Override public List<Size> getSupportedResolutions(int format) { return Collections.singletonList(SIZE); }
        @Override public List<Size> getSupportedHighResolutions(int format) { return Collections.emptyList(); }
        @Override public Set<DynamicRange> getSupportedDynamicRanges() { return Collections.singleton(DynamicRange.SDR); }
        @Override public boolean isHighSpeedSupported() { return false; }
        @Override public Set<Range<Integer>> getSupportedHighSpeedFrameRateRanges() { return Collections.emptySet(); }
        @Override public Set<Range<Integer>> getSupportedHighSpeedFrameRateRangesFor(Size size) { return Collections.emptySet(); }
        @Override public List<Size> getSupportedHighSpeedResolutions() { return Collections.emptyList(); }
        @Override public List<Size> getSupportedHighSpeedResolutionsFor(Range<Integer> range) { return Collections.emptyList(); }
        @Override public Rect getSensorRect() { return new Rect(0, 0, SIZE.getWidth(), SIZE.getHeight()); }
        @Override public boolean isPreviewStabilizationSupported() { return false; }
        @Override public boolean isVideoStabilizationSupported() { return false; }
        @Override public int getSensorRotationDegrees() { return 0; }
        @Override public int getSensorRotationDegrees(int relativeRotation) { return 0; }
        @Override public boolean hasFlashUnit() { return false; }
        @Override public LiveData<Integer> getTorchState() { return new MutableLiveData<>(0); }
        @Override public LiveData<ZoomState> getZoomState() { return new MutableLiveData<>(); }
        /**
         * Gives a null exposure state, whereas CameraX's camera info gives one.
         */
        @Override public ExposureState getExposureState() { return null; }
        /**
         * Always reports OPEN whatever the camera's own state holds, unlike CameraX, where it
         * follows the camera.
         */
        @Override public LiveData<CameraState> getCameraState() { return new MutableLiveData<>(CameraState.create(CameraState.Type.OPEN)); }
        @Override public String getImplementationType() { return "stand-in"; }
    }

    // Takes the pictures: each still capture request puts one JPEG into the pipeline's reader
    private static final class Control implements CameraControlInternal {
        int colour;
        private int flashMode;
        private Config interop = MutableOptionsBundle.create();

        @Override
        public ListenableFuture<List<Void>> submitStillCaptureRequests(List<CaptureConfig> requests, int captureMode, int flashType) {
            // Each request yields one picture in this camera's colour; the flash mode, capture
            // mode and request contents are ignored.
            for (CaptureConfig ignored : requests) {
                reader.deliver(new Picture(jpeg(colour)));
            }
            return Futures.immediateFuture(Collections.nCopies(requests.size(), null));
        }

        private static byte[] jpeg(int colour) {
            Bitmap bitmap = Bitmap.createBitmap(SIZE.getWidth(), SIZE.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(colour);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }

        @Override public int getFlashMode() { return flashMode; }
        @Override public void setFlashMode(int flashMode) { this.flashMode = flashMode; }
        @Override public void addZslConfig(SessionConfig.Builder builder) { }
        @Override public void clearZslConfig() { }
        @Override public void setZslDisabledByUserCaseConfig(boolean disabled) { }
        @Override public boolean isZslDisabledByByUserCaseConfig() { return true; }
        @Override public SessionConfig getSessionConfig() { return SessionConfig.defaultEmptySessionConfig(); }
        @Override public void addInteropConfig(Config config) { interop = config; }
        @Override public void clearInteropConfig() { interop = MutableOptionsBundle.create(); }
        @Override public Config getInteropConfig() { return interop; }
        @Override public ListenableFuture<Void> enableTorch(boolean torch) { return Futures.immediateFuture(null); }
        @Override public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) { return Futures.immediateFuture(FocusMeteringResult.emptyInstance()); }
        @Override public ListenableFuture<Void> cancelFocusAndMetering() { return Futures.immediateFuture(null); }
        @Override public ListenableFuture<Void> setZoomRatio(float ratio) { return Futures.immediateFuture(null); }
        @Override public ListenableFuture<Void> setLinearZoom(float zoom) { return Futures.immediateFuture(null); }
        @Override public ListenableFuture<Integer> setExposureCompensationIndex(int index) { return Futures.immediateFuture(index); }
    }

    // The capture pipeline's image reader: holds the pictures taken until the pipeline takes them
    private static final class Reader implements ImageReaderProxy {
        private final int width, height, format, maxImages;
        private final ArrayDeque<ImageProxy> images = new ArrayDeque<>();
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private OnImageAvailableListener listener;
        private Executor executor;

        Reader(int width, int height, int format, int maxImages) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.maxImages = maxImages;
        }

        synchronized void deliver(ImageProxy image) {
            images.add(image);
            if (listener != null) {
                OnImageAvailableListener available = listener;
                executor.execute(() -> available.onImageAvailable(this));
            }
        }

        @Override public synchronized ImageProxy acquireLatestImage() { ImageProxy last = images.pollLast(); images.clear(); return last; }
        @Override public synchronized ImageProxy acquireNextImage() { return images.poll(); }
        @Override public void close() { surface.release(); }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public int getImageFormat() { return format; }
        @Override public int getMaxImages() { return maxImages; }
        @Override public Surface getSurface() { return surface; }
        @Override public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) { this.listener = listener; this.executor = executor; }
        @Override public synchronized void clearOnImageAvailableListener() { listener = null; }
    }

    // A JPEG picture as CameraX's pipeline reads it: one plane holding the JPEG's bytes
    private static final class Picture implements ImageProxy {
        private final byte[] jpeg;
        private Rect crop = new Rect(0, 0, SIZE.getWidth(), SIZE.getHeight());
        private final ImageInfo imageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, new Matrix(), 0);

        Picture(byte[] jpeg) {
            this.jpeg = jpeg;
        }

        @Override public void close() { }
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect; }
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getHeight() { return SIZE.getHeight(); }
        @Override public int getWidth() { return SIZE.getWidth(); }
        @Override public ImageInfo getImageInfo() { return imageInfo; }
        @Override public android.media.Image getImage() { return null; }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }
}
