/*
 * Chooses the return type by the extension of the requested path, matched case-insensitively:
 * image files are read as raw bytes, .json files are parsed into a JSON object node or, failing
 * that, an array node, and any other file is returned as a plain string. A random instance id ties
 * together the loader, the registration made in setListener and its removal in close. On a locale
 * change the loader is rebuilt with the same id and the registered listener is notified.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;

/**
 * Loads content through a {@link ResourceLoader}, returning images as bytes and JSON files as nodes.
 */
public class DefaultContentProvider implements ContentProvider2, LocaleListener {

    private final String instanceId = UUID.randomUUID().toString();

    private ResourceLoader store;

    private final Context appContext;

    private LocaleListener listener;

    public DefaultContentProvider(Context context) {
        this.appContext = context.getApplicationContext();
        this.store = new ResourceLoader(context, instanceId);
    }

    private boolean isImageFile(String file) {
        String lcFile = file.toLowerCase();
        return lcFile.endsWith(".png") || lcFile.endsWith(".jpg") || lcFile.endsWith(".jpeg") || lcFile.endsWith(".gif");
    }

    private boolean isJsonFile(String file) {
        String lcFile = file.toLowerCase();
        return lcFile.endsWith(".json");
    }

    @Override
    public void onLocaleChanged(String localeCode) {
        this.store = new ResourceLoader(appContext, instanceId);
        if (listener != null) {
            listener.onLocaleChanged("");
        }
    }

    @Override
    public Object load(final String requestUrl) throws IOException {
        if (requestUrl == null) {
            return null;
        }
        final String url;
        if (requestUrl.startsWith("data-items://")) {
            String[] parts = requestUrl.split(":\\/\\/");
            url = parts.length > 1 ? parts[1] : requestUrl;
        } else {
            url = requestUrl;
        }
        if (isImageFile(url)) {
            InputStream stream = null;
            try {
                // The finally block closes the stream even when openStream or the read fails; if
                // openStream fails, the stream is still null at that point.
                stream = this.store.openStream(url);
                return IoUtils.readBytes(stream);
            } finally {
                IoUtils.closeQuietly(stream);
            }
        }

        String contents = this.store.readVerifiedString(url);
        // An object is tried first and an array second; if both fail, the object parse error is
        // the one reported as an IOException.
        if (isJsonFile(url)) {
            try {
                return new JsonNode(contents);
            } catch (JSONException parseError) {
                try {
                    return new JsonArrayNode(contents);
                } catch (JSONException parseAgain) {
                    throw IoUtils.toIOException(parseError);
                }
            }
        } else {
            return contents;
        }
    }

    @Override
    public Uri resolveUri(String path) throws FileNotFoundException {
        return this.store.getUri(path);
    }

    @Override
    public boolean exists(String path) {
        return this.store.existsLocally(path);
    }

    @Override
    public void setListener(LocaleListener listener) {
        // Registers this provider with ResourceLoader under its instance id; close removes that
        // entry and drops the listener.
        this.listener = listener;
        ResourceLoader.recordSyncFile(appContext, this, instanceId);
    }

    @Override
    public void close() {
        ResourceLoader.removeSyncEntry(appContext, instanceId);
        this.listener = null;
    }
}
