/*
 * Deploys the app's bundled data assets when no deployed manifest can be read, or when the app
 * config carries a force-bootstrap token different from the stored one. A deployment copies each
 * file under dynapp/data into the local cache and replaces the signature store. It installs the
 * bundled manifest or an empty one, clears the content store and modification log, and broadcasts
 * a change for the copied names. Its last step stores the config's token in shared preferences.
 * Because that step comes last, a run that throws earlier leaves a changed token unrecorded, and
 * the next call forces the bootstrap again.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.modifications.ModificationStore;
import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.sync.GroupChangeRegistry;
import se.lanteno.dynapp.sync.Manifest;

/**
 * AssetBootstrap checks if the assets bundled with the app should be deployed or not.
 * 
 */
public final class AssetBootstrap {
    
    private static final String TAG = "q";
    
    /**
     * Deploy assets.
     */
    @SneakyThrows
    public static void bootstrap(Context context){                
            // SneakyThrows lets the IOExceptions from listing, opening, signature parsing and
            // storeForceToken escape undeclared, so callers have to catch Exception to see them.
            if(!isUpToDate(context)){


                final AssetManager am = context.getAssets();

                // copy data assets
                final String assetDir = "dynapp/data";

                // Each file is stored under its bare name, and this same array later names the
                // changed files in the broadcast; an empty folder copies nothing.
                String[] dataFiles = am.list(assetDir);

                for(String fileName : dataFiles){
                    Log.d(TAG, "Copy dynapp asset: " + fileName);

                    InputStream inputStream = am.open(assetDir + "/" + fileName);
                    LocalCacheFactory.getCache(context).store(context, fileName, inputStream);
                }

                // read signatures and process it
                InputStream signatureStream = null;
                try{
                    signatureStream = am.open("dynapp/signatures.json");
                    // A parse error is rethrown as an IOException with the original as cause,
                    // which aborts the run before the manifest, content store or token are
                    // touched.
                    JSONObject signatures = new JSONObject(IoUtils.readString(signatureStream));
                    SignatureStore store = SignatureStore.getInstance(context);
                    store.replaceAll(signatures);
                    Log.d(TAG, "Updated signature store");
                }catch(JSONException e){
                    IOException ioe = new IOException("Failed to bootstrap signature store.");
                    ioe.initCause(e);
                    throw ioe;
                }finally{
                    // Runs whether parsing succeeded or failed.
                    IoUtils.closeQuietly(signatureStream);
                }
                
                // copy manifest
                try{
                    InputStream inputStream = am.open("dynapp/manifest.json");
                    Log.i(TAG, "Manifest in asset is: " + inputStream);

                    LocalCacheFactory.getCache(context).store(context,
                            ".manifest.json",
                            inputStream);
                }catch(IOException e){
                    // initialize with an empty one
                    Log.i(TAG, "No manifest.json in assets, creating empty instead.");
                    // A missing bundled manifest is not fatal: an empty Manifest serialized as
                    // UTF-8 JSON is stored instead, and a failure here is only logged.
                    try{
                        ByteArrayInputStream emptyStream = new ByteArrayInputStream(new Manifest().toJson().getBytes("UTF-8"));                                                
                        LocalCacheFactory.getCache(context).store(context, ".manifest.json", emptyStream);
                    }catch(IOException ioe){
                        Log.w(TAG, "Failed to create empty manifest.json.", ioe);
                    }
                }

                // clear content store
                LocalContentStore.getInstance(context).delete();

                // clear modification log
                ModificationStore.initialize(context);
                ModificationStore.getInstance().clear();

                // trigger change for all changed files
                GroupChangeRegistry.broadcastChange(context, dataFiles, new String[]{});
                // Reached only when every step above succeeded.
                storeForceToken(context);
 
        }else{
            Log.d(TAG, "Assets up to date, bootstrap skipped.");
        }
        
    }

    /**
     * Returns dynapp/data under the app's private files directory, creating it first if needed;
     * the result of mkdirs is not checked.
     */
    public static File getDataDir(Context context){
        File baseDir = context.getFilesDir();
        File assetDir = new File(baseDir, "dynapp/data");
        assetDir.mkdirs();
        return assetDir;
    }
    
    /**
     * Check if the assets of the bundled app are already deployed, unless a
     * force bootstrap is requested.
     * 
     * @param context The application context.
     */
    protected static boolean isUpToDate(Context context){
            
            // When config loading fails, the decision falls through to the manifest check below.
            try{
                if(isForceBootstrapNeeded(context)){
                    Log.d(TAG, "Force bootstrap");
                    return false;
                }
            }catch(Exception ioe) {
                // only read failures of the app config are ignored
                if(!(ioe instanceof IOException)){
                    // The cast cannot fail: the try block only calls isForceBootstrapNeeded, which
                    // declares only IOException, so anything else caught is unchecked.
                    throw (RuntimeException) ioe;
                }
                Log.e(TAG, "Could not read app config ignoring force bootstrap", ioe);
            }
                        
        File manifest = new File(getDataDir(context), ".manifest.json");
        // With no force requested, assets count as deployed exactly when the manifest file in the
        // data directory is readable.
        return manifest.canRead();
        
    }


    /**
     * Returns null when no token was ever stored.
     */
    private static String getStoredForceToken(Context context){
        SharedPreferences prefs = context.getSharedPreferences("forcebootstrap", Context.MODE_PRIVATE);
        String storedToken = prefs.getString("forcebootstrap", null);
        return storedToken;
    }

    /**
     * A null token in the config never forces. Otherwise any mismatch, including no stored token,
     * forces: config "v2" with stored "v1" gives true, and after storeForceToken writes "v2" it
     * gives false.
     */
    public static boolean isForceBootstrapNeeded(Context context) throws IOException {
        DynappConfig config = DynappConfig.load(context);
        String forceBootstrap = config.getForceBootstrap();
        
        if(forceBootstrap == null){
            return false;
        }
        String storedToken = getStoredForceToken(context);
        return !forceBootstrap.equals(storedToken);
        
    }
    
    /**
     * Stores the config's current token, which may be null; apply updates the in-memory
     * preferences at once and writes to disk asynchronously.
     */
    public static void storeForceToken(Context context) throws IOException {
        final DynappConfig config = DynappConfig.load(context);
        
        SharedPreferences prefs = context.getSharedPreferences("forcebootstrap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("forcebootstrap", config.getForceBootstrap());
        editor.apply();
        
        
    }
}
