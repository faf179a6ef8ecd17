/*
 * Loads a JSON list from the path in `config` through `CachedBackend`, holds it, filters it and
 * can expose it as a paged list. `loadContent` resolves the path and requests it with id 1. The
 * backend answers through the `Listener` callbacks, which set `selectedValue` or `message` and
 * raise one of the Boolean LiveData signals. A successful answer goes through `setItems`.
 * `SearchFilter` reads `items` and publishes `filteredItems`. `currentItems`, `getItem` and
 * `currentCount` read the filtered array once a filter has been published and the full array
 * otherwise; `setItems` switches them back.
 */
package se.lanteno.dynapp.view.auth

import timber.log.Timber;

import android.app.Application
import android.text.TextUtils
import android.widget.Filter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import se.lanteno.dynapp.binder.BindingResolver
import se.lanteno.dynapp.binder.ValueResolver
import se.lanteno.dynapp.content.ContentNode
import se.lanteno.dynapp.content.JsonNode
import se.lanteno.dynapp.util.JsonUtils
import se.lanteno.dynapp.view.list.ListPagingFactory

class JsonListViewModel(application: Application) : AndroidViewModel(application),
        CachedBackend.Listener {
    val dataLoaded: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val filterApplied: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val valueSelected: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val errorShown: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val cancelled: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val searchFilter: SearchFilter by lazy { SearchFilter() }

    private var items: JSONArray? = null
    private var searchKeys: MutableSet<String>? = null
    private  var filteredItems: JSONArray? = null

    private var filtered: Boolean = false

    /**
     * Created on first use with whatever `config` holds at that moment, so `config` must be set
     * before the first `loadContent` or `createPagedList`. It is registered when created and
     * unregistered in `onCleared`.
     */
    private val loader: CachedBackend by lazy { CachedBackend(getApplication(), config, this).also { l: CachedBackend -> l.register(getApplication()) } }

    private var pagedList: LiveData<PagedList<JSONObject>>? = null
    var selectedValue: String? = null
        private set

    var message: String? = null
        private set

    var config: JSONObject = JSONObject()

    fun hasItems(): Boolean {
        // A null or empty array both give false.
        return items?.length()?.let{ it > 0 } ?: false
    }

    fun setItems(values: JSONArray?) {
        this.items = values
        // Clears the filtered state, so readers see the new full list until the filter runs again.
        filtered = false
        dataLoaded.value = true
    }

    /**
     * Null or empty input clears the keys. Entries that fail `getString` are logged and skipped,
     * and repeats collapse: ["name","city","name"] gives {name, city}.
     */
    fun setSearchKeys(array: JSONArray?) {
        if (array != null && array.length() > 0) {
            val keys = HashSet<String>()
            for (idx in 0 until (array?.length() ?: 0)) {
                try {
                    array.getString(idx)?.let(keys::add)
                } catch (exception: JSONException) {
                    Timber.e(exception, "Could not parse search key")
                }
            }
            searchKeys = keys
        } else {
            searchKeys = null
        }

    }

    fun loadContent(contentNode: ContentNode?) {
        val doUrl = BindingResolver.resolveTextFromString(getApplication(), config.optString("path"), contentNode)
        // An empty resolved path stops here before any request is made.
        if (TextUtils.isEmpty(doUrl)) {
            onData("No path in configuration", 1)
            return
        }
        loader.load(doUrl, 1)
    }

    override fun onUnauthorized(requestId: Int) {
        selectedValue = null
        message = null
        cancelled.value = true
    }

    override fun onData(item: String?, requestId: Int) {
        // Only request id 1 is handled; answers for any other id are ignored.
        if (requestId == 1) {
            message = null
            selectedValue = item
            valueSelected.value = true
        }
    }

    override fun onSuccess(result: String?, requestId: Int) {
        selectedValue = null
        message = null
        // A null result becomes "[]". The object parse of "[]" throws, so the array branch then
        // stores an empty list.
        val res: String = result?:"[]"
        if (requestId == 1) {
            //try object

            try {
                // The object form is tried first. Its array is found under `itemcontentkey`, which
                // defaults to "items".
                val dataKey = config.optString("itemcontentkey", "items")
                setItems(
                        JsonUtils.getJSONArrayByPath(JSONObject(res), dataKey))

                // Returning here skips the array attempt once the object form has been stored.
                return
            } catch (exception: JSONException) {
            }
            //try array
            try {
                setItems(JSONArray(res))
            } catch (exception: JSONException) {
                Timber.e(exception, "Could not read result as json array")
            }

        }

    }

    override fun onError(logMessage: String, requestId: Int) {
        if (requestId == 1) {
            selectedValue = null
            message = logMessage
            errorShown.value = true
        }
    }

    override fun onCleared() {
        super.onCleared()
        loader.unregister(getApplication())
    }

    fun createPagedList(key: String, pageSize: Int, contentNode: ContentNode?): LiveData<PagedList<JSONObject>> {
        // Built only once: later calls return the cached LiveData whatever key, page size or node
        // they pass.
        if (pagedList == null) {
            val doUrl = BindingResolver.resolveTextFromString(getApplication(), config.optString("path"), contentNode)
            if (TextUtils.isEmpty(doUrl)) {
                onData("No path in configuration", 1)
                // This empty LiveData is not cached, so a later call tries to build the list
                // again.
                return MutableLiveData()
            }

            val dataKey = config.optString("itemcontentkey", "items")
            // ListPagingFactory takes the request id (its "timeout") second and the page size fifth.
            val factory = ListPagingFactory(
                    key,
                    2,
                    loader,
                    doUrl,
                    pageSize,
                    dataKey)

            // Uses the same page size that was given to the factory.
            val pagedListConfig: PagedList.Config = PagedList.Config.Builder()
                    .setPageSize(pageSize).build()

            val data: LiveData<PagedList<JSONObject>> = LivePagedListBuilder(factory, pagedListConfig)
                    .build()
            pagedList = data
            return data
        } else {
            return pagedList as LiveData<PagedList<JSONObject>>
        }
    }

    fun getItem(position: Int): JSONObject {
        val resItems = currentItems()
        // A null list yields an empty object. The element at `position` must be a `JSONObject` or
        // the cast fails.
        return resItems?.get(position)?.let { item -> item as JSONObject } ?: JSONObject()
    }

    fun currentItems(): JSONArray? =
            if (filtered) this@JsonListViewModel.filteredItems else this@JsonListViewModel.items
    fun currentCount(): Int = currentItems()?.let { items -> items.length() } ?: 0

    /**
     * When no keys are set, a fresh empty set is returned, so changes to it are not kept.
     */
    fun getSearchKeys(): MutableSet<String> = searchKeys ?: HashSet()

    inner class SearchFilter : Filter() {
        // Android's `Filter` runs this off the main thread, and it always reads the full `items`
        // rather than an earlier filter result.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            val keys = getSearchKeys()
            val sourceItems = this@JsonListViewModel.items
            // Filtering needs a non-empty constraint, at least one key and loaded items; otherwise
            // the full list is returned unchanged.
            if (constraint?.isNotEmpty() ?: false && keys.size >= 1 && sourceItems != null) {
                // Matching is a case-insensitive substring test: "Sto" matches a name of
                // "Stockholm" because "stockholm" contains "sto".
                val searchText = constraint.toString().toLowerCase()
                val resultItems = JSONArray()
                for(index in 0 until sourceItems!!.length()) {
                    val sourceItem = sourceItems.getJSONObject(index)
                    val contentNode = JsonNode(sourceItem)
                    for (key in (keys)) {
                        val sourceText = ValueResolver.resolveString(null, contentNode, key)
                        if (TextUtils.isEmpty(sourceText)) {
                            continue
                        } else if(sourceText.toLowerCase().contains(searchText)){
                            resultItems.put(sourceItem)
                            // Each item is added at most once, on its first matching key.
                            break;
                        }
                    }
                }
                filterResults.values = resultItems
                filterResults.count = resultItems.length()
                return filterResults
            } else {
                filterResults.values = sourceItems
                filterResults.count = sourceItems?.length() ?: 0
                return filterResults
            }
        }

        // Runs on the main thread, so setting the LiveData value directly is allowed.
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // `filtered` is set even when the results are the full source array, so `currentItems`
            // then returns that array.
            this@JsonListViewModel.filteredItems = results.values as JSONArray?
            this@JsonListViewModel.filtered = true
            this@JsonListViewModel.filterApplied.value = true
        }
    }
}
