/*
 * Glide uses this factory for DataObjectUrl to InputStream loads. It builds DataObjectLoaders
 * whose HTTP clients all use one thread-safe connection manager, created in the constructor, so
 * concurrent image fetches share pooled connections.
 */
package se.lanteno.dynapp.imageloader;

import android.content.Context;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

import se.lanteno.dynapp.HttpRequestExecutor;

/**
 * Creates data object loaders for the image loader.
 * 
 * The loaders share one thread safe connection manager.
 * 
 *
 */

public class DataObjectLoaderFactory implements ModelLoaderFactory<DataObjectUrl, InputStream> {

    private final ClientConnectionManager connectionManager;
    private HttpRequestExecutor requestProcessor;
    private Context context;

    public DataObjectLoaderFactory(Context context, HttpRequestExecutor requestProcessor) {
        SchemeRegistry schemeRegistry = new SchemeRegistry(); // Registry of protocols the imageLoader can look for
        // Default ports apply when a url names none, and urls with any scheme other than these two
        // have no registered socket factory.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        connectionManager = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
        this.requestProcessor = requestProcessor;
        // Only the application context is kept, so the factory holds no reference to the Context
        // passed in.
        this.context = context.getApplicationContext();

    }

    @Override
    public ModelLoader<DataObjectUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
        // Each build call makes a new client over the shared manager, and each client gets its own
        // fresh params.
        HttpClient httpClient = new DefaultHttpClient(connectionManager, new BasicHttpParams());
        return new DataObjectLoader(context, requestProcessor, httpClient);
    }

    /**
     * Nothing is released here, so the shared connection manager stays open for as long as the
     * factory exists.
     */
    @Override
    public void teardown() {
    }

}
