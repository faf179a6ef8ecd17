package se.lanteno.dynapp.store;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.DynappConfig;

/**
 * Creates the approriate {@link DocumentStore} based on
 * the app configuration.
 */
public class DocumentStoreFactory {

    private static final String TAG = "f";
    /**
     * Created lazily. The first caller's context supplies the configuration for the life of the
     * process.
     */
    private static DocumentStoreFactory instance;

    private final Map<String, DocumentStore> storesByType = new HashMap<String, DocumentStore>();
    private final DefaultDocumentStore defaultStore;
    private final DynappConfig settings;
    private final Context appContext;

    public DocumentStoreFactory(Context context) {
        appContext = context.getApplicationContext();
        settings = DynappConfig.loadFromAssets(context.getApplicationContext());
        defaultStore = new DefaultDocumentStore(context.getApplicationContext());
    }

    /**
     * Synchronized so concurrent first calls build a single factory.
     */
    public static synchronized DocumentStoreFactory getInstance(Context context) {
        if (instance == null) {
            instance = new DocumentStoreFactory(context);
        }
        return instance;
    }

    /**
     * Creates a {@link DocumentStore} based on the provided type.
     *
     * This should always work, as we fall back to a simple default implementation
     * in case we can not find a better fit.
     */
    public DocumentStore getStore(String storeName) {
        try {
            // The implementation class is configured per store name. Instances are cached per
            // class name, so stores sharing a class share one instance.
            String documentStoreClass = settings.getDocumentStore(storeName);
            if (!TextUtils.isEmpty(documentStoreClass)) {
                if (storesByType.containsKey(documentStoreClass)) {
                    return storesByType.get(documentStoreClass);
                }
                // Requires a public no-argument constructor. A class that is not a DocumentStore
                // falls through to the default and is not cached, so it is reflected again on each
                // call.
                Class<?> clazz = Class.forName(documentStoreClass);
                Object instance = clazz.newInstance();
                if (instance instanceof DocumentStore) {
                    ((DocumentStore) instance).init(appContext);
                    storesByType.put(documentStoreClass, (DocumentStore) instance);
                    return (DocumentStore) instance;
                }
            }
        } catch (Exception e) {
            // Any failure, including class lookup and construction, falls back to the default
            // store.
            Log.e(TAG, "Could not create document store for: " + storeName, e);
        }

        // If we failed for any reason, we fall back to our default store implementation
        return defaultStore;
    }
}
