/*
 * Shows a table page as a ListView of TableContentAdapter rows, with an optional fixed header row
 * above it. onCreateView reads the list config: when "showheaders" is set it builds a header row
 * from the layout columns, and a "bindings" array is bound to the page view against the content
 * object. It then applies padding and calls setupAdapter, which replaces the adapter while keeping
 * the scroll position; a locale change runs setupAdapter again and a background change re-applies
 * the padding.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.event.DestroyableComponent;
import se.lanteno.dynapp.util.ViewUtils;

/**
 * Fragment that shows a table with given content.
 */
public class TablePageFragment extends SearchableListFragment {

	private final static String TAG = TablePageFragment.class.getSimpleName();

	private ListView listView;
	/**
	 * Assigned only when headers are shown; attachScrollTarget relies on it staying null
	 * otherwise.
	 */
	private FrameLayout headerContainer;
	/**
	 * Set in onCreateView before any header cell is built.
	 */
	private ThemeManager styler;

	/**
	 * Applies the list padding to the header container when headers are shown,
	 * otherwise to the list itself.
	 */
	private void attachScrollTarget() {
		if (headerContainer != null) {
			applyListPadding(this.headerContainer);
		} else {
			applyListPadding(this.listView);
		}
	}

	/**
	 * Header cells take the same width forms as table cells: "25%" gives weight 25, "48px" goes
	 * through dpToPxRounded as 48, anything else gives a zero-size cell.
	 */
	private View createHeaderCell(String name, String width, String font)
	{
		TextView text = new TextView(getActivity());
		text.setText(name);
		text.setMaxLines(1);
		text.setGravity(Gravity.CENTER_VERTICAL);

		styler.applyFont(text, font);
		if(styler.hasFont("tableText"))
		{
			text.setTextColor(styler.getColor("tableHeaderText"));
		}

		LinearLayout.LayoutParams params = null;
		if(width.endsWith("%"))
		{
			float value = Float.parseFloat(width.substring(0, width.length() - 1));
			params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, value);
		}
		else if(width.endsWith("px"))
		{
			int value = Integer.parseInt(width.substring(0, width.length() - 2));
			params = new LinearLayout.LayoutParams(UiHelper.dpToPxRounded(getActivity(), value), ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
		}
		else
		{
			params = new LinearLayout.LayoutParams(0, 0);
			Log.e(TAG, "Can not create cell " + name + " " + width);
		}
		text.setLayoutParams(params);

		return text;
	}

	private View createHeaderRow(JSONArray columns) {
		LinearLayout row = new LinearLayout(getActivity());

		// 32 dp matches the default height of table rows.
		styler.setBackground(getActivity(), row, "tableHeader",
				UiHelper.dpToPxRounded(getActivity(), 32));
		row.setLayoutParams(new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
				UiHelper.dpToPxRounded(getActivity(), 32)));


		try
		{
			// An exception stops the loop; the header keeps the cells added before it.
			for(int i=0; i<columns.length(); i++)
			{
				JSONObject column = columns.getJSONObject(i);
				View cell = createHeaderCell(column.getString("title"), column.getString("width"), "tableHeaderText");
				row.addView(cell);
			}
		}
		catch (Exception e) {
			Log.d(TAG, "Failed to parse column configuration", e);
		}

		return row;
	}

	/**
	 * Replaces the table adapter: the old one is destroyed, the scroll state is saved before
	 * setAdapter and restored after, then listeners, header scrolling, divider and search triggers
	 * are set up.
	 */
	private void setupAdapter() {
		if (listView.getAdapter() instanceof DestroyableComponent) {
			((DestroyableComponent)listView.getAdapter()).destroy();
		}
		final Parcelable positionSavingObj = listView.onSaveInstanceState();
		// The content object is passed as the section item, so when it is non-null the adapter
		// reads its rows from that object's item array in place of getContentItem.
		TableContentAdapter tableContentAdapter = new TableContentAdapter(getActivity(),
				getListConfig(), getContentObject(), getContentItem());

		// The animation step may return a different adapter; clicks still go to the table adapter
		// itself.
		listView.setAdapter(ViewUtils.applyListAnimation(tableContentAdapter, this.resolveViewString("animation"), listView));

		this.bindFilter(listView);

		listView.onRestoreInstanceState(positionSavingObj);
		
		listView.setOnItemClickListener(tableContentAdapter);
		listView.setOnItemLongClickListener(tableContentAdapter);


		int headerPosition = tableContentAdapter.getHeaderIndex();
		// -1 means the adapter has no header row to scroll to.
		if (headerPosition != -1) {
			UiHelper.scrollListToPosition(this.listView, headerPosition);
		}

		ViewStyler.applyListDivider(getActivity(), this.getToolbarHelper(), listView);

		// The table adapter receives its content only when it sits directly on the list, not
		// inside an animation adapter.
		if (listView.getAdapter() instanceof DestroyableComponent){
			((DestroyableComponent)listView.getAdapter()).setContent(getContentObject());
		}
	}

	@Override
	public void onLocaleChanged(String newLocale){
		super.onLocaleChanged(newLocale);
		setupAdapter();
	}

	@Override
	protected void onBackgroundChanged() {
		attachScrollTarget();
	}

	@Override
	protected AbsListView getListView() {
		return listView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
     
		View root = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup viewRoot = root.findViewById(ViewIds.content_container);
		View view = inflater.inflate(LayoutIds.table_page, viewRoot, true);
		
		styler = ThemeManager2.getTheme(this.getActivity());
		
		listView = (ListView)view.findViewById(android.R.id.list);
		

		//Load table configuration
		if(this.getListConfig() != null)
		{
			try
			{
				JSONObject config = this.getListConfig();
				JSONObject layoutConfig = config.getJSONObject("layout");

				// Headers are off unless the layout sets "showheaders".
				boolean showHeaders = layoutConfig.optBoolean("showheaders", false);
				if(showHeaders)
				{
					headerContainer = view.findViewById(ViewIds.table_header_container);
					JSONArray columns = layoutConfig.getJSONArray("columns");
					headerContainer.addView(createHeaderRow(columns));
				}

				if (config.has("bindings")){
					BindingRegistry bindings = new BindingRegistry(config.getJSONArray("bindings"));
					bindings.setState(this.getViewMode());
					// Page-level bindings apply to the whole inflated page in the fragment's view
					// mode.
					bindings.bindAll(getActivity(), view, this.getContentObject());
				}

			}
			catch (JSONException e)
			{
				Log.e(TAG, "Could not parse configuration", e);
			}
			
		}
		
		// Runs after the header container may have been set, so the padding goes to the header
		// when one is shown.
		attachScrollTarget();
		setupAdapter();

		setupContainer(root);

		return root;
	}


	/**
	 * Creates this fragment for the detail screen mode, with the selected action attached through
	 * withAction.
	 */
	public static class DetailFactory implements FragmentFactory2 {
		@Override
		public ScreenMode getMode() {
			return ScreenMode.DETAIL;
		}

		@Override
		public TablePageFragment createFragment(Action selection) {
			TablePageFragment fragment = new TablePageFragment();
			BaseContentFragment.withAction(fragment, selection);
			return fragment;
		}
	}
}
