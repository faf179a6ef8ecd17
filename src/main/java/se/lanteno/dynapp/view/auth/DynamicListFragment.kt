/*
 * Shows a list configured by JSON in a RecyclerView, loading its items through JsonListViewModel
 * and reacting to the view model's LiveData events. The reactions are showing the list, an empty
 * message, an error message, a no-connection dialog or a credentials dialog. onViewCreated creates
 * the view model and registers the observers, onViewReady finds the views, and onResume either
 * shows the list or starts a load. Every load goes through startLoad, and each result observer
 * calls finishRefresh before redrawing. The "usepaging" config flag chooses between an
 * ItemListAdapter fed by a PagedList observer and a SelectionListAdapter. Scroll position,
 * selected cells and expanded cells are saved in the instance-state bundle and applied the next
 * time the list is built.
 */
package se.lanteno.dynapp.view.auth

import timber.log.Timber;

import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Filter
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.paging.PagedList
import org.json.JSONArray
import org.json.JSONObject
import se.lanteno.dynapp.FragmentFactory2
import se.lanteno.dynapp.LayoutIds
import se.lanteno.dynapp.LocalizationManager
import se.lanteno.dynapp.ScreenMode
import se.lanteno.dynapp.StringIds
import se.lanteno.dynapp.ViewIds
import se.lanteno.dynapp.Action
import se.lanteno.dynapp.ViewStyler
import se.lanteno.dynapp.backend.BackendRegistry
import se.lanteno.dynapp.binder.BindingResolver
import se.lanteno.dynapp.content.ContentArray
import se.lanteno.dynapp.content.JsonArrayNode
import se.lanteno.dynapp.dialogs.MessageDialogFragment
import se.lanteno.dynapp.event.DestroyableComponent
import se.lanteno.dynapp.util.UrlUtils
import se.lanteno.dynapp.view.BaseContentFragment
import se.lanteno.dynapp.view.SearchMenu
import se.lanteno.dynapp.view.list.CellViewHolder
import se.lanteno.dynapp.view.list.ItemListAdapter
import se.lanteno.dynapp.view.list.ListController
import se.lanteno.dynapp.view.list.SelectionListAdapter

/**
 * The fragment acts as its own ListController, so adapters read counts and items through
 * getItemCount and getItem, which forward to the view model.
 */
class DynamicListFragment : BaseFormFragment(), SwipeRefreshLayout.OnRefreshListener, ListController {

  private var recyclerView: RecyclerView? = null
  private var errorView: TextView? = null
  private var emptyView: TextView? = null
  private var refreshLayout: SwipeRefreshLayout? = null
  private var searchMenu: SearchMenu? = null

  private var viewModel: JsonListViewModel? = null
  /**
   * Set once the paged list is observed, so later adapter rebuilds do not register a second
   * PagedList observer.
   */
  private var pagingStarted: Boolean = false

  /**
   * Builds an adapter for the current config. The paged variant also starts observing the paged
   * list on its first call. The plain variant gets any selections and expansions restored in
   * onCreate.
   */
  private fun createAdapter(): RecyclerView.Adapter<CellViewHolder> {
    if (listConfig.optBoolean("usepaging", false)) {
      val adapter = ItemListAdapter(this)
      if (!pagingStarted) {
        val pagedListObserver = Observer<PagedList<JSONObject>> { entries ->
          run {
            val view = recyclerView
            // If no adapter is attached yet, reloadList builds and attaches one through showList
            // and updateList, and the page is then submitted to it.
            if (view == null || view.adapter == null) {
              reloadList()
              (recyclerView?.adapter as? ItemListAdapter)?.submitList(entries)
            } else {
              val adapter = view.adapter
              if (adapter is ItemListAdapter) {
                adapter.submitList(entries)
              }
            }
          }
        }
        // Defaults to paging by the "index" key with pages of 20 items when the config omits them.
        val pagingKey = listConfig.optString("pagingkey", "index")
        val pageLimit = listConfig.optInt("pagelimit", 20)
        // Requires onViewCreated to have set viewModel first.
        viewModel!!.createPagedList(pagingKey, pageLimit, contentObject).observe(this, pagedListObserver)
        pagingStarted = true
      }
      return adapter
    } else {
      val adapter = SelectionListAdapter(this)
      if (expandedCells != null) {
        adapter.setExpanded(expandedCells!!)
      }
      if (selectedCells != null) {
        adapter.setSelected(selectedCells!!)
      }
      return adapter
    }
  }

