package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.s;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;

/**
 * Used to parse updates from the store.
 */
public abstract class UpdateParser {

    private static final String TAG = "se.lanteno.dynapp.store.a";

    /**
     * Streams the store's cached update file and applies each object as one entry. Subclasses only
     * see JSONObject entries.
     */
    public void applyUpdate(final Context context, final StoreWriter db, StoreInfo store) throws IOException, JSONException {
        long startTime = System.currentTimeMillis();
        FileInputStream stream = new FileInputStream(store.getCacheFile(context));

        try {
            final s mapper = new s();
            e.d.a.a.j_2 jp = mapper.y(new BufferedInputStream(stream));
            // Skip the tokens that precede the entries
            jp.l0();
            jp.l0();
            jp.l0();

            // The loop ends on the first null token. Tokens other than START_OBJECT are passed
            // over.
            while (true) {
                e.d.a.a.m_2 token = jp.l0();
                if (token == null) {
                    break;
                }
                if (token == e.d.a.a.m_2.START_OBJECT) {
                    com.fasterxml.jackson.databind.m_2 node = (com.fasterxml.jackson.databind.m_2) jp.o0();
                    applyEntry(db, new JSONObject(node.toString()));
                }
            }
        } finally {
            // The stream is closed and the timing logged even when parsing fails.
            IoUtils.closeQuietly(stream);
            Log.d(TAG, String.format("Update parsing took %s ms.", System.currentTimeMillis() - startTime));
        }
        // Only reached after a full parse. An exception from any entry skips the change
        // notification.
        db.notifyChanges(context);
    }

    protected abstract void applyEntry(StoreWriter db, JSONObject entry) throws JSONException;

}
