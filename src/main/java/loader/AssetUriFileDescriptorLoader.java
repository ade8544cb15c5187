/*
 * Glide model loader that yields ParcelFileDescriptor data for Uri models. The UriLoader base
 * chooses a fetcher from the Uri. Local asset paths use the asset fetcher defined here, other
 * local uris use the local-uri fetcher, and remote uris go as GlideUrl to the delegate loader. The
 * factory builds that delegate from the GlideUrl to ParcelFileDescriptor registration in the
 * GenericLoaderFactory, so remote loads depend on that registration.
 */
package loader;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorAssetPathFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.UriLoader;

/**
 * Loads {@link android.os.ParcelFileDescriptor}s from asset paths and {@link android.net.Uri}s.
 */
public class AssetUriFileDescriptorLoader extends UriLoader {
    public AssetUriFileDescriptorLoader(Context context,
                                        ModelLoader fileDescriptorLoader) {
        super(context, fileDescriptorLoader);
    }

    @Override
    protected DataFetcher getAssetPathFetcher(Context context, String model) {
        return new FileDescriptorAssetPathFetcher(context.getApplicationContext().getAssets(), model);
    }

    @Override
    protected DataFetcher getLocalUriFetcher(Context context, Uri model) {
        // Content, file and resource uris are opened through Glide's descriptor fetcher with the
        // given context.
        return new FileDescriptorLocalUriFetcher(context, model);
    }

    public static class AssetUriFileDescriptorLoaderFactory implements
            ModelLoaderFactory {
        @Override
        public ModelLoader build(Context context,
                     GenericLoaderFactory multiFactory) {
            // The delegate is requested for GlideUrl models rather than Uri, with ParcelFileDescriptor
            // as the output.
            return new AssetUriFileDescriptorLoader(context,
                    multiFactory.buildModelLoader(GlideUrl.class, ParcelFileDescriptor.class));
        }

        /**
         * The factory has no fields, so there is nothing to release.
         */
        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
