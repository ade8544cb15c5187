/*
 * Checks two parts of the image-loading code under Robolectric. The first test registers one Glide
 * bitmap-to-drawable transcoder, then looks up three class pairs: identical classes, the
 * registered pair and an unregistered pair. It also runs a wrapper transcoder that delegates to
 * the registered one. The second test writes three bytes to a file and reads them back through the
 * descriptor that the file loader's fetcher opens.
 */
package image.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import loader.AssetUriFileDescriptorLoader;
import loader.UriFileDescriptorLoader;

@RunWith(RobolectricTestRunner.class)
public class GlideInternalsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theRegistryFindsTranscodersAndTheBitmapTurnsIntoADrawable() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Resource bitmapResource = new BitmapResource(bitmap, new BitmapPoolAdapter());
        TranscoderRegistry registry = new TranscoderRegistry();
        GlideBitmapDrawableTranscoder toDrawable = new GlideBitmapDrawableTranscoder(context.getResources(), new BitmapPoolAdapter());
        registry.register(Bitmap.class, GlideBitmapDrawable.class, toDrawable);

        // Looking up the same class on both sides needs no registration; the test expects a
        // transcoder that hands back the very resource it was given.
        ResourceTranscoder same = registry.get(Bitmap.class, Bitmap.class);
        assertSame(bitmapResource, same.transcode(bitmapResource));
        assertEquals("", same.getId());

        // The registered pair must give back the exact instance passed to register, not a copy or
        // a wrapper around it.
        ResourceTranscoder found = registry.get(Bitmap.class, GlideBitmapDrawable.class);
        assertSame(toDrawable, found);
        GlideBitmapDrawable drawable = (GlideBitmapDrawable) found.transcode(bitmapResource).get();
        assertSame(bitmap, drawable.getBitmap());

        // The wrapper transcoder is built around the drawable transcoder and fed a wrapper with a
        // bitmap resource and no GIF resource, so the result must come from the bitmap branch and
        // hold the same bitmap.
        Resource viaWrapper = new GifBitmapWrapperDrawableTranscoder(toDrawable)
                .transcode(new SimpleResource(new GifBitmapWrapper(bitmapResource, null)));
        assertSame(bitmap, ((GlideBitmapDrawable) viaWrapper.get()).getBitmap());
        // Drawable is a supertype of GlideBitmapDrawable, yet this lookup fails, so only exact
        // class pairs match; the message names both classes.
        try {
            registry.get(Bitmap.class, Drawable.class);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("No transcoder registered for class android.graphics.Bitmap and class android.graphics.drawable.Drawable", expected.getMessage());
        }
    }

    @Test
    public void aFileLoaderOpensTheFilesDescriptor() throws Exception {
        File file = new File(context.getCacheDir(), "data.bin");
        // Three known bytes are written so the read below can compare them byte for byte.
        Files.write(file.toPath(), new byte[]{7, 8, 9});
        // The file loader wraps an asset URI loader built with a null second argument; the File
        // model goes straight to getResourceFetcher, with width and height both zero.
        UriFileDescriptorLoader loader = new UriFileDescriptorLoader(new AssetUriFileDescriptorLoader(context, null));
        // loadData is called directly, outside Glide's engine, and its result is cast to a
        // ParcelFileDescriptor.
        ParcelFileDescriptor descriptor = (ParcelFileDescriptor) loader.getResourceFetcher(file, 0, 0).loadData(Priority.NORMAL);
        byte[] read = new byte[3];
        try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            // read(byte[]) may return fewer bytes than were asked for; asserting 3 confirms that
            // the whole file arrived in this one call.
            assertEquals(3, in.read(read));
        }
        assertArrayEquals(new byte[]{7, 8, 9}, read);
    }

    /**
     * Minimal Resource that only holds a value. It reports size 1 and its recycle does nothing,
     * which is enough for the wrapper transcoder to read get().
     */
    private static final class SimpleResource implements Resource {
        private final Object value;

        SimpleResource(Object value) {
            this.value = value;
        }

        @Override
        public Object get() {
            return value;
        }

        @Override
        public int getSize() {
            return 1;
        }

        @Override
        public void recycle() {
        }
    }
}
