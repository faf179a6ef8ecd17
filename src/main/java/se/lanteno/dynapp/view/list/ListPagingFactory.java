/*
 * Paging factory that builds a new BackendListDataSource on each create call from its fixed key,
 * page size, backend, path, timeout and item content key. Each new source is also posted to
 * sourceLiveData.
 */
package se.lanteno.dynapp.view.list;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import org.json.JSONObject;

import se.lanteno.dynapp.view.auth.CachedBackend;

public final class ListPagingFactory extends DataSource.Factory<String, JSONObject> {
    private final String key;
    private final int pageSize;
    private final String itemContentKey;
    private final CachedBackend requestHandler;
    private final MutableLiveData<BackendListDataSource> sourceLiveData;
    private final String path;

    private final int timeout;

    public ListPagingFactory(String key, int timeout, CachedBackend backendListRequestHandler, String path, int pageSize, String itemContentKey) {
        this.key = key;
        this.timeout = timeout;
        this.requestHandler = backendListRequestHandler;
        this.path = path;
        this.pageSize = pageSize;
        this.itemContentKey = itemContentKey;

        sourceLiveData = new MutableLiveData<>();
    }

    // Creates a new data source and publishes it
    @Override
    public DataSource<String, JSONObject> create() {
        // A fresh source is made per call, as Paging requires after a source is invalidated; note
        // that timeout comes after path in this constructor.
        BackendListDataSource source = new BackendListDataSource(key, pageSize, requestHandler, path, timeout, itemContentKey);
        // postValue can be called off the main thread; observers receive the source later on the
        // main thread.
        sourceLiveData.postValue(source);
        return source;
    }
}
