/*
 * Glide loader that yields ParcelFileDescriptor data for Android resource ids. ResourceLoader
 * turns each id into a resource Uri using the context's resources and passes it to the Uri loader
 * that the factory looks up for Uri to ParcelFileDescriptor. That lookup must find a registration
 * for these loads to succeed. The stateless factory has nothing to tear down.
 */
package loader;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ResourceLoader;

public class ContextUriFileDescriptorLoader extends ResourceLoader {
    public ContextUriFileDescriptorLoader(Context context,
                                          ModelLoader concreteLoader) {
        super(context, concreteLoader);
    }

    public static class ContextUriFileDescriptorLoaderFactory
            implements ModelLoaderFactory {

        @Override
        public ModelLoader build(Context context,
                     GenericLoaderFactory multiFactory) {
            return new ContextUriFileDescriptorLoader(context,
                    multiFactory.buildModelLoader(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
