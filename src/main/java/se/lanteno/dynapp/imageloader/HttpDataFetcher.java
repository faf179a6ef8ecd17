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
public class HttpDataFetcher implements com.bumptech.glide.load.n.d_2<InputStream> {

    private static final String TAG = "g";
    private InputStream stream;
    /**
     * Read only in f before the request is sent. Once execution starts, cancel has no effect on
     * it.
     */
    private boolean cancelled;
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
    public Class<InputStream> a() {
        return InputStream.class;
    }

    @Override
    public void b() {
        IoUtils.closeQuietly(stream);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public com.bumptech.glide.load.a e() {
        return com.bumptech.glide.load.a.REMOTE;
    }

    @Override
    public void f(com.bumptech.glide.g_2 priority, com.bumptech.glide.load.n.d_2.a<? super InputStream> callback) {
        if (cancelled) {
            callback.c(new Exception("Already cancelled"));
            return;
        }

        HttpGet get = new HttpGet(model.h());
        for (Map.Entry<String, String> headerEntry : model.e().entrySet()) {
            get.setHeader(new BasicHeader(headerEntry.getKey(), headerEntry.getValue()));
        }

        // Checked a second time after the headers are built, just before the network call.
        if (cancelled) {
            callback.c(new Exception("Already cancelled"));
            return;
        }

        HttpResponse httpResponse = null;
        try {
            // The data object path needs both an ExtendedRequestProcessor and a non-null data
            // object. Otherwise execute is used without the data object.
            if(requestProcessor instanceof ExtendedRequestProcessor && model.getDataObject() != null) {
                ExtendedRequestProcessor requestProcessor = (ExtendedRequestProcessor) this.requestProcessor;
                httpResponse = requestProcessor.process(httpClient, get, context, model.getDataObject());
            } else {
                httpResponse = requestProcessor.execute(httpClient, get);
            }
        } catch(Exception localException) {
            Log.e(TAG, "Could not fetch image", localException);
            IOException ioException = new IOException("Could not fetch image");
            ioException.initCause(localException);
            callback.c(ioException);
            return;

        }

        HttpResponse response = httpResponse;


        try {

            // Only status 200 is accepted, so other 2xx codes such as 204 count as failures. The
            // entity is consumed first so the connection returns to the shared connection manager.
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                if (response != null) {
                    // Release the connection
                    response.getEntity().consumeContent();
                }
                
                callback.c(new IOException("Could not load: " + model.h() + " (" + response.getStatusLine().getReasonPhrase() + ")"));
                return;
            }

            // Kept in a field so that b closes it.
            stream = response.getEntity().getContent();

        }catch (IOException localException) {
            Log.e(TAG, "Could not fetch image", localException);
            IOException ioException = new IOException("Could not fetch image");
            ioException.initCause(localException);
            callback.c(ioException);
            return;

        }


        callback.d(stream);
    }
}