  private fun showError(error: String?, message: String?) {
    // Logs the error text, or the message when the error is empty, while the view always shows the
    // message.
    Timber.e(if (TextUtils.isEmpty(error)) message else error)
    errorView!!.text = message
    errorView!!.visibility = View.VISIBLE
  }

  private fun isDataLoaded(): Boolean {
    return viewModel!!.hasItems()
  }

  private fun hasSearchKeys(): Boolean {
    // True only when "searchkeys" is a non-empty JSON array; a non-array value or an empty array
    // counts as absent.
    return listConfig.has("searchkeys") && listConfig.optJSONArray("searchkeys") != null && listConfig.optJSONArray("searchkeys").length() > 0
  }

  private fun hasSearchTriggers(): Boolean {
    return listConfig.has("searchtriggers") && listConfig.optJSONArray("searchtriggers") != null && listConfig.optJSONArray("searchtriggers").length() > 0
  }

  /**
   * Read from the saved bundle in onCreate and applied by createAdapter to the next
   * SelectionListAdapter.
   */
  private var selectedCells: ArrayList<Int>? = null
  private var expandedCells: ArrayList<Int>? = null
  /**
   * Scroll state restored from the bundle; updateList consumes it once and then clears it.
   */
  private var savedListState: Parcelable? = null
  /**
   * True between startLoad and finishRefresh; onResume checks it so it does not start a second
   * load.
   */
  private var loading: Boolean = false

  private fun updateList(listState: Parcelable?) {
    if (recyclerView == null)
      return

    // Guarantees a non-null array so getContentSource and the adapters have something to read.
    if (getItems() == null) {
      setItems(JSONArray())
    }

    val oldAdapter = recyclerView!!.adapter as? DestroyableComponent
    oldAdapter?.destroy()

    if (listConfig.has("searchkeys")) {
      val searchKeys = listConfig.optJSONArray("searchkeys")
      viewModel!!.setSearchKeys(searchKeys)
    }

    //back up the scroll state
    var listScrollState = listState ?: if (recyclerView!!.layoutManager != null) recyclerView!!.layoutManager!!.onSaveInstanceState() else null

    // With paging, an attached adapter is kept and only receives new pages. Otherwise a fresh
    // adapter and layout manager are built, and the backed-up scroll state is restored into the
    // new manager.
    if (!listConfig.optBoolean("usepaging", false) || recyclerView?.adapter == null) {
      //create a new adapter
      val adapter = createAdapter()
      recyclerView!!.adapter = adapter
      val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
      recyclerView!!.layoutManager = layoutManager
      layoutManager.onRestoreInstanceState(listScrollState)
    }

    attachSearchMenu()

    (recyclerView!!.adapter as? DestroyableComponent)?.setContent(contentObject)
    // Cleared so later rebuilds fall back to the live scroll position instead of the restored one.
    savedListState = null
  }

  private fun showList(listState: Parcelable?) {
    // Paged lists always go to updateList, because the count can be zero before the first page
    // arrives. A non-paged list with zero items detaches its adapter and shows the empty message.
    if (listConfig.optBoolean("usepaging", false) || viewModel!!.currentCount() > 0)
      updateList(listState)
    else {
      recyclerView!!.adapter = null
      emptyView!!.visibility = View.VISIBLE
    }
  }

  private fun showMessageDialogNow() {
    val messageDialogFragment = MessageDialogFragment.newInstance(LocalizationManager.getInstance().getString(StringIds.no_connection))
    messageDialogFragment.show(activity!!.supportFragmentManager, "messageDialog")
  }

  private fun setupStatusViews(v: View) {
    val v2 = ViewStyler(activity, toolbarHelper, v)
    v2.styleText(ViewIds.empty_message, "emptyMessage")
    v2.styleText(ViewIds.error_message, "error")
  }

  /**
   * Hides both status views and marks the load as running; the outcome arrives through one of the
   * observers registered in onViewCreated.
   */
  private fun startLoad() {
    emptyView!!.visibility = View.INVISIBLE
    errorView!!.visibility = View.INVISIBLE

    showProgress()
    loading = true

    viewModel!!.loadContent(contentObject)
  }

