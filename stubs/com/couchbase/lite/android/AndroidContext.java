/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite), whose Android build needs native
 * libraries that do not load on the JVM. Only the members the app calls; documents, revisions,
 * attachments and map views are kept for real in files under the app's files dir.
 */
package com.couchbase.lite.android;

import java.io.File;

public class AndroidContext implements com.couchbase.lite.Context {
    private final android.content.Context context;

    public AndroidContext(android.content.Context context) {
        this.context = context;
    }

    @Override
    public File getFilesDir() {
        return context.getFilesDir();
    }
}
