/*
 * Glide model loader that turns each DataObjectUrl into a load backed by a new HttpDataFetcher;
 * every fetcher shares the HTTP client and request processor this loader was built with.
 */
package se.lanteno.dynapp.imageloader;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

import org.apache.http.client.HttpClient;

import se.lanteno.dynapp.HttpRequestExecutor;

/**
 * Loads images for data object urls.
 * 
 * 
 */
public class DataObjectLoader implements ModelLoader<DataObjectUrl, InputStream> {

    private final HttpRequestExecutor requestProcessor;
    private HttpClient httpClient;
    private Context context;

    public DataObjectLoader(Context context, HttpRequestExecutor requestProcessor, HttpClient client) {
        this.httpClient = client;
        this.requestProcessor = requestProcessor;
        this.context = context;
    }

    @Override
    public LoadData<InputStream> buildLoadData(final DataObjectUrl model, int width, int height, Options options) {
        // The cache key is the model's string form. The requested width, height and options are
        // ignored, and a new fetcher is made for each load.
        return new LoadData<>(new ObjectKey(model.toString()), new HttpDataFetcher(context, requestProcessor, httpClient, model));
    }

    @Override
    public boolean handles(DataObjectUrl model) {
        return true;
    }
}
