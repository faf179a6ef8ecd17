package se.lanteno.dynapp.sync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.local.TempFileTracker;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.statistics.ActionBatch;
import se.lanteno.dynapp.statistics.StatisticsTracker;
import se.lanteno.dynapp.statistics.StatsRegister;
import se.lanteno.dynapp.store.DocumentStoreSyncService;
import se.lanteno.dynapp.util.FormatUtils;
import timber.log.Timber;

/**
 * Keeps the local manifest and its data items in step with the remote server. IntentService runs
 * onHandleIntent on one worker thread, one intent at a time. The downloads in downloadItems run on
 * a pool and report back through onItemSynced.
 */
public final class SyncService extends IntentService implements ItemListener {
    /**
     * The manifest, single-item and statistics requests made in this class all share this one
     * client.
     */
    private final DefaultHttpClient httpClient = new DefaultHttpClient();
    private DynappConfig config;
    private NotificationCompat.Builder notificationBuilder;
    private long downloadedBytes = 0;
    private long totalBytes = 0;

    /**
     * A name matching any of these patterns is left out when manifests are compared, so a full
     * update never marks it out of sync and never downloads it. find() matches anywhere in the
     * name, so the "$" is what anchors the check to the end: "a.caf" is ignored and "a.cafe" is
     * not.
     */
    private final Pattern[] ignoredPatterns = new Pattern[] {
            Pattern.compile("\\.caf$")
    };

    /**
     * The list of successfully updated items.
     */
    private final List<ManifestEntry> updatedItems = new ArrayList<ManifestEntry>();

    public SyncService() {
        super(SyncService.class.getSimpleName());
    }

    /**
     * Adds the appropriate HTTP headers to any message (request or response).
     * 
     * @param msg the request or response
     */
    public static void addDynappHeaders(AbstractHttpMessage msg) {
        msg.addHeader("x-dynapp-platform", ActionBatch.platform());
        msg.addHeader("x-dynapp-version", "4.18.3");
    }

