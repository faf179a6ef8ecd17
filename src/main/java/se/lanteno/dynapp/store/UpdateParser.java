/*
 * Streams a store's downloaded update file with Jackson and hands each entry object to applyEntry
 * as an org.json object; subclasses decide what an entry does. Once the whole file has been read
 * and the stream closed, the writer is asked to notify changes once.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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

    public void applyUpdate(final Context context, final StoreWriter db, StoreInfo store) throws IOException, JSONException {
        long startTime = System.currentTimeMillis();
        FileInputStream stream = new FileInputStream(store.getCacheFile(context));

        try {
            final ObjectMapper mapper = new ObjectMapper();
            JsonParser jp = mapper.createParser(new BufferedInputStream(stream));
            // Skip the tokens that precede the entries
            jp.nextToken();
            // Three tokens are skipped, which fits a file shaped like {"key": [ {...}, ... ]}; the
            // loop then reads each object in that array.
            jp.nextToken();
            jp.nextToken();

            while (true) {
                JsonToken token = jp.nextToken();
                if (token == null) {
                    break;
                }
                if (token == JsonToken.START_OBJECT) {
                    // readValueAsTree consumes the whole object, so the next token is the
                    // following entry or a closing token. Tokens that are not object starts are
                    // passed over until the stream ends.
                    JsonNode node = (JsonNode) jp.readValueAsTree();
                    applyEntry(db, new JSONObject(node.toString()));
                }
            }
        } finally {
            IoUtils.closeQuietly(stream);
            Log.d(TAG, String.format("Update parsing took %s ms.", System.currentTimeMillis() - startTime));
        }
        // This is reached only when every entry applied without error, since an exception leaves
        // the method right after the finally block.
        db.notifyChanges(context);
    }

    protected abstract void applyEntry(StoreWriter db, JSONObject entry) throws JSONException;

}