  private fun finishRefresh() {
    loading = false
    hideProgress()
    if (refreshLayout != null)
      refreshLayout!!.isRefreshing = false
  }

  /**
   * Passes no state, so updateList keeps whatever scroll position the current layout manager
   * holds.
   */
  protected fun reloadList() {
    showList(null)
  }

  /**
   * Resolves the "emptymessage" config text through BindingResolver against contentObject,
   * defaulting to "Empty"; the two methods below work the same way for their keys.
   */
  fun getEmptyMessage(): String {
    val config = listConfig
    var text: String? = "Empty"
    if (config != null) {
      text = BindingResolver.resolveTextFromString(activity, config.optString("emptymessage", "Empty"), contentObject)
    }
    return text!!
  }

  fun getErrorMessage(): String {
    val config = listConfig
    var text: String? = "Failed to load content"
    if (config != null) {
      text = BindingResolver.resolveTextFromString(activity, config.optString("errormessage", "Failed to load content"), contentObject)
    }
    return text!!
  }

  fun getConnectionMessage(): String {
    val config = listConfig
    var text: String? = "Failed to load content, no internet connection"
    if (config != null) {
      text = BindingResolver.resolveTextFromString(activity, config.optString("connectionmessage", "Failed to load content, no internet connection"), contentObject)
    }
    return text!!
  }

  override fun getContentSource(): ContentArray {
    return JsonArrayNode(getItems())
  }

  private fun attachSearchMenu() {
    if (searchMenu != null) {
      searchMenu!!.setFilterable(this)
    }
  }

  fun getItems(): JSONArray? {
    return viewModel!!.currentItems()
  }

  fun setItems(newItems: JSONArray?) {
    viewModel!!.setItems(newItems)
  }


  override fun onBackgroundChanged() {
    applyListPadding(recyclerView)
  }

  /**
   * SearchMenu filters through the view model's filter, and the filtered results come back through
   * the filterApplied observer.
   */
  override fun getFilter(): Filter {
    return viewModel!!.searchFilter
  }

  override fun getContextForListView(): Context? {
    return context
  }

  override fun refresh() {
    super.refresh()
    startLoad()
  }

  override fun getApp(): ScreenMode {
    // Falls back to UNKNOWN when viewMode is null.
    return viewMode ?: ScreenMode.UNKNOWN
  }

  override fun getItemCount(): Int {
    return viewModel!!.currentCount()
  }

