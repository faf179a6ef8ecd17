/*
 * Builds the request body string for a backend action from its content and selection. A content
 * string that starts with "[" is sent verbatim, and one starting with "{" is used as the action's
 * content JSON. Any other non-empty string is treated as a path and loaded, either from the local
 * content store or through a content provider. The resulting object is merged with the selection
 * JSON, and without content the raw selection string is the body.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.local.InvalidQueryException;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.local.QueryParser;
import se.lanteno.dynapp.util.JsonUtils;
import timber.log.Timber;

public class BackendPayloads {

	private static final String TAG = "b";

	/**
	 * Build the request body for the action, which might be a json array or a
	 * json object.
	 */
	public static String resolveContent(Context context, Action action) {
		String content = action.getContent();
		if (!TextUtils.isEmpty(content) && content.startsWith("[")) {
			return content;
		}

		String r;
		if (!TextUtils.isEmpty(content)) {
			JSONObject contentJson = content.startsWith("{") ? action.getContentJson() : fetchJson(context, content);
			// JsonUtils.merge receives the selection first and the content second; when one side
			// is null the other is used alone.
			JSONObject merged = mergeJson(contentJson, action.getSelectionJson());
			r = merged != null ? merged.toString() : null;
		} else {
			r = action.getSelection();
		}

		return r;
	}

	private static JSONObject fetchJson(Context context, String path) {

		if (path != null && path.startsWith("local://")) {
			try {
				final Object result = LocalContentStore.getInstance(context).query(QueryParser.parse(path));

				// A local query whose result is not a ContentNode, or that fails, drops through to
				// the content provider with the same path.
				if (result instanceof ContentNode) {
					return ((ContentNode) result).toJson();
				}
			} catch (InvalidQueryException invalidQueryException) {
				Log.e(TAG, "Not a valid local object query: " + path);
			} catch (JSONException e) {
				Log.e(TAG, "Could not read local content");
			}
		}

		final ContentProvider2 contentProvider2 = ContentProviderFactory.createForUri(context, path);

		try {
			try {
				final ContentNode contentNode = (ContentNode) contentProvider2.load(path);

				return contentNode.toJson();
			} finally {
				contentProvider2.close();
			}
		} catch (IOException e) {
			Timber.e(e, "Could not read content");
		} catch (JSONException e) {
			Timber.e(e, "Could not read content");
		}

		// Load failures yield an empty object, not null.
		return new JSONObject();
	}

	private static JSONObject mergeJson(JSONObject first, JSONObject second) {
		JSONObject r = first;

		if (second != null && first != null) {
			r = JsonUtils.merge(second, first);
		} else if (first == null) {
			r = second;
		}

		return r;
	}
}
