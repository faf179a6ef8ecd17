package se.lanteno.dynapp;

import android.content.Context;

/**
 * This interface can be used to customise encryption/decryption of the storage medium
 * used by the Dynapp framework when persisting data.
 */
public interface ByteStore {

    /**
     * Store the data array for the given id into some type of permanent storage.
     * The {@link se.lanteno.dynapp.DynappPersistEncrypt} class will
     * be used by default if not created in another way.
     *
     * @param data The bytes to store.
     * @param id   The id associated with the bytes. This value
     *             can be used as a key to store/retrieve the bytes later.
     */
    public void store(Context context, String id, byte[] data);

    /**
     * Load the bytes associated with the id from persistent storage.
     *
     * @param id The id used to identify the data.
     * @return The byte array associated with the id. <code>null</code>
     * if no data can be found.
     */
    public byte[] load(Context context, String id);
}
