/*
 * Chooses and builds the ContentProvider2 for a scheme or a URI. The built-in cases return the
 * default or the preprocessing provider directly. Any other scheme is looked up in the
 * configuration loaded from assets, and the configured class name is instantiated by reflection
 * through a constructor that takes a Context. When no class is configured or any step of that
 * fails, the DynappContentProviderRouter is returned, so both methods always produce a provider.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.store.DynappContentProviderRouter;

public class ContentProviderFactory {

    private static final String TAG = "d";

    public static ContentProvider2 create(Context context, String scheme) {
        if (scheme == null) {
            return new DefaultContentProvider(context);
        } else if ("data-items-preprocessor".equals(scheme)) {
            return new PreprocessorContentProvider(context);
        }
        try {
            DynappConfig config = DynappConfig.loadFromAssets(context);
            String providerName = config.getContentProvider(scheme);
            if (providerName != null) {
                // A missing class, a missing Context constructor, a failing constructor or a class
                // that is not a ContentProvider2 all land in the catch below and fall back to the
                // router.
                Class<?> providerClass = Class.forName(providerName);
                Object provider = providerClass.getConstructor(Context.class).newInstance(context);
                return (ContentProvider2) provider;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create content provider", e);
        }
        return new DynappContentProviderRouter(context);
    }

    public static ContentProvider2 createForUri(Context context, String externalUri) {
        if (TextUtils.isEmpty(externalUri)) {
            return new DefaultContentProvider(context);
        }
        Uri u = Uri.parse(externalUri);
        String scheme = u.getScheme();
        // Without a scheme, a query string selects the preprocessor, which reads its options from
        // query parameters: items.json stays on the default provider, while items.json?uidkey=id
        // goes to the preprocessor.
        if (TextUtils.isEmpty(scheme)) {
            if (TextUtils.isEmpty(u.getQuery())) {
                return new DefaultContentProvider(context);
            } else {
                return new PreprocessorContentProvider(context);
            }
        }
        try {
            DynappConfig config = DynappConfig.loadFromAssets(context);
            String providerName = config.getContentProvider(scheme);
            if (providerName != null) {
                Class<?> providerClass = Class.forName(providerName);
                Object provider = providerClass.getConstructor(Context.class).newInstance(context);
                return (ContentProvider2) provider;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create content provider", e);
        }
        return new DynappContentProviderRouter(context);
    }

}