    /**
     * Tells whether the named item should be ignored for manifest update purposes.
     * 
     * @param name of the item
     * @return <code>true</code> if item should be ignored, otherwise <code>false</code>
     */
    private boolean isIgnored(String name) {
        for (Pattern ignoredPattern : ignoredPatterns) {
            if (ignoredPattern.matcher(name).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the content for this ManifestEntry from the remote server, stores the ETag of
     * the response on the entry and stores the response.
     * 
     * @param tracker
     *            receives the downloaded content
     * @param entry
     *            the entry to download
     * @return the signature of the data item
     * @throws IOException
     *             if the item could not be successfully downloaded
     */
    private String downloadItem(final TempFileTracker tracker, ManifestEntry entry) throws IOException {
        // The name is URL-encoded as UTF-8 so that spaces, slashes and similar characters stay
        // inside one path segment. URLEncoder encodes a space as "+", which is turned into "%20".
        String dataUrl = config.getDataUrl(URLEncoder.encode(entry.getName(), "UTF-8").replace("+", "%20"));

        HttpGet request = new HttpGet(dataUrl);
        addDynappHeaders(request);
        request.addHeader(config.getBasicAuthHeader());
        request.addHeader(config.getInstallationHeader());
        HttpResponse response = config.createRequestProcessor().execute(httpClient, request);

        int status = response.getStatusLine().getStatusCode();
        // Only 200 counts as a download. Any other status fails the item and leaves its stored
        // ETag unchanged.
        if (status != HttpStatus.SC_OK) {
            throw new IOException(String.format("Failed to fetch data \"%s\", got response code %s", entry, status));
        }

        // Save the ETag
        Header responseETag = response.getFirstHeader("Etag");
        // getFirstHeader matches header names case-insensitively, so "Etag" also finds "ETag". A
        // value sent as "\"abc\"" is stored as abc. If the header is missing or empty, the entry
        // keeps the ETag it already had.
        if (responseETag != null && (!TextUtils.isEmpty(responseETag.getValue()))) {
            entry.setEtag(responseETag.getValue().replace("\"", ""));
        }

        // The content goes into the temp tracker, not the cache, until the caller runs commitAll.
        // The stream is closed even if addDownload throws.
        InputStream input = null;
        try {
            input = response.getEntity().getContent();
            tracker.addDownload(entry.getName(), input);
        } finally {
            IoUtils.closeQuietly(input);
        }

        // Null when the response has no signature header.
        return getSignature(response);
    }

    /**
     * Updates a single data item in the local manifest, and stores the content with the cache.
     * 
     * @param local
     *            the local manifest to update (will be saved to disk)
     * @param entry
     *            the manifest entry that changed
     * @throws IOException
     *             if the entry could not be saved or downloaded from remote Servers.
     */
    private void updateItem(Manifest local, ManifestEntry entry) throws IOException {
        // The order matters: download to temp files, commit, store the signature, then save the
        // manifest with the new ETag. If the download fails, the manifest still holds the old
        // ETag, so the item shows as changed on the next sync.
        TempFileTracker tempFiles = new TempFileTracker(this);
        String signature = downloadItem(tempFiles, entry);
        tempFiles.commitAll();

        SignatureStore.getInstance(this).putSignature(entry.getName(), signature);

        // Now the new content has been downloaded,
        // we may save the manifest with the new Etag.
        local.put(entry);
        local.save(this);

        // Listeners are told only after the manifest with the new ETag is on disk.
        GroupChangeRegistry.broadcastChange(this, new String[] {
                entry.getName()
        }, new String[] {});
    }

    /**
     * Updates multiple data items in the local manifest, and stores the content with the cache.
     * 
     * @param local
     *            the local manifest to update (will be saved to disk)
     * @param entries
     *            a set containing entries that should be downloaded and saved.
     * @throws IOException
     *             if the entry could not be saved or downloaded from remote Servers.
     */
    private void updateItems(Manifest local, Set<ManifestEntry> entries) throws IOException {

        // Each entry is committed and the manifest saved before the next download starts. A
        // failure partway keeps the items already done, but the exception skips the broadcast
        // below, including for those items.
        Set<String> resourceNames = new HashSet<String>();
       
            for (ManifestEntry entry : entries) {

                // Download the entry.
                TempFileTracker tempFiles = new TempFileTracker(this);
                String signature = downloadItem(tempFiles, entry);
                tempFiles.commitAll();

                SignatureStore.getInstance(this).putSignature(entry.getName(), signature);
                resourceNames.add(entry.getName());

                // Now the new content has been downloaded,
                // we may save the manifest with the new Etag.
                local.put(entry);
                local.save(this);
            }
       
        GroupChangeRegistry.broadcastChange(this, resourceNames.toArray(new String[resourceNames.size()]), new String[] {});
    }

    /**
     * Fetches the remote manifest from the network server. If there is an OK 200 response from the
     * server, the Manifest is populated and returned
     * 
     * @param currentEtag
     *            the ETag of the local manifest
     * @return the manifest
     * @throws IOException
     *             if the manifest could not be fetched for some reason
     * @throws SyncException
     *             if the server responds that the manifest is not modified
     */
    private Manifest fetchRemoteManifest(String currentEtag) throws IOException, SyncException {
        String dataUrl = config.getDataUrl("");

        HttpGet request = new HttpGet(dataUrl);
        addDynappHeaders(request);
        request.setHeader("Accept", "application/json");
        request.addHeader(config.getBasicAuthHeader());
        request.addHeader(config.getInstallationHeader());
        // Sends the local ETag so the server can answer 304. That answer becomes a SyncException,
        // which callers report as result 0, meaning up to date.
        Manifest.setIfNoneMatch(request, currentEtag);

        HttpResponse response = config.createRequestProcessor().execute(httpClient, request);
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            Manifest manifest = new Manifest();
            // The whole body is read into memory before parsing.
            manifest.parse(EntityUtils.toString(response.getEntity()));
            manifest.setEtag(Manifest.parseEtag(response));
            return manifest;
        }
        else if (status == HttpStatus.SC_NOT_MODIFIED) {
            throw new SyncException("Manifest up to date, received: " + status);
        }

        throw new IOException("Failed to fetch manifest, not 200 Ok: " + status + " using url: " + config.getDataUrl(""));
    }

    /**
     * Downloads one batch on four threads. Signatures and temp files are committed once, after
     * every fetcher finishes or the wait times out. Only entries reported through onItemSynced go
     * into the manifest, which is saved once at the end.
     */
    private void downloadItems(Manifest local, List<ManifestEntry> downloadItems) throws IOException {
        ExecutorService executorService = Executors.newFixedThreadPool(4);

        final TempFileTracker tempFiles = new TempFileTracker(this);
        SignatureStore signatures = SignatureStore.getInstance(this);
        // endBatch runs in the finally block, so the batch is closed even if a commit throws.
        signatures.startBatch();
        updatedItems.clear();
        try {
            for (ManifestEntry entry : downloadItems) {
                executorService.execute(new ItemFetcher(this, this, entry, tempFiles, config));
            }

            // shutdown still lets queued fetchers run but accepts no new ones. awaitTermination
            // limits the total wait to 30 minutes.
            executorService.shutdown();

            boolean executionCompleted = false;
            try {
                executionCompleted = executorService.awaitTermination(30, TimeUnit.MINUTES);
            }
            catch (InterruptedException e) {
                // Thread was interrupted, log and follow through.
                Timber.d("SyncExecutorService was interrupted");
            }
            // If we didn't complete in time, stop the remaining downloads.
            if (!executionCompleted) {
                // shutdownNow interrupts running fetchers and drops the queued ones. A fetcher
                // that ignores interrupts can keep running past the extra minute.
                executorService.shutdownNow();
                // Try once again hard to stop the threads.
                try {
                    executorService.awaitTermination(1, TimeUnit.MINUTES);
                }
                catch (InterruptedException e) {
                    Timber.d("SyncExecutorService was interrupted");
                }
            }
            // This commit runs after a timeout as well, so content from the fetchers that finished
            // is kept. Entries not reported keep their old ETag.
            signatures.commit();
            tempFiles.commitAll();
        } finally {
            signatures.endBatch();
        }
        List<String> affectedNames = new ArrayList<String>();
        for (ManifestEntry itemEntry : updatedItems) {
            // Update the manifest and save at end.
            local.put(itemEntry);
            affectedNames.add(itemEntry.getName());
        }
        // The manifest is saved even when no item succeeded.
        local.save(this);

        GroupChangeRegistry.broadcastChange(this, affectedNames.toArray(new String[affectedNames.size()]), new String[] {});
    }

    /**
     * Updates a single name data item in the local manifest. The SyncResultReceiver is used to
     * notify the caller about the outcome.
     * 
     * @param intent
     *            holding the result receiver and the item's to be updated
     * @see SyncResultReceiver#createItemIntent(android.content.Context, String,
     *      se.lanteno.dynapp.ResultListener)
     */
    private void handleItemIntent(Intent intent) {
        String item = intent.getStringExtra("item");
        try {
            Manifest local = Manifest.load(this);
            // IllegalArgumentException is caught below as well as IOException. HttpGet throws it
            // for a URI it cannot parse, and the caller still gets -1 instead of no result.
            ManifestEntry remoteEntry = new ManifestEntry(item, local.getItem(item));
            updateItem(local, remoteEntry);
            SyncResultReceiver.sendResult(1, intent);
        }
        catch (IOException e) {
            SyncResultReceiver.sendResult(-1, intent);
            Timber.e(e, "Failed to update single item: %s", item);
        }
        catch (IllegalArgumentException e) {
            SyncResultReceiver.sendResult(-1, intent);
            Timber.e(e, "Failed to update single item: %s", item);
        }
    }

    /**
     * Updates a set of named data items in the local manifest. The SyncResultReceiver is used to
     * callback to the caller about the outcome of this update.
     * 
     * @param intent
     *            holding the result receiver and the item's to be updated
     * @see SyncResultReceiver#createItemsIntent(android.content.Context, Set,
     *      se.lanteno.dynapp.ResultListener)
     */
    private void handleItemsIntent(Intent intent) {
        String[] itemsArray = intent.getStringArrayExtra("items");
        // Without the array, no result is sent to the receiver.
        if (itemsArray == null) {
            Timber.e("No items given to update");
            return;
        }

        // A missing local manifest loads as an empty one.
        Manifest local = Manifest.load(this);

        Set<ManifestEntry> items = new HashSet<ManifestEntry>();

        // Build the entries with the ETags of the local manifest.
        for (String item : itemsArray) {
            ManifestEntry entry = new ManifestEntry(item, local.getItem(item));
            items.add(entry);
        }

        try {
            updateItems(local, items);
            SyncResultReceiver.sendResult(1, intent);
        }
        catch (IOException e) {
            SyncResultReceiver.sendResult(-1, intent);
            Timber.e(e, "Failed to update items: %s", Arrays.toString(itemsArray));
        }
    }

    /**
     * Extracts the signature from the response if it exists.
     * 
     * @param response
     *            the HTTP response to inspect.
     * @return the signature or {@code null} if there is no signature in the response.
     */
    public static String getSignature(HttpResponse response) {
        Header signatureHeader = response.getFirstHeader("X-Content-Signature");
        return signatureHeader != null ? signatureHeader.getValue() : null;
    }

    /**
     * 63746 is the same id used by showProgressNotification, publishProgress and startForeground,
     * so this removes that one notification. Dropping the builder makes the next notification be
     * built again from scratch.
     */
    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(63746);
        notificationBuilder = null;
    }

    /**
     * Nothing is sent when there is no tracker or no batch JSON. Actions are removed only after a
     * 2xx answer, so after any other answer they stay for the next upload.
     */
    private void uploadStatistics() throws IOException {
        StatsRegister tracker = StatisticsTracker.INSTANCE.getRegister();
        if (tracker == null) {
            return;
        }

        // Remove expired actions
        tracker.pruneExpired();

        // Expired actions are pruned before collecting, so they are never sent.
        ActionBatch batch = tracker.collectActions();
        JSONObject batchJson = batch.toJson(this);
        if (batchJson == null) {
            return;
        }

        String requestUrl = config.getStatisticsUrl();
        HttpPost request = new HttpPost(requestUrl);

        addDynappHeaders(request);
        request.setHeader("Content-Type", "application/json");
        request.addHeader(config.getBasicAuthHeader());
        request.addHeader(config.getInstallationHeader());

        // Pass the JSONString representation as application/json to the server
        StringEntity entity = new StringEntity(batchJson.toString(), "UTF-8");
        request.setEntity(entity);

        HttpResponse response = config.createRequestProcessor().execute(httpClient, request);

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 200 && statusCode < 300) {
            tracker.removeSent(batch);
        } else {
            Timber.i("Could not upload statistics response: %s", response.getStatusLine().getStatusCode());
        }
    }

