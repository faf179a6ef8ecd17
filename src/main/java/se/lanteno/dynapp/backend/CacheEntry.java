package se.lanteno.dynapp.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;

/**
 * One cached response: a first line of JSON metadata (ages in seconds) followed by the body.
 */
public class CacheEntry {

	private final int maxAge;
	private final int staleWhileRevalidate;
	private final int staleIfError;
	private final byte[] body;
	private final byte[] stored;
	private final boolean isNew;

	/**
	 * Reads a stored entry and closes the stream.
	 */
	public CacheEntry(InputStream in) throws IOException {
		byte[] data;
		try {
			data = IoUtils.readBytes(in);
		} finally {
			IoUtils.closeQuietly(in);
		}
		int newline = 0;
		while (newline < data.length && data[newline] != '\n') {
			newline++;
		}
		if (newline == data.length) {
			throw new IOException("No cache metadata");
		}
		try {
			JSONObject meta = new JSONObject(new String(data, 0, newline, StandardCharsets.UTF_8));
			maxAge = meta.getInt("maxage");
			staleWhileRevalidate = meta.getInt("stalewhilerevalidate");
			staleIfError = meta.getInt("staleiferror");
		} catch (JSONException e) {
			throw new IOException("Invalid cache metadata", e);
		}
		stored = data;
		isNew = false;
		body = new byte[data.length - newline - 1];
		System.arraycopy(data, newline + 1, body, 0, body.length);
	}

	/**
	 * A new entry for the given response.
	 */
	public CacheEntry(InputStream response, int maxAge, int staleWhileRevalidate, int staleIfError) throws IOException {
		this.maxAge = maxAge;
		this.staleWhileRevalidate = staleWhileRevalidate;
		this.staleIfError = staleIfError;
		body = response != null ? IoUtils.readBytes(response) : new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			JSONObject meta = new JSONObject()
					.put("maxage", maxAge)
					.put("stalewhilerevalidate", staleWhileRevalidate)
					.put("staleiferror", staleIfError);
			out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write('\n');
		out.write(body);
		stored = out.toByteArray();
		isNew = true;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public int getStaleWhileRevalidate() {
		return staleWhileRevalidate;
	}

	public int getStaleIfError() {
		return staleIfError;
	}

	/**
	 * The response body of a stored entry; for a new entry, the whole entry as it is to be stored.
	 */
	public InputStream getBody() {
		return new ByteArrayInputStream(isNew ? stored : body);
	}
}
