/*
 * Creates one process-wide ByteStore on first request and keeps it in a static field. The store's
 * class is named by DynappConfig's persist-encrypted setting and is instantiated reflectively
 * through its no-argument constructor. DynappPersistEncrypt is used otherwise.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.util.Log;

public class PersistFactory {

    private static final String TAG = "x0";
    private static ByteStore persister;

    /**
     * Falls back to DynappPersistEncrypt when the name is empty, the class is missing,
     * instantiation throws, or the object is not a ByteStore.
     */
    private static ByteStore createPersister(Context context) {
        try {
            DynappConfig dynappConfig = DynappConfig.loadFromAssets(context);
            if (dynappConfig.getPersistEncrypted() != null && dynappConfig.getPersistEncrypted().length() > 0) {
                Class<?> handlerClass = Class.forName(dynappConfig.getPersistEncrypted());
                Object obj = handlerClass.newInstance();
                if (obj instanceof ByteStore) {
                    return (ByteStore) obj;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create action handler", e);
        }
        return new DynappPersistEncrypt();
    }

    public static ByteStore getPersister(Context context) {
        // The context of the first call decides the store for the rest of the process.
        if (persister == null) {
            persister = createPersister(context);
        }
        return persister;
    }
}
