package se.lanteno.dynapp.imageloader;

import android.content.Context;

import com.bumptech.glide.load.i_2;
import com.bumptech.glide.load.p.n;

import java.io.InputStream;

import org.apache.http.client.HttpClient;

import se.lanteno.dynapp.HttpRequestExecutor;

/**
 * Loads images for data object urls.
 * 
 * 
 */
public class DataObjectLoader implements n<DataObjectUrl, InputStream> {

    private final HttpRequestExecutor requestProcessor;
    private HttpClient httpClient;
    private Context context;

    public DataObjectLoader(Context context, HttpRequestExecutor requestProcessor, HttpClient client) {
        this.httpClient = client;
        this.requestProcessor = requestProcessor;
        this.context = context;
    }

    /**
     * A new HttpDataFetcher is made for each call. The first argument is built from
     * model.toString() alone, so the data object plays no part in it.
     */
    @Override
    public n.a<InputStream> a(final DataObjectUrl model, int width, int height, i_2 options) {
        return new n.a<>(new com.bumptech.glide.s.b_2(model.toString()), new HttpDataFetcher(context, requestProcessor, httpClient, model));
    }

    /**
     * Every DataObjectUrl is accepted.
     */
    @Override
    public boolean b(DataObjectUrl model) {
        return true;
    }
}
