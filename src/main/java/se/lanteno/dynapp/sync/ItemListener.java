package se.lanteno.dynapp.sync;

/**
 * ItemFetcher calls this only after the item's data is cached and its signature stored.
 */
public interface ItemListener {

    /**
     * Called when an item has been synced.
     */
    void onItemSynced(ManifestEntry item);

}