    /**
     * getCache is called for each item. A failed removal is not reported.
     */
    private void removeObsoleteItems(List<String> obsoleteNames) {
            for (String oldName : obsoleteNames) {
                // Remove the obsolete item.
                LocalCacheFactory.getCache(this).delete(this, oldName);
            }
    }

    /**
     * Reports whether the local manifest is in sync with the remote one: 1 if in sync, 0 if the
     * remote manifest is not modified and -1 if out of sync or on failure.
     */
    private void reportManifestStatus(Intent intent) {
        // A missing local manifest loads as an empty one.
        Manifest local = Manifest.load(this);
        Manifest remote = null;
        try {
            // Passing the local ETag lets a 304 answer end up as result 0.
            remote = fetchRemoteManifest(local.getEtag());
        }
        catch (IOException e) {
            Timber.e("Could not load remote manifest");
            SyncResultReceiver.sendResult(-1, intent);
            return;
        }
        catch (IllegalArgumentException e) {
            Timber.e("Could not load remote manifest (IllegalArgument)");
            SyncResultReceiver.sendResult(-1, intent);
            return;
        }
        catch (SyncException e) {
            SyncResultReceiver.sendResult(0, intent);
            return;
        }
        for (ManifestEntry remoteEntry : remote.getItems()) {
            String localEtag = local.getItem(remoteEntry.getName());

            boolean isIgnored = isIgnored(remoteEntry.getName());
            boolean etagsEqual = remoteEntry.getEtag().equals(localEtag);
            if (!etagsEqual && !isIgnored) {
                remoteEntry.getCategory().ordinal();
                SyncResultReceiver.sendResult(-1, intent);
                return;
            }
        }
        SyncResultReceiver.sendResult(1, intent);
    }

