/*
 * Downloads a store's data over HTTP into its cache file and then hands the store's info to the
 * matching document store. performUpdate deletes the cache, runs downloadUpdate, and calls clear
 * on the store named by storeInfo, deleting the cache again whatever the outcome. downloadUpdate
 * sends the request that storeInfo builds through the config's request executor and streams a 200
 * response body to the cache file.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.HttpRequestExecutor;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.util.FormatUtils;

public class UpdateFetcher {

    private static final String TAG = "se.lanteno.dynapp.store.n";

    /**
     * Lombok's SneakyThrows lets the checked IOException below escape without a throws clause.
     */
    @SuppressWarnings("UnusedDeclaration")
    @SneakyThrows
    private static void downloadUpdate(Context context, DynappConfig config, DefaultHttpClient client, StoreInfo storeInfo) {
        long start = System.currentTimeMillis();
        final HttpRequestExecutor requestProcessor = config.createRequestProcessor();
        InputStream src = null;
        FileOutputStream dest = null;

        try {
            final HttpResponse httpResponse = requestProcessor.execute(client, storeInfo.buildRequest(context, config));
            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only status 200 counts as success. Any other status, such as 304 or 404, throws with
            // the code in its message, so no cache file is written.
            if (statusCode == HttpStatus.SC_OK) {
                // The content length is used only for the log line, and it may be negative when
                // the server does not send it.
                final String formattedSize = FormatUtils.formatFileSize(httpResponse.getEntity().getContentLength());
                Log.d(TAG, "Downloading update for " + storeInfo + ": " + formattedSize);
                src = httpResponse.getEntity().getContent();
                dest = new FileOutputStream(storeInfo.getCacheFile(context));
                IoUtils.copy(src, dest);
            } else {
                throw new IOException(String.format("Update request failed, status code %s", statusCode));
            }
        } finally {
            // Both streams are closed, and the elapsed time is logged, whether the copy succeeded
            // or threw.
            IoUtils.closeQuietly(src);
            IoUtils.closeQuietly(dest);
            Log.d(TAG, String.format("Update (" + storeInfo + ") request took %s ms.", System.currentTimeMillis() - start));
        }
    }

    /**
     * The cache is cleared before the download so an old file is never registered, and again
     * afterwards. Any failure becomes an IOException with the original message, and its cause is
     * set to the original.
     */
    @SneakyThrows
    protected static void performUpdate(Context context, DynappConfig config, DefaultHttpClient client, StoreInfo storeInfo) throws IOException {
        try {
            storeInfo.deleteCache(context);
            downloadUpdate(context, config, client, storeInfo);
            // clear runs only after the download returned normally, while the fresh cache file
            // still exists.
            DocumentStoreFactory.getInstance(context).getStore(storeInfo.getName()).clear(storeInfo);
        } catch (Exception e) {
            final IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        } finally {
            storeInfo.deleteCache(context);
        }
    }
}
