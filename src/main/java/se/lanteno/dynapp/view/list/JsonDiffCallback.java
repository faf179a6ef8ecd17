/*
 * DiffUtil callback for paged JSON items: identity compares the string values under the paging
 * key, and contents compare with JSONObject.equals, which JSONObject does not override, so only
 * the same instance matches.
 */
package se.lanteno.dynapp.view.list;

import androidx.recyclerview.widget.DiffUtil;

import org.json.JSONObject;

public final class JsonDiffCallback extends DiffUtil.ItemCallback<JSONObject> {
    private String pagingKey;

    public void setPagingKey(String pagingKey) {
        this.pagingKey = pagingKey;
    }

    // Items are the same when their paging key values match
    @Override
    public boolean areItemsTheSame(JSONObject oldItem, JSONObject newItem) {
        // optString returns "" for a missing key, so two items that both lack the key count as the
        // same item.
        String oldKey = oldItem.optString(pagingKey);
        String newKey = newItem.optString(pagingKey);
        return oldKey.equals(newKey);
    }

    @Override
    public boolean areContentsTheSame(JSONObject oldItem, JSONObject newItem) {
        return oldItem.equals(newItem);
    }
}