    /**
     * Shows the progress notification to the user.
     */
    private void showProgressNotification() {
        // An IllegalArgumentException from notify is caught so the sync continues without a
        // notification.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification();

        try {
            manager.notify(63746, notification);
        }
        catch (IllegalArgumentException e) {
            Timber.e(e, "Failed to show notification");
        }
    }

    /**
     * Returns the total size of this set of manifest entries. If any of the entries is lacking the
     * size meta data, the result will be incorrect.
     * 
     * @param downloadItems the entries to sum up
     * @return the combined size of all entries.
     */
    private long totalSize(List<ManifestEntry> downloadItems) {
        // Entries without size data add 0. If every entry lacks it, the total is 0 and the caller
        // shows no progress notification.
        long result = 0;
        for (ManifestEntry entry : downloadItems) {
            result += entry.getSize();
        }

        return result;
    }

    /**
     * Runs a full sync. It fetches the manifest conditionally and splits the changed items by
     * category. It downloads the volatile, transaction and bulk lists in that order, then retries
     * failures one by one. The server's manifest ETag is stored only if every item ended up in
     * place.
     */
    private void performRemoteUpdate() throws IOException, SyncException {
        Manifest localManifest = Manifest.load(this);
        Manifest remoteManifest = fetchRemoteManifest(localManifest.getEtag());

        List<ManifestEntry> volatileItems = new ArrayList<ManifestEntry>();
        List<ManifestEntry> transactionItems = new ArrayList<ManifestEntry>();
        List<ManifestEntry> bulkItems = new ArrayList<ManifestEntry>();

        for (ManifestEntry remote : remoteManifest.getItems()) {
            String localEtag = localManifest.getItem(remote.getName());

            boolean etagsEqual = remote.getEtag().equals(localEtag);
            // An item counts as changed when its remote ETag differs from the local one, unless
            // its name is ignored.
            if (!etagsEqual && !isIgnored(remote.getName())) {
                CacheMode category = remote.getCategory();
                switch (category) {
                    case VOLATILE:
                        volatileItems.add(remote);
                        break;
                    case BULK:
                        bulkItems.add(remote);
                        break;
                    default:
                        // default to transaction update strategy.
                        transactionItems.add(remote);
                        break;
                }
            }
        }

        // Holds every pending entry, so the ones still missing after the batches can be found by
        // removing the successes.
        List<ManifestEntry> changedEntries = new ArrayList<ManifestEntry>();
        changedEntries.addAll(volatileItems);
        changedEntries.addAll(transactionItems);
        changedEntries.addAll(bulkItems);

        int pendingUpdates = volatileItems.size() + transactionItems.size() + bulkItems.size();
        Timber.d("These " + pendingUpdates + " items will be updated: {\"volatile\":" + volatileItems + ", \"transaction\":"
                + transactionItems + ", \"bulk\": " + bulkItems + "}");

        // Show progress notification.
        downloadedBytes = 0;
        long sizeTotal = totalSize(volatileItems) + totalSize(transactionItems) + totalSize(bulkItems);
        totalBytes = sizeTotal;
        // Without sizes there is no notification, and the finally block cancels one only if it was
        // shown.
        boolean displayProgress = sizeTotal != 0;
        if (displayProgress) {
            showProgressNotification();
        }

        try {
            // Perform first attempt to update all items
            if (volatileItems.size() > 0) {
                downloadItems(localManifest, volatileItems);
                changedEntries.removeAll(updatedItems);
            }

            if (transactionItems.size() > 0) {
                downloadItems(localManifest, transactionItems);
                changedEntries.removeAll(updatedItems);
            }

            if (bulkItems.size() > 0) {
                downloadItems(localManifest, bulkItems);
                changedEntries.removeAll(updatedItems);
            }

            // Names in the local manifest but not in the remote one are obsolete. They are taken
            // out of the manifest before any save below, so no saved manifest lists them.
            List<String> obsoleteNames = new ArrayList<String>(localManifest.getKeys());
            obsoleteNames.removeAll(remoteManifest.getKeys());

            // Drop the obsolete items from the local manifest.
            localManifest.removeAll(obsoleteNames);

            // Remove the updated items from remote manifest.
            changedEntries.removeAll(updatedItems);

            boolean manifestUpdated;
            // Each remaining entry gets one more try through updateItem, which saves the manifest
            // after every success.
            if (changedEntries.size() > 0) {
                manifestUpdated = true;
                // Second and final attempt to update any failed items
                for (ManifestEntry entry : changedEntries) {
                    try {
                        updateItem(localManifest, entry);
                    } catch (IOException e) {
                        // Couldn't download this item, fail and try
                        // again later.
                        Timber.w("Retry of data item: %s failed.", entry.getName());
                        // One failure does not stop the other retries. The flag only keeps the old
                        // manifest ETag.
                        manifestUpdated = false;
                    }
                }
            } else {
                manifestUpdated = true;
            }

            // The manifest ETag changes only when nothing failed. If it changed while items were
            // missing, the next conditional request could get a 304 and the failed items would
            // never be retried. The failure branch still saves the per-item ETags that did
            // succeed.
            if (manifestUpdated) {
                // Commit the new manifest to disk.
                commitManifest(localManifest, remoteManifest);
            } else {
                localManifest.save(this);
            }

            // Try to remove any obsolete items before
            // broadcasting their removal.
            removeObsoleteItems(obsoleteNames);
            // Cache entries are removed before the broadcast, so listeners that reload see them
            // gone.
            if (obsoleteNames.size() > 0) {
                GroupChangeRegistry.broadcastChange(this, new String[] {}, obsoleteNames.toArray(new String[obsoleteNames.size()]));
            }
        }
        finally {
            // The notification is cancelled even when a step above throws.
            if (displayProgress) {
                // Cancel the notification.
                cancelNotification();
            }
        }
    }

