/*
 * Glide data fetcher that downloads one DataObjectUrl with a GET through the injected request
 * processor and hands the response body stream to Glide. loadData copies the url's headers onto
 * the request and uses the processor's data-object-aware path when it can. It accepts only status
 * 200 and reports every failure through the callback instead of throwing.
 */
package se.lanteno.dynapp.imageloader;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

import se.lanteno.dynapp.ExtendedRequestProcessor;
import se.lanteno.dynapp.HttpRequestExecutor;
import se.lanteno.dynapp.IoUtils;

/**
 * Fetch HTTP data objects
 *
 */
public class HttpDataFetcher implements com.bumptech.glide.load.data.DataFetcher<InputStream> {

    private static final String TAG = "g";
    private InputStream stream;
    /**
     * Read only in loadData before the request is sent. Once execution starts, cancel has no effect on
     * it.
     */
    private volatile boolean cancelled;
    private HttpClient httpClient;
    private DataObjectUrl model;
    private HttpRequestExecutor requestProcessor;
    private final Context context;

    public HttpDataFetcher(Context context, HttpRequestExecutor requestProcessor, HttpClient client, DataObjectUrl model) {
        this.httpClient = client;
        this.model = model;
        this.requestProcessor = requestProcessor;
        this.context = context;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public void cleanup() {
        IoUtils.closeQuietly(stream);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public com.bumptech.glide.load.DataSource getDataSource() {
        return com.bumptech.glide.load.DataSource.REMOTE;
    }

    @Override
    public void loadData(com.bumptech.glide.Priority priority, DataCallback<? super InputStream> callback) {
        if (cancelled) {
            callback.onLoadFailed(new Exception("Already cancelled"));
            return;
        }

        // The url string and headers come from the model, which DynappImageLoader fills with its
        // Dynapp headers, or with none for public loads.
        HttpGet get = new HttpGet(model.toStringUrl());
        for (Map.Entry<String, String> headerEntry : model.getHeaders().entrySet()) {
            get.setHeader(new BasicHeader(headerEntry.getKey(), headerEntry.getValue()));
        }

        if (cancelled) {
            callback.onLoadFailed(new Exception("Already cancelled"));
            return;
        }

        HttpResponse httpResponse = null;
        try {
            // The extended processor gets the context and data object only when the model carries
            // one; a null data object, or any other processor type, falls back to plain execute.
            if(requestProcessor instanceof ExtendedRequestProcessor && model.getDataObject() != null) {
                // This local shadows the field of the same name so the cast processor can be
                // called.
                ExtendedRequestProcessor requestProcessor = (ExtendedRequestProcessor) this.requestProcessor;
                httpResponse = requestProcessor.process(httpClient, get, context, model.getDataObject());
            } else {
                httpResponse = requestProcessor.execute(httpClient, get);
            }
        } catch(Exception localException) {
            // Any exception from either path, runtime ones included, is logged and reported as an
            // IOException with the original as its cause.
            Log.e(TAG, "Could not fetch image", localException);
            IOException ioException = new IOException("Could not fetch image");
            ioException.initCause(localException);
            callback.onLoadFailed(ioException);
            return;

        }

        HttpResponse response = httpResponse;


        try {

            // Only exactly 200 passes, so 204, 206 or any redirect that reaches here all fail, and
            // a null response is reported as no response.
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                String reason = "no response";
                if (response != null) {
                    reason = response.getStatusLine().getReasonPhrase();
                    // Release the connection
                    if (response.getEntity() != null) {
                        // Reading out the entity frees the connection, which would otherwise stay
                        // held in the connection manager the client uses.
                        response.getEntity().consumeContent();
                    }
                }
                
                callback.onLoadFailed(new IOException("Could not load: " + model.toStringUrl() + " (" + reason + ")"));
                return;
            }

            // Kept in a field so that cleanup closes it.
            stream = response.getEntity().getContent();

        }catch (IOException localException) {
            // Reached when consuming the error body or opening the content stream fails.
            Log.e(TAG, "Could not fetch image", localException);
            IOException ioException = new IOException("Could not fetch image");
            ioException.initCause(localException);
            callback.onLoadFailed(ioException);
            return;

        }


        // This runs only after a 200 response whose content was opened; every other path has
        // already called onLoadFailed and returned.
        callback.onDataReady(stream);
    }
}
