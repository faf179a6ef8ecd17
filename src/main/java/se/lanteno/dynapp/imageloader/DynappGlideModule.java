package se.lanteno.dynapp.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.module.GlideModule;

import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.HttpRequestExecutor;
import timber.log.Timber;

/**
 * Glide module implementation to be used when fetching images for
 * Dynapp. Glide finds it through the manifest: a meta-data entry named after this class with
 * the value "GlideModule" (there is no annotation-generated module in this build).
 */

public class DynappGlideModule extends AppGlideModule implements GlideModule {


    /**
     * If the config cannot be loaded, the method returns before the loader factory for
     * DataObjectUrl reaches the registry, so no such loader is set up.
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        HttpRequestExecutor requestProcessor;
        try {
           requestProcessor = DynappConfig.load(context).createRequestProcessor();

        } catch (IOException e) {
            Timber.e(e, "Could not get RequestProcessor, Image loading may not work!");
            return;
        }
        registry.prepend(DataObjectUrl.class, InputStream.class, new DataObjectLoaderFactory(context, requestProcessor));
    }
}
