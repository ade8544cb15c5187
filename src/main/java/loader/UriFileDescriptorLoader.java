package loader;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import x2.b_2;
import x2.c_2;
import x2.l_2;
import x2.m_2;

/**
 * Wraps a loader from Uri to ParcelFileDescriptor and hands it to the superclass.
 */
public class UriFileDescriptorLoader extends b_2 {
    public UriFileDescriptorLoader(l_2 concreteLoader) {
        super(concreteLoader);
    }

    public static class UriFileDescriptorLoaderFactory implements m_2 {
        @Override
        public l_2 a(Context context,
                     c_2 multiFactory) {
            // The delegate is requested from multiFactory each time a loader is built.
            return new UriFileDescriptorLoader(
                    multiFactory.a(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void b() {
            // Do nothing.
        }
    }
}
