/*
 * Glide loader that yields ParcelFileDescriptor data for String models. StringLoader turns each
 * string into a Uri and delegates to the Uri to ParcelFileDescriptor loader, which the factory
 * fetches from the GenericLoaderFactory on each build. Loading therefore depends on that Uri
 * registration. The factory holds no state, so teardown releases nothing.
 */
package loader;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.StringLoader;

public class UriFileDescriptorModelLoader extends StringLoader {

    public UriFileDescriptorModelLoader(ModelLoader uriLoader) {
        super(uriLoader);
    }

    /**
     * The default factory for {@link UriFileDescriptorModelLoader}s.
     */
    public static class UriFileDescriptorModelLoaderFactory
            implements ModelLoaderFactory {

        @Override
        public ModelLoader build(Context context,
                     GenericLoaderFactory factories) {
            return new UriFileDescriptorModelLoader(factories.buildModelLoader(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
