/*
 * Glide loader that yields ParcelFileDescriptor data for File models. FileLoader converts each
 * File to a Uri and hands it to the Uri to ParcelFileDescriptor loader, which the factory fetches
 * from the GenericLoaderFactory on each build. The factory keeps no state, so teardown has nothing
 * to release.
 */
package loader;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.FileLoader;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

public class UriFileDescriptorLoader extends FileLoader {
    public UriFileDescriptorLoader(ModelLoader concreteLoader) {
        super(concreteLoader);
    }

    public static class UriFileDescriptorLoaderFactory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(Context context,
                     GenericLoaderFactory multiFactory) {
            return new UriFileDescriptorLoader(
                    multiFactory.buildModelLoader(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
