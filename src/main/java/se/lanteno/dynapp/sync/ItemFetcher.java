/*
 * Downloads one manifest entry as a Runnable. It encodes the entry name into the data URL from
 * DynappConfig, adds the sync, basic-auth and installation headers, and sends a GET through the
 * config's request processor. On a 200 response it stores the Etag on the entry, writes the body
 * into the TempFileTracker, saves the response signature and then calls ItemListener.onItemSynced.
 * Other status codes and I/O failures are only logged, so the listener is never told about them.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.local.TempFileTracker;
import se.lanteno.dynapp.signature.SignatureStore;
import timber.log.Timber;

public class ItemFetcher implements Runnable {

    /**
     * Shared by every instance; the static block registers https on port 443 and http on port 80.
     */
    private static final ThreadSafeClientConnManager CONNECTION_MANAGER;

    static {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SSLSocketFactory socketFactory =
                SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", socketFactory, 443));
        PlainSocketFactory plainSocketFactory =
                PlainSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("http", plainSocketFactory, 80));
        CONNECTION_MANAGER =
                new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
    }

    /**
     * Each fetcher has its own client, but all of them draw connections from the one shared
     * manager.
     */
    private final DefaultHttpClient httpClient = new DefaultHttpClient(CONNECTION_MANAGER, new BasicHttpParams());

    private Context context;

    private ItemListener listener;

    private ManifestEntry item;

    private TempFileTracker cache;

    /**
     * Supplies the URL, the auth and installation headers, and the request processor.
     */
    private final DynappConfig syncProvider;

    public ItemFetcher(Context context, ItemListener listener, ManifestEntry item, TempFileTracker cache, DynappConfig factory) {
        this.context = context;
        this.listener = listener;
        this.item = item;
        this.cache = cache;
        this.syncProvider = factory;
    }

    @Override
    public void run() {
        try {
            // The name is encoded as one path segment, so "a b/c" becomes "a%20b%2Fc".
            String path = URLEncoder.encode(item.getName(), "UTF-8").replace("+", "%20");
            // The encoded name forms the path passed in here, so a name that contains a slash
            // stays a single segment.
            String url = syncProvider.getDataUrl(path);
            HttpGet get = new HttpGet(url);
            SyncService.addDynappHeaders(get);
            get.addHeader(syncProvider.getBasicAuthHeader());
            get.addHeader(syncProvider.getInstallationHeader());
            HttpResponse response = syncProvider.createRequestProcessor().execute(httpClient, get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // Quotes are stripped, so the stored etag is bare; Manifest.setIfNoneMatch adds
                // them back when the value is sent.
                Header etagHeader = response.getFirstHeader("Etag");
                if (etagHeader != null && !TextUtils.isEmpty(etagHeader.getValue())) {
                    String etag = etagHeader.getValue().replace("\"", "");
                    item.setEtag(etag);
                }
                InputStream data = null;
                try {
                    data = response.getEntity().getContent();
                    // The body is streamed into the transaction cache under the entry name; the
                    // finally block closes the stream on every path.
                    cache.addDownload(item.getName(), data);
                } catch (IOException e) {
                    Timber.e(e, "Failed to put item %s to transaction cache.", item.getName());
                    // Returning here skips the signature and the listener, so an item whose body
                    // failed to store is never reported as synced.
                    return;
                } finally {
                    IoUtils.closeQuietly(data);
                }
                // The signature is saved only after the body has been stored.
                String signature = SyncService.getSignature(response);
                SignatureStore.getInstance(context).putSignature(item.getName(), signature);
                // Called last, so the listener sees the entry with its updated etag.
                listener.onItemSynced(item);
            } else {
                Timber.e("Failed to fetch data %s, got response code %d", item, statusCode);
                if (response.getEntity() != null) {
                    // Consuming the body of a failed response lets the connection go back to the
                    // shared manager.
                    response.getEntity().consumeContent();
                }
            }
        } catch (IOException e) {
            Timber.e("Failed fetch data item: %s", item.getName());
        } catch (IllegalArgumentException e) {
            Timber.e("Failed to fetch data item (IllegalArgument): %s", item.getName());
        }
    }

}
