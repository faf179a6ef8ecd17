/*
 * Adapts LocalContentStore to the ContentProvider2 interface: content URIs are parsed by
 * QueryParser and run against the shared store. Each provider gets a random instance id, under
 * which GroupChangeRegistry records the hosts it has loaded and the listener set by setListener;
 * close removes that registration.
 */
package se.lanteno.dynapp.content.local;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

/**
 * A content provider backed by the {@link LocalContentStore}.
 */
public class LocalContentProvider implements ContentProvider2 {
    private static final String TAG = LocalContentProvider.class.getSimpleName();
    private final Context context;
    private final String instanceId = UUID.randomUUID().toString();

    public LocalContentProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Object load(String uri) {

        try {
            ContentQuery contentQuery = QueryParser.parse(uri);
            // Recording the host before running the query ties later change broadcasts for that
            // group to this provider's listener; exists does not record it.
            GroupChangeRegistry.storeGroup(context, instanceId, contentQuery.getHost());
            return LocalContentStore.getInstance(context)
                    .query(contentQuery);

        } catch (InvalidQueryException e) {
            // A URI that cannot be parsed yields null instead of an exception.
            Log.e(TAG, "Could not fetch content for query: " + uri);
        }

        return null;
    }

    @Override
    public Uri resolveUri(String uri) throws IOException {
        // Always fails, so callers cannot resolve a local content URI to an android Uri.
        throw new IOException("getUri not implemented for " + TAG + ", yet.");
    }

    @Override
    public boolean exists(String uri) {
        try {
            ContentQuery contentQuery = QueryParser.parse(uri);
            return LocalContentStore.getInstance(context)
                    .exists(contentQuery);

        } catch (InvalidQueryException e) {
            Log.e(TAG, "Could not fetch content for query: " + uri);
        }

        return false;
    }

    @Override
    public void setListener(LocaleListener listener) {
        GroupChangeRegistry.register(context, listener, instanceId);
    }

    @Override
    public void close() {

        GroupChangeRegistry.unregister(context, instanceId);
    }
}
