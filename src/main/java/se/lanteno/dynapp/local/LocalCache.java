/*
 * Operations on the app's document store: writing, opening with optional density scaling, URI
 * lookup, staged downloads that are later renamed or cleared, existence checks and deletion.
 */
package se.lanteno.dynapp.local;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface LocalCache {

	void store(Context ctx, String filename, InputStream input) throws IOException;

	String getScaledName(Context ctx, String filename);

	InputStream open(Context ctx, String filename, boolean getScaled) throws FileNotFoundException;

	Uri getUri(Context ctx, String filename) throws FileNotFoundException;

	String saveDownload(Context ctx, InputStream input) throws IOException;

	boolean exists(Context ctx, String document);

	boolean rename(Context ctx, String sourceDocument, String targetDocument);

	void delete(Context ctx, String document);

	void clearDownloads(Context ctx);

}
