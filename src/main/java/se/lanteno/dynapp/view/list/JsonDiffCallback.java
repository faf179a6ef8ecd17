package se.lanteno.dynapp.view.list;

import androidx.recyclerview.widget.g_2;

import org.json.JSONObject;

public final class JsonDiffCallback extends g_2.d_2<JSONObject> {
    private String pagingKey;

    public void setPagingKey(String pagingKey) {
        this.pagingKey = pagingKey;
    }

    // Items are the same when their paging key values match
    @Override
    public boolean b(JSONObject oldItem, JSONObject newItem) {
        // optString yields an empty string for a missing key, so two items that both lack the
        // paging key count as the same item.
        String oldKey = oldItem.optString(pagingKey);
        String newKey = newItem.optString(pagingKey);
        return oldKey.equals(newKey);
    }

    @Override
    public boolean a(JSONObject oldItem, JSONObject newItem) {
        return oldItem.equals(newItem);
    }
}
