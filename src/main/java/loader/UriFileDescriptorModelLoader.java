package loader;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import x2.c_2;
import x2.l_2;
import x2.m_2;
import x2.p;

/**
 * Model loader that hands its Uri to ParcelFileDescriptor delegate to the superclass.
 */
public class UriFileDescriptorModelLoader extends p {

    public UriFileDescriptorModelLoader(l_2 uriLoader) {
        super(uriLoader);
    }

    /**
     * The default factory for {@link UriFileDescriptorModelLoader}s.
     */
    public static class UriFileDescriptorModelLoaderFactory
            implements m_2 {

        @Override
        public l_2 a(Context context,
                     c_2 factories) {
            // A new loader wrapping the delegate from factories is made on every call.
            return new UriFileDescriptorModelLoader(factories.a(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void b() {
            // Do nothing.
        }
    }
}
