/*
 * Pairs a content node with an integer index and forwards every ContentNode read and toJson to
 * that node. The index is stored as given and only read back through getIndex.
 */
package se.lanteno.dynapp.view;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

public class IndexedContent implements ContentNode {
	private ContentNode content;
	private int index;

	public IndexedContent(ContentNode node, int index) {
		this.content = node;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String getStringOr(String key, String defaultValue) {
		return content.getStringOr(key, defaultValue);
	}

	@Override
	public String getString(String key) {
		return content.getString(key);
	}

	@Override
	public int getInt(String key) {
		return content.getInt(key);
	}

	@Override
	public Object get(String key) {
		return content.get(key);
	}

	@Override
	public ContentNode getNode(String key) {
		return content.getNode(key);
	}

	@Override
	public String requireString(String key) throws ContentNotFoundException {
		return content.requireString(key);
	}

	@Override
	public ContentArray getArray(String key) throws ContentNotFoundException {
		return content.getArray(key);
	}


	/**
	 * Equality and the hash use only the wrapped node, so wrappers around equal nodes at different
	 * indices are equal. Subclass instances never match, because the classes must be identical.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || IndexedContent.class != obj.getClass()) {
			return false;
		}
		IndexedContent iobj = (IndexedContent)obj;
		return this.content.equals(iobj.content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(content);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return content.toJson();
	}
}