  override fun getItem(position: Int): JSONObject? {
    return viewModel!!.getItem(position)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Reads the keys written by onSaveInstanceState.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("selectedCells"))
        selectedCells = savedInstanceState.getIntegerArrayList("selectedCells")
      if (savedInstanceState.containsKey("expandedCells"))
        expandedCells = savedInstanceState.getIntegerArrayList("expandedCells")
      if (savedInstanceState.containsKey("listState"))
        savedListState = savedInstanceState.getParcelable("listState")
    }

    // The toolbar search menu is used only when there is a toolbar menu and search keys but no
    // search triggers; onCreateOptionsMenu repeats the same check.
    if (hasToolbarMenu() && hasSearchKeys() && !hasSearchTriggers()) {
      setHasOptionsMenu(true)
    }
  }

  //setHasOptionsMenu is called to trigger calls to onCreateOptionsMenu.
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    if (hasToolbarMenu() && hasSearchKeys() && !hasSearchTriggers()) {
      searchMenu = SearchMenu(menu, activity, toolbarHelper)
      attachSearchMenu()
    }

    super.onCreateOptionsMenu(menu, inflater)
  }


  override fun onResume() {
    super.onResume()

    // Paged lists are shown at once because pages load on demand. Non-paged lists show cached
    // items, show progress for a running load, or start the first load.
    if (listConfig.optBoolean("usepaging", false)) {
      showList(savedListState)
    } else {

      if (isDataLoaded() && !loading) {
        showList(savedListState)
      } else if (loading) {
        showProgress()
      } else {
        // Shows the pull-to-refresh spinner for this first load.
        refreshLayout!!.isRefreshing = true
        startLoad()
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    val adapter = recyclerView!!.adapter
    // Only SelectionListAdapter tracks selections and expansions; for paged lists only the scroll
    // state is saved.
    if (adapter is SelectionListAdapter) {
      val adapter2 = adapter 
      outState.putIntegerArrayList("selectedCells", adapter2.getSelected())
      outState.putIntegerArrayList("expandedCells", adapter2.getExpanded())
    }
    if (recyclerView!!.layoutManager != null)
      outState.putParcelable("listState", recyclerView!!.layoutManager!!.onSaveInstanceState())

    super.onSaveInstanceState(outState)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val app = context!!.applicationContext as Application
    val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app)
    // The view model is scoped to this fragment, so its items outlive view recreation, and
    // onResume can show them without reloading.
    viewModel = ViewModelProvider(this, factory).get(JsonListViewModel::class.java)
    viewModel!!.config = listConfig

    // A finished load stops the progress indicators and rebuilds the list.
    viewModel!!.dataLoaded.observe(viewLifecycleOwner, Observer {
      finishRefresh()
      reloadList()
    })

    //Items changed event
    viewModel!!.filterApplied.observe(viewLifecycleOwner, Observer {
      finishRefresh()

      // With no adapter attached the list is fully rebuilt; otherwise only a SelectionListAdapter
      // is told to redraw.
      if (recyclerView == null || recyclerView!!.adapter == null) {
        reloadList()
      } else {
        val adapter = recyclerView!!.adapter as? SelectionListAdapter
        if (adapter != null) {
          adapter.notifyDataSetChanged()
        }
      }
    })

    //A failed load event
    viewModel!!.valueSelected.observe(viewLifecycleOwner, Observer {
      // selectedValue is treated as the error text; a null value is ignored.
      val error = viewModel!!.selectedValue

      if (error != null) {
        finishRefresh()

        val connected = UrlUtils.isNetworkAvailable(activity)

        // Offline with items already shown, a dialog appears and the list stays. Offline with no
        // items, the error view shows the connection message. When connected, the error text
        // itself is shown.
        if (isDataLoaded() && !connected) {
          showMessageDialogNow()
        } else {
          showError(error, if (connected) error else getConnectionMessage())
        }
      }
    })

    //An error event (stuff shown on screen)
    viewModel!!.errorShown.observe(viewLifecycleOwner, Observer {
      val message = viewModel!!.message

      if (message != null) {
        finishRefresh()

        // The list is rebuilt with whatever items exist, and the configured error message is shown
        // while the view model's message is logged.
        updateList(null)

        showError(message, getErrorMessage())
      }
    })

    //A dialog event (401)
    viewModel!!.cancelled.observe(viewLifecycleOwner, Observer {
      finishRefresh()

      // The backend is looked up by backendName, and the dialog appears only when that backend
      // handles auth, with its realm passed along.
      val settings = BackendRegistry.getInstance(activity).buildBackend(backendName, null)
      if (settings.handlesAuth) {
        // Credentials entered in the dialog retry the load.
        val dialog = CredentialsDialog.newInstance(RetryingCredentialProvider(CredentialStore.getInstance(activity)) { startLoad() }, settings.realm)
        dialog.show(activity!!.supportFragmentManager, "authdialog")
      }
    })

  }

  override fun getLayoutResId(): Int {
    return LayoutIds.fragment_list
  }

  override fun onViewReady(view: View, savedInstanceState: Bundle?) {
    refreshLayout = view.findViewById(ViewIds.swipe_refresh)
    refreshLayout!!.setOnRefreshListener(this)

    // The RecyclerView uses the platform list id, not an app-defined one.
    recyclerView = view.findViewById(android.R.id.list)
    recyclerView?.setHasFixedSize(true)
    applyListPadding(recyclerView)

    errorView = view.findViewById(ViewIds.error_message)
    emptyView = view.findViewById(ViewIds.empty_message)
    // The empty text is resolved once, when the view is created.
    emptyView!!.text = getEmptyMessage()

    setupStatusViews(view)
  }

  override fun onRefresh() {
    startLoad()
  }

  /**
   * Creates fragments in MASTER mode, attaching the triggering action through
   * BaseContentFragment.withAction.
   */
  class Factory : FragmentFactory2 {


    override fun getMode(): ScreenMode {
      return ScreenMode.MASTER
    }

    override fun createFragment(action: Action): DynamicListFragment {
      val frag = DynamicListFragment()
      BaseContentFragment.withAction(frag, action)
      return frag
    }
  }

}
