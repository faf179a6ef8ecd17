package se.lanteno.dynapp.imageloader;

import android.content.Context;

import com.bumptech.glide.i_2;

import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.HttpRequestExecutor;

/**
 * Glide module implementation to be used when fetching images for
 * Dynapp.
 *
 */

public class DynappGlideModule extends com.bumptech.glide.p.a {


    /**
     * If the config cannot be loaded, the method returns before the loader factory for
     * DataObjectUrl reaches the registry, so no such loader is set up.
     */
    @Override
    public void a(Context context, com.bumptech.glide.c_2 glide, i_2 registry) {
        HttpRequestExecutor requestProcessor;
        try {
           requestProcessor = DynappConfig.load(context).createRequestProcessor();

        } catch (IOException e) {
            m.a.a.d(e, "Could not get RequestProcessor, Image loading may not work!");
            return;
        }
        registry.o(DataObjectUrl.class, InputStream.class, new DataObjectLoaderFactory(context, requestProcessor));
    }
}
