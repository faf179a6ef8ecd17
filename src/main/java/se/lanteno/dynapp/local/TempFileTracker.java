/*
 * Stages downloads so they appear under their final names together. addDownload writes each stream
 * to a temp file and records final name to temp name. commitAll renames every recorded file into
 * place, then empties the map and deletes all remaining temp files.
 */
package se.lanteno.dynapp.local;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TempFileTracker {

  private static final String TAG = "c";
  private final Context context;
  private final ConcurrentMap<String, String> pendingFiles;

  public TempFileTracker(Context context) {
    this.context = context;
    this.pendingFiles = new ConcurrentHashMap<>();
  }

  public void commitAll() {
    Map.Entry pair = null;
    String target = null;
    Iterator iterator = this.pendingFiles.entrySet().iterator();

    while (iterator.hasNext()) {
      pair = (Map.Entry) iterator.next();
      target = (String) pair.getKey();
      // A failed rename is only logged; its temp file is then removed by clearPending.
      if (!LocalCacheFactory.getCache(context).rename(context, (String) pair.getValue(), target)) {
        Log.e(TAG, "Failed to rename file: " + target);
      }
    }
    this.pendingFiles.clear();
    this.clearPending();
  }

  public void clearPending() {
    LocalCacheFactory.getCache(context).clearDownloads(context);
  }

  public void addDownload(String filename, InputStream input) throws IOException {
    String pendingFile = LocalCacheFactory.getCache(context).saveDownload(context, input);

    // Adding the same filename twice keeps only the later temp file in the map; the earlier file
    // stays on disk until clearPending runs.
    this.pendingFiles.put(filename, pendingFile);
  }


}
