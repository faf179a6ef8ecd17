package se.lanteno.dynapp.binder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.local.InvalidQueryException;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.local.QueryParser;
import se.lanteno.dynapp.event.EventException;
import se.lanteno.dynapp.event.EventUtil;

/**
 * Resolves values against {@link ContentNode}s and the given
 * {@link Context}'s {@link Environment}
 */
public class ValueResolver {

	private static final String TAG = "f";

	/**
	 * Empty locations give null. A scheme is read only when "://" is present. Otherwise the
	 * factory receives a null scheme.
	 */
	public static Object fetchContent(Context ctx, String location) throws IOException {
		if (TextUtils.isEmpty(location)) {
			return null;
		}
		String scheme = null;
		if (location.contains("://")) {
			scheme = Uri.parse(location).getScheme();
		}
		// "local" queries the local store. A query that cannot be parsed is logged and returns
		// null.
		if ("local".equals(scheme)) {
			try {
				return LocalContentStore.getInstance(ctx).query(QueryParser.parse(location));
			} catch (InvalidQueryException e) {
				Log.e(TAG, "Could not create query for local content");
				return null;
			}
		} else {
			ContentProvider2 cp = ContentProviderFactory.create(ctx, scheme);
			// Other providers are closed after each load.
			try {
				return cp.load(location);
			} finally {
				cp.close();
			}
		}
	}

	/**
	 * Resolves a key to an object in a {@link ContentNode}
	 * @param node
	 * @param keyPath pointing to the value to be resolved, JavaBean style.
	 * @return The resolved object or null if not found.
	 */
	public static Object resolveKeyPath(ContentNode node, String keyPath) {
		if (keyPath == null) {
			return null;
		}
		if (node == null) {
			return null;
		}
		String[] keyNames = keyPath.split("\\.");
		// This happens for paths made only of dots, since split drops trailing empty parts.
		if (keyNames.length == 0) {
			return null;
		}
		for (int i = 0; i < keyNames.length - 1; i++) {
			try {
				if (keyNames[i+1].startsWith("@")) { // Operator
					ContentArray array = node.getArray(keyNames[i]);
					node = selectOperand(array, keyNames[i+1]);
					if (i + 1 < keyNames.length - 1) {
						i ++;
					} else {
						return node;
					}
				} else {
					node = node.getNode(keyNames[i]);
				}
			} catch(ContentNotFoundException e) {
				// A missing intermediate node or an unsupported operator gives null instead of
				// throwing.
				return null;
			}
		}
		return node.get(keyNames[keyNames.length - 1]);
	}

	/**
	 * Resolves a key to a value in a {@link ContentNode}, falling back to the
	 * event values and then to the {@link Environment}.
	 * @param ctx
	 * @param node
	 * @param keyPath
	 * @return The resolved value or null if not found.
	 */
	public static String resolveString(Context ctx, ContentNode node, String keyPath) {
		// Lookup order is the content node, then the current event value, then the Environment. An
		// event error is logged, and the Environment is used instead.
		Object value = resolveKeyPath(node, keyPath);
		if (value == null) {
			try {
				String eventValue = EventUtil.resolve(ctx, keyPath);
				if (eventValue != null) {
					return eventValue;
				}
			} catch (EventException e) {
				Log.e(TAG, "Failed to fetch current event value for keyPath: " + keyPath, e);
			}
		}
		return value != null ? value.toString() : Environment.getInstance().get(keyPath);
	}

	/**
	 * Applies a collection operator to an array.
	 *
	 * Only supports @firstObject currently.
	 * @param array
	 * @param operand
	 * @return
	 * @throws ContentNotFoundException
	 */
	private static ContentNode selectOperand(ContentArray array, String operand) throws ContentNotFoundException {
		// Only "@firstObject" is supported. An empty array or any other operator throws, which
		// resolveKeyPath turns into null.
		if ("@firstObject".equals(operand)) {
			if (array.size() > 0) {
				return array.get(0);
			}
		}
		throw new ContentNotFoundException("No value for operator: " + operand);
	}
}
