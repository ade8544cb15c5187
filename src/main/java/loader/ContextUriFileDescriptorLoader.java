package loader;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import x2.c_2;
import x2.l_2;
import x2.m_2;
import x2.n_2;

/**
 * Like the Uri variant, but the superclass also receives the context.
 */
public class ContextUriFileDescriptorLoader extends n_2 {
    public ContextUriFileDescriptorLoader(Context context,
                                          l_2 concreteLoader) {
        super(context, concreteLoader);
    }

    public static class ContextUriFileDescriptorLoaderFactory
            implements m_2 {

        @Override
        public l_2 a(Context context,
                     c_2 multiFactory) {
            // The factory's context is passed through along with the Uri to ParcelFileDescriptor
            // delegate.
            return new ContextUriFileDescriptorLoader(context,
                    multiFactory.a(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void b() {
            // Do nothing.
        }
    }
}
