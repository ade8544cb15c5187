package loader;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import r2.e_2;

import x2.c_2;
import x2.d_2;
import x2.l_2;
import x2.m_2;
import x2.q_2;

/**
 * Loads {@link android.os.ParcelFileDescriptor}s from asset paths and {@link android.net.Uri}s.
 */
public class AssetUriFileDescriptorLoader extends q_2 {
    public AssetUriFileDescriptorLoader(Context context,
                                        l_2 fileDescriptorLoader) {
        super(context, fileDescriptorLoader);
    }

    @Override
    protected r2.c_2 b(Context context, String model) {
        // Asset paths are opened through the application context's AssetManager rather than the
        // caller's context.
        return new r2.d_2(context.getApplicationContext().getAssets(), model);
    }

    @Override
    protected r2.c_2 c(Context context, Uri model) {
        // Unlike the asset path case, Uri models use the caller's context as given.
        return new e_2(context, model);
    }

    public static class AssetUriFileDescriptorLoaderFactory implements
            m_2 {
        @Override
        public l_2 a(Context context,
                     c_2 multiFactory) {
            // The delegate is requested for d_2 models rather than Uri, with ParcelFileDescriptor
            // as the output.
            return new AssetUriFileDescriptorLoader(context,
                    multiFactory.a(d_2.class, ParcelFileDescriptor.class));
        }

        @Override
        public void b() {
            // Do nothing.
        }
    }
}
