package se.lanteno.dynapp.local;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.AssetBootstrap;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.util.DisplayUtils;

public class DefaultLocalCache implements LocalCache {
	private static final String TAG = DefaultLocalCache.class.getSimpleName();

	/**
	 * Replaces any existing file, then copies in 16 KB chunks until the input ends; the input
	 * stream is not closed here. Read and write errors propagate, while a failure to close the
	 * output is only logged.
	 */
	public void store(Context ctx, String filename, InputStream input) throws IOException {
		FileOutputStream os = null;

		try {
			File file = resolveInDataDir(ctx, filename);
			if (file.exists()) {
				file.delete();
			}

			os = new FileOutputStream(file);
			byte[] bytes = new byte[16 * 1024];
			int read;
			while ((read = input.read(bytes, 0, bytes.length)) != -1) {
				os.write(bytes, 0, read);
			}

		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.w(TAG, "Failed to store document " + filename, e);
				}
			}
		}
	}

	// Returns the name of the highest-density variant available (name@Nx.ext), or the name itself.
	public String getScaledName(Context ctx, String filename) {
		int dot = filename.lastIndexOf(".");
		// dot > 0 leaves names whose only dot is the first character unscaled.
		if (dot > 0) {
			int scale = findDensity(ctx, filename);
			if (scale > 1) {
				String baseName = filename.substring(0, dot);
				String ext = filename.substring(dot);
				filename = baseName + "@" + scale + "x" + ext;
			}
		}
		return filename;
	}

	public InputStream open(Context ctx, String filename, boolean getScaled) throws FileNotFoundException {
		if (getScaled) {
			filename = getScaledName(ctx, filename);
		}
		File file = resolveInDataDir(ctx, filename);

		return new FileInputStream(file);
	}

	public Uri getUri(Context ctx, String filename) throws FileNotFoundException {
		File file = resolveInDataDir(ctx, filename);

		if (!file.canRead()) {
			throw new FileNotFoundException(file.toString());
		}
		return Uri.fromFile(file);
	}

	/**
	 * Returns only the temp file's name, relative to the data directory, so it can later be passed
	 * to rename or delete.
	 */
	public String saveDownload(Context ctx, InputStream input) throws IOException {
		FileOutputStream os = null;

		try {
			File tmp = File.createTempFile(".__DOWNLOAD", null, AssetBootstrap.getDataDir(ctx));
			// createTempFile has already made an empty file; it is removed here and recreated
			// under the same name by the FileOutputStream below.
			if (tmp.exists()) {
				tmp.delete();
			}

			os = new FileOutputStream(tmp);
			IoUtils.copy(input, os);

			return tmp.getName();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.w(TAG, "Failed to store document ", e);
				}
			}
		}
	}

	public boolean exists(Context ctx, String document) {
		// Null and empty names count as missing before any path is built.
		if (document == null || document.equals("")) {
			return false;
		}
		File file;
		try {
			file = resolveInDataDir(ctx, document);
		} catch (FileNotFoundException e) {
			return false;
		}

		return file.canRead();
	}


	public boolean rename(Context ctx, String sourceDocument, String targetDocument) {
		File source;
		File target;
		try {
			source = resolveInDataDir(ctx, sourceDocument);
			target = resolveInDataDir(ctx, targetDocument);
		} catch (FileNotFoundException e) {
			return false;
		}

		// False when either name leaves the data directory or the rename itself fails, for example
		// when the source does not exist.
		return source.renameTo(target);
	}

	public void delete(Context ctx, String document) {
		File file;
		try {
			file = resolveInDataDir(ctx, document);
		} catch (FileNotFoundException e) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}

	public void clearDownloads(Context ctx) {
		File dir = AssetBootstrap.getDataDir(ctx);
		File[] pending = dir.listFiles(new FilenameFilter() {
			public boolean accept(File file, String name) {
				return name.startsWith(".__DOWNLOAD");
			}
		});
		for (File tmp : pending) {
			tmp.delete();
		}
	}

	/**
	 * Example: with data directory /d/data, "img/a.png" resolves to /d/data/img/a.png and passes,
	 * while "../x" resolves to /d/x and fails. The prefix ends with a separator, so a sibling such
	 * as /d/data2 is not treated as inside. An IOException while canonicalizing is logged and also
	 * ends in FileNotFoundException.
	 */
	private static File resolveInDataDir(Context ctx, String filename) throws FileNotFoundException {
		File dataDir = AssetBootstrap.getDataDir(ctx);
		File file = new File(dataDir, filename);
		try {
			String base = dataDir.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (file.getCanonicalPath().startsWith(prefix)) {
				return file;
			}
		} catch (IOException e) {
			Log.w(TAG, "Failed to resolve document " + filename, e);
		}
		throw new FileNotFoundException(file.toString());
	}

	public int findDensity(Context ctx, String filename) {
		int dot = filename.lastIndexOf(".");
		if (dot > 0) {
			int maxDensity = DisplayUtils.getDensityBucket(ctx);
			String baseName = filename.substring(dot + 1);
			baseName = baseName.toLowerCase();

			if ("jpg".equals(baseName) || "png".equals(baseName)) {
				String normalized = filename.substring(0, dot);
				String ext = filename.substring(dot);
				for (int d = maxDensity; d > 1; d--) {
					if (exists(ctx, normalized + "@" + d + "x" + ext)) {
						return d;
					}
				}
			}
		}
		return 1;
	}
}