    /**
     * Returns true only when the update ran to the end. On failure it has already sent -1. When
     * not modified, it has already sent 0 and broadcast sync completed. A false return therefore
     * needs no further result from the caller.
     */
    private boolean runRemoteUpdate(Intent intent, long timeStart) {
        try {
            Timber.i("Starting remote update.");
            performRemoteUpdate();
            return true;
        }
        catch (IOException e) {
            Timber.i(e, "Failed to update manifest remotely");
            SyncResultReceiver.sendResult(-1, intent);
            return false;
        }
        catch (IllegalArgumentException e) {
            Timber.i(e, "Failed to update manifest remotely");
            SyncResultReceiver.sendResult(-1, intent);
            return false;
        }
        catch (SyncException e) {
            Timber.i("Manifest not modified, already up to date.");
            SyncResultReceiver.sendResult(0, intent);
            long syncTime = System.currentTimeMillis() - timeStart;

            // Tell everybody we are up to date.
            SyncBroadcaster.sendSyncCompleted(this, syncTime);
            return false;
        }
    }

    /**
     * Config is loaded first for every intent. The extras are then checked in this order: "item",
     * "items", "report", otherwise a full sync. A "report" other than "sync" ends without sending
     * a result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        long timeStart = System.currentTimeMillis();

        // Load the configuration.
        try {
            config = DynappConfig.load(this);
        }
        catch (IOException e) {
            Timber.e(e, "Failed to read configuration");
            SyncResultReceiver.sendResult(-1, intent);
            return;
        }

        if (!TextUtils.isEmpty(intent.getStringExtra("item"))) {
            // Update a single data item.
            handleItemIntent(intent);
            return;
        } else if (intent.hasExtra("items")) {
            // Update a set of data items.
            handleItemsIntent(intent);
            return;
        } else if (!TextUtils.isEmpty(intent.getStringExtra("report"))) {
            if ("sync".equals(intent.getStringExtra("report"))) {
                reportManifestStatus(intent);
                return;
            }
            return;
        }

        // This runs only when the intent asks for it, and only on Android 8.0 and later. There, a
        // service started with startForegroundService must call startForeground within a few
        // seconds.
        if (intent.getBooleanExtra("foreground", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(63746, buildNotification());
            }
        }

        // The statistics upload and document store sync below run whatever the update result was.
        boolean success = runRemoteUpdate(intent, timeStart);

        if (success) {
            SyncResultReceiver.sendResult(1, intent);
        }
        // Upload statistics
        try {
            // Any Exception is caught, so a statistics failure never prevents the document store
            // sync.
            uploadStatistics();
        }
        catch (Exception e) {
            Timber.e(e, "Failed to post statistics");
        }

        // Start the document store sync.
        Intent storeSync = new Intent(this, DocumentStoreSyncService.class);
        startService(storeSync);

        // The not-modified case already broadcast sync completed inside runRemoteUpdate.
        if (success) {
            long syncTime = System.currentTimeMillis() - timeStart;

            // Tell everybody we are up to date.
            SyncBroadcaster.sendSyncCompleted(this, syncTime);
        }
        return;
    }

    /**
     * Writes the manifest to permanent storage. This method will throw an exception if the operation
     * fails in any way.
     * 
     * @throws IOException
     */
    private void commitManifest(Manifest local, Manifest remote) throws IOException {
        // Update the etag to latest we got from the server.
        local.setEtag(remote.getEtag());
        // This is the only place the server's manifest ETag is copied to the local manifest.
        local.write(this, true);
    }

