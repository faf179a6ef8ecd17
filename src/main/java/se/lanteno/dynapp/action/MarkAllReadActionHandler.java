/*
 * Marks a list of items read in one call. It takes the action's content, selection first, and may
 * replace it with content loaded from a bound "content" source. It finds the item array under
 * "itemcontentkey", which defaults to "items". It resolves each item's "itemkey" binding into a
 * read-count key and hands the set of keys to ReadCountManager.markAllRead. A missing config or a
 * missing array gives false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ReadCountManager;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.util.CollectionUtils;
import timber.log.Timber;

public class MarkAllReadActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = CollectionUtils.setOf("mark-all-read");

    @Override
    protected boolean handleAction(Context context, Action action) {
        JSONObject config = action.getConfigObject(new ResourceLoader(context));
        if (config != null) {
            ContentNode content = action.getSelectionContent();
            if (content == null) {
                content = action.resolveContent(context);
            }
            if (config.has("content")) {
                String contentSource = BindingResolver.resolveTextFromString(context, config.optString("content"), content);
                try {
                    // If loading fails or the data is not a ContentNode, the earlier content is
                    // kept.
                    Object data = ContentProviderFactory.createForUri(context, contentSource).load(contentSource);
                    if (data instanceof ContentNode) {
                        content = (ContentNode) data;
                    }
                } catch (IOException e) {
                    Timber.e(e, "Could not read content for content key: " + contentSource);
                }
            }
            // The key is itself bindable; with no "itemcontentkey" in the config, the array is
            // read from key "items".
            String itemSourceKey = BindingResolver.resolveTextFromString(context, config.optString("itemcontentkey", "items"), content);
            try {
                ContentArray items = content.getArray(itemSourceKey);
                // The set drops duplicate keys, and items whose key resolves empty are skipped. An
                // empty set is still passed on, and the result is true.
                Set<String> keys = new HashSet<>();
                for (int i = 0; i < items.size(); i++) {
                    ContentNode entry = items.get(i);
                    // "itemkey" is resolved against each entry, not the outer content, so each
                    // item gets its own key.
                    String readCountKey = BindingResolver.resolveTextFromString(context, config.optString("itemkey"), entry);
                    if (!TextUtils.isEmpty(readCountKey)) {
                        keys.add(readCountKey);
                    }
                }
                ReadCountManager.getInstance(context).markAllRead(keys);
                return true;
            } catch (ContentNotFoundException e) {
                Timber.e(e, "No items to mark read.");
            }
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return actionNames;
    }
}
