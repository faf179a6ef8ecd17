/*
 * Shows sectioned list content in a ListView, with a pinned section header laid over the top of
 * the list. rebuildAdapter builds a fresh ContentListAdapter from the list config and content,
 * keeps the scroll position across the swap and re-wires clicks, filtering and badges. It runs
 * when the view is created, when watched cells or the locale change, and on unread or item-state
 * broadcasts when the list's adapter is not a BaseAdapter; without an activity it is deferred to
 * onResume through pendingReload. Scroll, parallax and data-change callbacks all go through
 * updateSectionHeader, which titles the header after the nearest section row at or above the first
 * visible row. Selected and expanded positions survive recreation through the saved-state bundle
 * and are passed to each new adapter.
 */
package se.lanteno.dynapp.view;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ListAdapterWrapper;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.UnreadBroadcastReceiver;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellChangeReceiver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.event.DestroyableComponent;
import se.lanteno.dynapp.event.Startable;
import se.lanteno.dynapp.parallax.ParallaxListView;
import se.lanteno.dynapp.parallax.ParallaxListener;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.ViewUtils;

/**
 * Fragment hosting a ListView for inflating sectioned list content.
 */
public class SectionedListFragment extends SearchableListFragment
		implements AbsListView.OnScrollListener, CellChangeReceiver.Listener, ParallaxListener {

	private final static String TAG = SectionedListFragment.class.getSimpleName();

	/**
	 * Selection JSON from the action state, set in onCreate; getContentItem reads from it when the
	 * superclass has no content.
	 */
	private JSONObject config;
	/**
	 * First visible position seen at the last header update; -1 forces a full recompute, and
	 * rebuildAdapter resets it for each new adapter.
	 */
	private int lastFirstVisible = -1;

	/**
	 * Position of the section title now shown in the header, so an unchanged section does not set
	 * the same title again.
	 */
	private int lastSectionIndex = -1;

	private ListView listView;
	private FrameLayout headerContainer;
	/**
	 * Null when the list config has neither "section" nor "sectionkey"; every header method then
	 * returns early.
	 */
	private SectionHeaderView sectionHeader;
	private CellChangeReceiver cellManager;
	private TextView emptyView;
	/**
	 * Restored from saved state in onCreate and handed to each new adapter; null on a first start.
	 */
	private ArrayList<Integer> selectedCells;
	private ArrayList<Integer> expandedCells;

	/**
	 * Set when rebuildAdapter runs while detached from an activity; onResume then rebuilds instead
	 * of restarting the old adapter.
	 */
	private boolean pendingReload;

	/**
	 * On unread or item-state broadcasts the rows are redrawn in place when possible; the listener
	 * is registered in onCreateView and unregistered in onDestroyView.
	 */
	private UnreadBroadcastReceiver dataChangeListener = new UnreadBroadcastReceiver() {

		private void refreshList() {
			ListAdapter adapter = getListView().getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			} else {
				// The adapter on the list can be whatever the animation step returned, which may
				// not be a BaseAdapter, so a full rebuild is the only way to redraw it.
				rebuildAdapter();	//Adapter must have changed since. Reload.
			}
		}

		@Override
		public void onUnreadCountsChanged(Set<String> changedItems) {
			refreshList();
		}

		@Override
		public void onItemStateChanged(String changedItem) {
			refreshList();
		}

		@Override
		public void onItemsStateChanged(Set<String> changedItems) {
			refreshList();
		}

	};

	/**
	 * Registered on each new ContentListAdapter; keeps the header's visibility and title in step
	 * when the data changes.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {

		private void onDataChanged() {
			if (sectionHeader == null) {
				return;
			}

			// When the list holds an animation or wrapper adapter rather than the content adapter
			// itself, this observer leaves the header alone.
			if (!(listView.getAdapter() instanceof ContentListAdapter)) {
				return;
			}
			ContentListAdapter adapter = (ContentListAdapter) listView.getAdapter();

			// findSectionStart(0, ...) checks only position 0: if the first row is a section title
			// (view type 0) it returns 0 and the header stays visible, otherwise -1 hides it.
			if (findSectionStart(0, adapter) == -1) {
				sectionHeader.setVisibility(View.GONE);
			} else {
				if (sectionHeader.getVisibility() == View.GONE) {
					sectionHeader.setVisibility(View.VISIBLE);
				}
			}
			updateSectionHeader();
		}

		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}

	};

	/**
	 * Replaces the list's adapter with one built from the current config and content; the order
	 * matters, since scroll state must be saved before setAdapter resets it, and the old adapter
	 * is destroyed before the new one starts its own subscriptions.
	 */
	private void rebuildAdapter() {
		if (getActivity() == null) {
			this.pendingReload = true;
			return;
		}

		if (getListConfig() != null) {
			// The empty message is resolved against the content object, so bound values in
			// "emptymessage" show in the text.
			this.emptyView.setText(BindingResolver.resolveTextFromString(getActivity(),
					getListConfig().optString("emptymessage"),getContentObject()));
			listView.setEmptyView(emptyView);
		}

		final JSONObject layoutConfig = getLayoutConfig();
		// Destroying the old adapter first stops its subscriptions so they do not outlive it.
		if (listView.getAdapter() instanceof DestroyableComponent){
			((DestroyableComponent)listView.getAdapter()).destroy();
		}
		// setAdapter resets the scroll position, so the state is captured here and restored after
		// the new adapter and listeners are in place.
		Parcelable positionSavingObj = listView.onSaveInstanceState();

		ContentArray contentList = getContentItem();

		// Provider keys of the cell, alternate cell and badge cell templates are watched; a change
		// to any of them calls onCellsChanged and so rebuilds the adapter.
		cellManager.watchCells(CellConfig.resolveProviderKeys(getActivity(), contentList, layoutConfig, "cell"));
		cellManager.watchCells(CellConfig.resolveProviderKeys(getActivity(), contentList, layoutConfig, "cellalternate"));
		cellManager.watchCells(CellConfig.resolveProviderKeys(getActivity(), contentList, layoutConfig, "badgecell"));

		ContentListAdapter adapter = new ContentListAdapter(getActivity(), getListConfig(),
				contentList, getViewMode(), selectedCells, expandedCells);

		adapter.registerDataSetObserver(this.dataObserver);

		// Section headers are shown when the config has either a "section" or a "sectionkey"
		// entry.
		final boolean hasSectionHeader = getListConfig() != null && (getListConfig().has("section")
				|| getListConfig().has("sectionkey"));

		// The header view is created once and reused across rebuilds, and removed again when the
		// config no longer asks for sections.
		if (this.sectionHeader == null && hasSectionHeader) {
			this.sectionHeader = (SectionHeaderView) adapter.getSectionHeaderView(null, headerContainer,
					LayoutInflater.from(getContext()),
					getToolbarHelper(), "");
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
			headerContainer.addView(this.sectionHeader, params);
		} else if (this.sectionHeader != null && !hasSectionHeader) {
			headerContainer.removeView(sectionHeader);
			this.sectionHeader = null;
		}

		ListAdapter listAdapter = ViewUtils.applyListAnimation(adapter, this.resolveViewString("animation"), listView);
		// When the animation step returned a different adapter that is not Filterable, it is
		// wrapped together with the content adapter before bindFilter runs on the list.
		if (listAdapter != adapter && !(listAdapter instanceof Filterable)) {
			ListAdapterWrapper wrapper = new ListAdapterWrapper(listAdapter, adapter);
			listAdapter = wrapper;
		}
		// Reset so the next updateSectionHeader call recomputes the title for the new data instead
		// of treating the same first position as unchanged.
		lastFirstVisible = -1;
		lastSectionIndex = -1;
		listView.setAdapter(listAdapter);

		this.bindFilter(listView);

		bindCellSpecs(contentList);

		// Clicks go to the content adapter itself even when the list holds a wrapper around it.
		listView.setOnItemClickListener(adapter);
		listView.setOnItemLongClickListener(adapter);

		listView.onRestoreInstanceState(positionSavingObj);

		// -1 means the adapter has no header row to scroll to; otherwise the list jumps there,
		// overriding the restored position.
		int headerPosition = adapter.getHeaderIndex();
		if (headerPosition != -1) {
			UiHelper.scrollListToPosition(this.listView, headerPosition);
		}

		// setContent is called only when the adapter on the list itself is a DestroyableComponent;
		// a wrapper that does not implement it skips this step.
		if (listView.getAdapter() instanceof DestroyableComponent){
			((DestroyableComponent)listView.getAdapter()).setContent(getContentObject());
		}

		applyListDivider(listView);
	}

	private void setupEmptyMessage(final View view) {
		ViewStyler styler = new ViewStyler(getActivity(), getToolbarHelper(), view);
		styler.styleText(android.R.id.empty, "emptyMessage");
	}

	/**
	 * Positions and titles the pinned header from the first visible row. When the first visible
	 * position has not changed, only the push-up check runs; otherwise the nearest section start
	 * is found, the header is shown or hidden, and the title is set if the section changed.
	 */
	private void updateSectionHeader() {
		if (sectionHeader == null) {
			return;
		}
		if (!(this.listView.getAdapter() instanceof ContentListAdapter)) {
			return;
		}
		int verticalOffset = 0;
		// A parallax list moves by changing its Y, so the header follows it by the same offset.
		if (this.listView instanceof ParallaxListView) {
			verticalOffset = (int) listView.getY();
		}
		sectionHeader.setTranslationY(verticalOffset);
		ContentListAdapter adapter = (ContentListAdapter) listView.getAdapter();

		int firstVisibleItem = listView.getFirstVisiblePosition();
		if (firstVisibleItem == lastFirstVisible) {
			int nextType = nextItemViewType(firstVisibleItem, adapter);
			// View type 0 is a section title
			if (nextType == 0 && listView.getChildCount() > 1) {
				// Child 1 is the row just below the first visible one, the next position whose
				// type was just found to be a section title.
				View header = listView.getChildAt(1);
				if (header.getTop() < sectionHeader.getMeasuredHeight()) {
					//Push up the header
					int translation = (int) (verticalOffset + (int) (header.getTop() - sectionHeader.getMeasuredHeight()));
					sectionHeader.setTranslationY(translation);
				}
			}
			return;
		}
		lastFirstVisible = firstVisibleItem;

		int sectionStart = findSectionStart(firstVisibleItem, adapter);
		if (sectionStart == -1) {
			sectionHeader.setVisibility(View.GONE);
		} else {
			if (sectionHeader.getVisibility() == View.GONE) {
				sectionHeader.setVisibility(View.VISIBLE);
			}
		}

		// A -1 start has already hidden the header, and the same start keeps the current title, so
		// neither needs setTitle.
		if (sectionStart == lastSectionIndex || sectionStart == -1) {
			return;
		}

		String title = sectionTitleAt(sectionStart, adapter);
		sectionHeader.setTitle(title);
		lastSectionIndex = sectionStart;
	}

	/**
	 * Badge counts are cleared and collected again for the new content on each rebuild.
	 */
	private void bindCellSpecs(ContentArray contentList) {
		this.dataChangeListener.clearCounts();
		this.dataChangeListener.collectBadges(getActivity(), getListConfig(), contentList);
	}

	@Override
	protected AbsListView getListView() {
		return listView;
	}

	@Override
	protected void onBackgroundChanged() {
		applyListPadding(listView);
	}

	/**
	 * Returns the position of the nearest section title at or above the given position,
	 * or -1 if there is none.
	 */
	private int findSectionStart(int position, ContentListAdapter adapter) {
		// Linear scan upward. Example: with a title at 0, items at 1 and 2, a title at 3 and an
		// item at 4, position 4 gives 3 and position 2 gives 0.
		for (int i = position; i >= 0; i--) {
			int type = adapter.getItemViewType(i);
			if (type == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns an empty string when the row is not a section title or its item is not a String.
	 */
	private String sectionTitleAt(int position, ContentListAdapter adapter) {
		String title = "";
		int type = adapter.getItemViewType(position);
		if (type == 0) {
			Object item = adapter.getItem(position);
			if (item instanceof String) {
				title = (String) item;
			}
		}
		return title;
	}

	private int nextItemViewType(int position, ContentListAdapter adapter) {
		int nextPosition = position + 1;
		// Past the end it returns -1, which never matches title type 0, so the last row never
		// pushes the header up.
		if (nextPosition >= adapter.getCount()) {
			return -1;
		}
		return adapter.getItemViewType(nextPosition);
	}

	/**
	 * The parallax offset moves the list, so the header is placed again.
	 */
	@Override
	public void onOffsetChanged(int offset) {
		updateSectionHeader();
	}

	@Override
	public void onAnimationFinished() {
		// The header is hidden while a zoom runs and shown again once the animation ends.
		if (sectionHeader != null){
			sectionHeader.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onZoomStarted() {
		if (sectionHeader != null){
			sectionHeader.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCellsChanged() {
		rebuildAdapter();
	}

	@Override
	public void onLocaleChanged(String newLocale){
		super.onLocaleChanged(newLocale);
		 rebuildAdapter();
	}

	// Falls back to the selection's JSON when no content item is available
	@Override
	public ContentArray getContentItem(){
		ContentArray result = super.getContentItem();
		if (result != null){
			return result;
		}
		// Without selection JSON there is nothing to fall back to.
		if (config == null){
			return null;
		}
		JsonNode node = new JsonNode(config);
		try {
			// Reads the array under the item content key from the selection JSON; if it is
			// missing, the failure is logged and null returned.
			return node.getArray(getItemContentKey());
		} catch (ContentNotFoundException e) {
			Log.w(TAG, "Could not find values", e);
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		config = this.getActionState().getSelectionJson();

		// Created here so it exists before onCreateView registers it and rebuildAdapter asks it to
		// watch cells.
		cellManager = new CellChangeReceiver(getActivity(), this);

		// The keys match those written by onSaveInstanceState; absent keys leave the lists null.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("listStateCellsSelected")) {
				selectedCells = savedInstanceState.getIntegerArrayList("listStateCellsSelected");
			}
			if (savedInstanceState.containsKey("listStateCellsExpanded")) {
				expandedCells = savedInstanceState.getIntegerArrayList("listStateCellsExpanded");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup viewRoot = root.findViewById(ViewIds.content_container);
		// The sectioned layout is inflated into the base fragment's content container.
		View view = inflater.inflate(LayoutIds.sectioned_list, viewRoot, true);
		headerContainer = view.findViewById(ViewIds.section_header_container);
		listView = view.findViewById(android.R.id.list);
		applyListPadding(listView);
		emptyView = view.findViewById(android.R.id.empty);
		listView.setOnScrollListener(this);
		setupEmptyMessage(view);
		// Both receivers are registered for each created view and unregistered in onDestroyView,
		// keeping the two balanced.
		this.dataChangeListener.register(this.getActivity());
		this.cellManager.register();
		rebuildAdapter();

		setupContainer(root);

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dataChangeListener.unregister(this.getActivity());
		this.cellManager.unregister();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing stops the adapter's subscriptions; onResume starts them again.
		if (listView.getAdapter() instanceof Startable){
			((Startable)listView.getAdapter()).stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A rebuild deferred while detached runs now instead of restarting the old adapter.
		if (pendingReload) {
			rebuildAdapter();
			pendingReload = false;
		} else {
			if (listView.getAdapter() instanceof Startable){
				((Startable)listView.getAdapter()).start();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only saved when the list holds the content adapter directly; with a wrapper nothing is
		// written and onCreate restores nothing.
		if (listView.getAdapter() instanceof ContentListAdapter) {
			outState.putIntegerArrayList("listStateCellsSelected", ((ContentListAdapter)
					listView.getAdapter()).getSelectedPositions());
			outState.putIntegerArrayList("listStateCellsExpanded", ((ContentListAdapter)
					listView.getAdapter()).getInitialPositions());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// Called on every scroll event; updateSectionHeader returns early while the first visible
		// position stays the same.
		updateSectionHeader();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// empty
	}

	/**
	 * Creates this fragment for the master screen mode, with the selected action attached through
	 * withAction.
	 */
	public static class MasterFactory implements FragmentFactory2 {

		@Override
		public ScreenMode getMode() {
			return ScreenMode.MASTER;
		}

		@Override
		public SectionedListFragment createFragment(Action selection) {
			SectionedListFragment fragment = new SectionedListFragment();
			BaseContentFragment.withAction(fragment, selection);
			return fragment;
		}

	}
	
}
