package se.lanteno.dynapp.store;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.DefaultContentProvider;
import se.lanteno.dynapp.content.local.LocalContentProvider;

/**
 * A special ContentProvider which routes different content URIs
 * to different underlying providers, based on URI schemes and/or authority.
 *
 * The goal is that the user gets the most appropriate ContentProvider without
 * having to handle the details.
 */
public class DynappContentProviderRouter implements ContentProvider2 {

    private static final String TAG = DynappContentProviderRouter.class.getSimpleName();
    private final Context appContext;
    private final DefaultContentProvider defaultProvider;

    private final Map<String, ContentProvider2> documentProviders = new HashMap<String, ContentProvider2>();
    private final Map<String, ContentProvider2> localProviders = new HashMap<String, ContentProvider2>();
    private final Map<String, ContentProvider2> metaProviders = new HashMap<String, ContentProvider2>();

    private LocaleListener listener;
    private StoreConfiguration storeConfiguration;
    private final ResourceLoader settings;

    public DynappContentProviderRouter(Context context) {
        appContext = context.getApplicationContext();
        LocalizationManager.init(context);
        defaultProvider = new DefaultContentProvider(context);
        settings = new ResourceLoader(context.getApplicationContext());

        try {
            // ConfigurationException extends IOException, so it has to be caught first. It covers
            // root.json or a store file that is not valid JSON or lacks the documentstore key, and
            // it leaves storeConfiguration null without logging. A missing stores array arrives as
            // JSONException instead.
            storeConfiguration = StoreConfiguration.load(settings);
        } catch (ConfigurationException e) {
            // Can be safely ignored
        } catch (IOException e) {
            Log.e(TAG, "Could not read document store configuration", e);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid document store configuration", e);
        }
    }

    private ContentProvider2 resolveProvider(final String contentUri) {
        if (storeConfiguration != null) {
            StoreInfo store = storeConfiguration.findStoreForUri(contentUri);
            if (store != null) {
                // Cached by store name only, and built from whichever StoreInfo findStoreForUri
                // returned for the locale at the first request for that name.
                ContentProvider2 provider = documentProviders.get(store.getName());
                if (provider == null) {
                    // The factory falls back to its default store when no class is configured or
                    // the class cannot be instantiated, so an unusable class name does not make
                    // this lookup fail.
                    provider = DocumentStoreFactory.getInstance(appContext)
                            .getStore(store.getName())
                            .createProvider(appContext, store);
                    documentProviders.put(store.getName(), provider);
                    // setListener only reaches providers already cached when it runs, so a
                    // provider created afterwards gets the current listener here.
                    if (listener != null) {
                        provider.setListener(listener);
                    }
                }
                return provider;
            }
        }

        if (contentUri != null && contentUri.startsWith("store://meta")) {
            ContentProvider2 provider = metaProviders.get(contentUri);
            if (provider == null) {
                provider = new MetaContentProvider(appContext);
            	metaProviders.put(contentUri, provider);
                if (listener != null) {
                    provider.setListener(listener);
                }
            }
            return provider;
        }

        if (contentUri != null && contentUri.startsWith("local://")) {
            ContentProvider2 provider = localProviders.get(contentUri);
            if (provider == null) {
            	provider = new LocalContentProvider(appContext);
            	localProviders.put(contentUri, provider);
                if (listener != null) {
                    provider.setListener(listener);
                }
            }
            return provider;
        }

        // Null URIs and any scheme not handled above end up here.
        return defaultProvider;
    }

    @Override
    public Object load(final String contentUri) throws IOException {
        return resolveProvider(contentUri).load(contentUri);
    }

    @Override
    public Uri resolveUri(final String contentUri) throws IOException {
        return resolveProvider(contentUri).resolveUri(contentUri);
    }

    @Override
    public boolean exists(final String contentUri) {
        // Only exists rejects null or empty URIs up front; load and resolveUri pass them on to
        // whichever provider resolveProvider picks.
        if (TextUtils.isEmpty(contentUri)) {
            return false;
        }

        return resolveProvider(contentUri).exists(contentUri);
    }

    @Override
    public void setListener(LocaleListener changeListener) {
        this.listener = changeListener;

        // Providers that are already cached get the listener here. New ones
        // pick it up from the field when created.
        for (String contentUri: documentProviders.keySet()) {
            ContentProvider2 storeProvider = documentProviders.get(contentUri);
            storeProvider.setListener(changeListener);
        }

        for (String contentUri: metaProviders.keySet()) {
            metaProviders.get(contentUri).setListener(changeListener);
        }

        for (String contentUri: localProviders.keySet()) {
            localProviders.get(contentUri).setListener(changeListener);
        }

        // The default provider is kept in no map, so it is updated separately.
        defaultProvider.setListener(changeListener);
    }

    @Override
    public void close() {
        // Closing happens only while a listener is set, and clearing the listener first turns a
        // repeated close into a no-op. The provider maps keep their entries.
        if (listener != null) {
            listener = null;

            for (String contentUri: documentProviders.keySet()) {
                ContentProvider2 storeProvider = documentProviders.get(contentUri);
                storeProvider.close();
            }

            for (String contentUri: metaProviders.keySet()) {
                ContentProvider2 metaProvider = metaProviders.get(contentUri);
                metaProvider.close();
            }

            for (String contentUri: localProviders.keySet()) {
                ContentProvider2 localProvider = localProviders.get(contentUri);
                localProvider.close();
            }

            defaultProvider.close();
        }
    }
}
