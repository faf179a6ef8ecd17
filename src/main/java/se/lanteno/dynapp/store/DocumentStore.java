package se.lanteno.dynapp.store;

import android.content.Context;

import se.lanteno.dynapp.content.ContentProvider2;

/**
 * A document store is a collection of JSON 'documents', which are often
 * published as a REST web service.
 *
 * This interface specifies what operations we expect each type of store
 * to implement.
 */
public interface DocumentStore {
    /**
     * Called by the factory once per cached instance, before first use.
     */
    public void init(Context appContext);
    public void clear(StoreInfo store);
    public ContentProvider2 createProvider(Context appContext, StoreInfo store);
    /**
     * Sent as Last-Event-ID. Returning null omits the header.
     */
    public String getLastEventId(StoreInfo store);
}