    /**
     * Notify the user about the progress of the remote update.
     * 
     * @param entry the manifest entry that changed
     */
    private void publishProgress(ManifestEntry entry) {
        // Called only through the synchronized onItemSynced, so concurrent fetchers do not lose
        // updates here. Three 1 MB entries leave the counter at 3 MB.
        downloadedBytes += entry.getSize();

        androidx.localbroadcastmanager.content.LocalBroadcastManager lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager
                .getInstance(getApplicationContext());
        // The progress broadcast carries byte counts, not a percentage.
        Intent intent = new Intent("se.lanteno.dynapp.sync.SyncService.PROGRESS");
        intent.putExtra("downloaded", downloadedBytes);
        intent.putExtra("total", totalBytes);
        lbm.sendBroadcast(intent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(63746, buildNotification());
    }

    /**
     * The builder is created once and reused, and only the message and progress change on later
     * calls. cancelNotification resets it.
     */
    private Notification buildNotification() {
        if (notificationBuilder == null) {
            String channelId = "sync";
            notificationBuilder = new NotificationCompat.Builder(this, channelId);

            String title = getString(getApplicationInfo().labelRes);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setOngoing(true);

            LocalizationManager locale = LocalizationManager.getInstance();
            notificationBuilder.setTicker(locale.getString(StringIds.SYNC_TICKER));

            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // With no launch intent, the notification has no content intent.
            if (intent != null) {
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pendingIntent);
            }
        }

        LocalizationManager locale = LocalizationManager.getInstance();
        String message = String.format(locale.getString(StringIds.SYNC_PROGRESS), FormatUtils.formatFileSize(downloadedBytes),
                FormatUtils.formatFileSize(totalBytes));
        notificationBuilder.setContentText(message);
        // The division is done in doubles: 5 MB of 20 MB gives 25. With a total of 0 and nothing
        // downloaded, 0 times infinity is NaN, which the int cast turns into 0.
        notificationBuilder.setProgress(100, (int) (downloadedBytes * (100.0 / totalBytes)), false);

        return notificationBuilder.build();
    }

    /**
     * synchronized so that calls arriving at the same time do not corrupt updatedItems or the
     * progress counters.
     */
    @Override
    public synchronized void onItemSynced(ManifestEntry entry) {
        updatedItems.add(entry);
        publishProgress(entry);
    };

}
