/*
 * Serves named data assets from a local cache as streams, URIs, files or text, and checks their
 * contents against stored signatures. The constructor fixes two pieces of state: whether names are
 * swapped for density-scaled variants, chosen once from the display density, and an optional sync
 * group. Each access to a locally present asset under a sync group is recorded in
 * GroupChangeRegistry. openStream hands the cache stream and its signature to a
 * VerifyingInputStream, while readVerifiedString checks the whole content at once and asks for a
 * re-sync on a bad signature; readString and the lazily parsed manifest do no signature check.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.signature.SignatureBytes;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.signature.StreamVerifier;
import se.lanteno.dynapp.signature.VerificationException;
import se.lanteno.dynapp.signature.VerifyingInputStream;
import se.lanteno.dynapp.sync.GroupChangeRegistry;
import se.lanteno.dynapp.sync.Manifest;

/**
 * loads resources from the assets/data dir.
 * it can return the assets as a Uri, InputStream, String-data or a File.
 */
public class ResourceLoader {

    private static final String TAG = "z";

    protected final Context context;
    /**
     * Stays null when creating the verifier throws; the error is only logged.
     */
    private StreamVerifier signatureVerifier;
    /**
     * Sync group name; when null, syncItem records nothing.
     */
    private final String dataRoot;
    /**
     * Set once in the constructor; when true, openStream and getUri replace the asset name with
     * the cache's scaled name before using it.
     */
    private boolean useLocalStorage;
    /**
     * Created and parsed on the first getManifestEntry call, then reused for later lookups.
     */
    private Manifest manifestParser;

    public ResourceLoader(Context context) {
        this(context, null);
    }

    public ResourceLoader(Context context, String syncGroup) {
        // Only the application context is kept, so the loader does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.dataRoot = syncGroup;
        useLocalStorage = isHighDensity();
        initSignatureVerifier();
    }

    private void initSignatureVerifier() {
        try {
            signatureVerifier = new StreamVerifier(context);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create signature verifier", e);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Failed to create signature verifier", e);
        }
    }

    private boolean isHighDensityDisplay(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        // For example, a 240 dpi screen counts as high density and a 160 dpi screen does not.
        return metrics.densityDpi >= 200;
    }

    public static void recordSyncEntry(Context context, String groupName, String dataItem) {
        GroupChangeRegistry.storeGroup(context, groupName, dataItem);
    }

    private void syncItem(String assetName) {
        // An access is recorded only when a group was given and the cache holds the asset.
        if (dataRoot != null) {
            if (existsLocally(assetName)) {
                recordSyncEntry(context, dataRoot, assetName);
            }
        }
    }

    public static void recordSyncFile(Context context, LocaleListener listener, String dataFile) {
        GroupChangeRegistry.register(context, listener, dataFile);
    }


    public static void removeSyncEntry(Context context, String dataItem) {
        GroupChangeRegistry.unregister(context, dataItem);
    }

    private boolean isHighDensity() {
        return isHighDensityDisplay(context);
    }

    public boolean existsLocally(String assetName) {
        return LocalCacheFactory.getCache(context).exists(context, assetName);
    }

    public String getManifestEntry(String assetName) throws IOException {
        if (manifestParser == null) {
            manifestParser = new Manifest();
            // The manifest is read with readString, so it is not signature checked.
            manifestParser.parse(readString(".manifest.json"));
        }

        return manifestParser.getItem(assetName);
    }

    /**
     * Opens an asset as a stream that is verified against its signature.
     *
     * @param assetName relative path inside asset-data dir
     * @return a stream for the Asset resource
     * @throws IOException if the asset can't be opened
     */
    public InputStream openStream(String assetName) throws IOException {
        if (useLocalStorage) {
            // From here on the scaled name is used for the sync record, the cache lookup and the
            // signature lookup.
            assetName = LocalCacheFactory.getCache(context).getScaledName(context, assetName);
        }

        syncItem(assetName);
        InputStream inputStream = LocalCacheFactory.getCache(context).open(context, assetName, false);
        SignatureBytes signatureBytes = SignatureStore.getInstance(context).getSignature(assetName);
        // The caller gets the wrapper rather than the raw cache stream and is responsible for
        // closing it.
        return new VerifyingInputStream(context, inputStream, signatureBytes);
    }

    public File getFile(String assetName) throws FileNotFoundException {
        // Unlike openStream, no scaled name is used; the file is looked up directly under the data
        // directory.
        File assetFile = new File(AssetBootstrap.getDataDir(context), assetName);
        if (assetFile.canRead()) {
            syncItem(assetName);
            return assetFile;
        }

        throw new FileNotFoundException(assetFile.toString());
    }

    public String readVerifiedString(String assetName) throws IOException {
        InputStream stream = null;
        try {
            stream = LocalCacheFactory.getCache(context).open(context, assetName, false);
            // The whole asset is read into memory because the detached signature is checked over
            // the complete byte array.
            byte[] buf = IoUtils.readBytes(stream);
            SignatureBytes signatureBytes = SignatureStore.getInstance(context).getSignature(assetName);

            try {
                signatureVerifier.verifyDetached(buf, signatureBytes);
            } catch (VerificationException e) {
                // A failed check asks SyncScheduler to fetch the item again before the error is
                // rethrown.
                SyncScheduler.syncItem(context, assetName);
                Log.e(TAG, "Signature for dataitem is wrong, " + assetName,e);
                throw e;
            }

            String content = new String(buf, "UTF-8");
            // The access is recorded only after the signature check has passed.
            syncItem(assetName);
            return content;
        } catch (Exception e) {
            // Every failure, including a failed verification, reaches the caller as an IOException
            // whose cause is the original exception.
            throw (IOException)new IOException("Failed to access " + assetName).initCause(e);
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }

    public String readString(String assetName) throws IOException {
        InputStream is = null;
        try {
            is = LocalCacheFactory.getCache(context).open(context, assetName, false);
            // No signature check, scaled name or sync record here.
            return IoUtils.readString(is);
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    public Uri getUri(String assetName) throws FileNotFoundException {
        if(useLocalStorage) {
            assetName = LocalCacheFactory.getCache(context).getScaledName(context, assetName);
        }

        // The same scaled name is used both for the URI and for the sync record.
        Uri uri = LocalCacheFactory.getCache(context).getUri(context, assetName);
        syncItem(assetName);
        return uri;
    }
}
