/*
 * Hosts a ViewPager with one child fragment for each entry of the list config's "views" array
 * whose action the action filter can handle. A radio tab bar is set as the action bar's custom
 * view, and an options menu is built from the config's "menu". onCreateView inflates the pager and
 * then runs setupViewPager and setupTabBar; both call resolveViews, so pages and tabs correspond
 * by index. Tab clicks move the pager, and onPageSelected checks the matching tab. Menu item ids
 * are the menuItems index plus one.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionFilter;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.ActionHandlerProvider2;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.Checkable;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.menu.MenuItem2;
import se.lanteno.dynapp.views.IconButton;
import se.lanteno.dynapp.views.StyledRadioGroup;

public class ViewsFragment extends BaseContentFragment
										implements
										ViewPager.OnPageChangeListener {

	private static final String TAG = ViewsFragment.class.getSimpleName();

	/**
	 * Keeps only the entries whose "action" the filter can handle, preserving their order. Returns
	 * null when "views" is missing or an entry is not an object.
	 */
	private JSONArray resolveViews(JSONObject listConfig) {
		try {
			JSONArray views = new JSONArray();
			JSONArray allViews = listConfig.getJSONArray("views");
			ActionFilter filter = ActionHandlerProvider2.getHandler(getContext());
			for (int i = 0; i < allViews.length(); i++) {
				JSONObject view = allViews.getJSONObject(i);
				String action = view.optString("action");
				if (filter.canHandle(getContext(), action)) {
					views.put(view);
				}
			}
			return views;
		} catch (JSONException e) {
			Log.e(TAG, "Could not resolve configured views in configuration: " + listConfig);
			return null;
		}
	}

	/**
	 * Assigned in onCreateView before setupViewPager runs. isReady and onPageSelected depend on
	 * both being set.
	 */
	private ViewPager viewPager;
	private ViewsPagerAdapter pagerAdapter;
	/**
	 * Stays null until a tab bar is built, which needs at least one resolved view.
	 */
	private StyledRadioGroup tabBar;
	private List<MenuItem2> menuItems;

	private void setupViewPager() {
		JSONObject listConfig = getListConfig();
		if (listConfig == null) {
			Log.w(TAG, "Views are not configured");
			// An adapter with null views is still installed, so getCount returns 0 and isReady has
			// an adapter to query.
			pagerAdapter = new ViewsPagerAdapter(getActivity(), getChildFragmentManager(), null);
			viewPager.setAdapter(pagerAdapter);
			return;
		}

		JSONArray views = resolveViews(listConfig);
		pagerAdapter = new ViewsPagerAdapter(getActivity(), getChildFragmentManager(), views);
		viewPager.setAdapter(pagerAdapter);
		// Invalidating the options menu makes onCreateOptionsMenu run again once the pages exist.
		getActivity().invalidateOptionsMenu();

		// The first entry marked "default" wins. For example, with views [a, b(default),
		// c(default)] the pager starts on index 1.
		int defaultView = 0;
		if (views != null) {
			for (int i = 0; i < views.length(); i++) {
				try {
					JSONObject p = views.getJSONObject(i);
					if (p.optBoolean("default", false)) {
						defaultView = i;
						break;
					}
				} catch (JSONException ex) {
					// Skip entries that cannot be read; if no default view is found, use 0 defined above
				}
			}
		}
		viewPager.setCurrentItem(defaultView, false);
	}

	private void setupTabBar() {
		ViewGroup toolbar = getToolbar();
		// Removes a tab bar left over from an earlier call, so repeated setup does not stack
		// several bars.
		View oldToolbar = toolbar.findViewById(ViewIds.tab_bar);
		if (oldToolbar != null) {
			toolbar.removeView(oldToolbar);
		}

		JSONObject listConfig = getListConfig();
		if (listConfig == null) {
			return;
		}

		try {
			// Tabs are at least 70 by 33 dp with 4 dp of side padding. Icons are scaled to fit
			// inside that padding, which is the minimum size less twice the spacing in pixels.
			int innerSpacing = UiHelper.dpToPxRounded(getActivity(), 4);
			int iconHeight = UiHelper.dpToPxRounded(getActivity(), 33);
			int iconWidth = UiHelper.dpToPxRounded(getActivity(), 70);
			JSONArray views = resolveViews(listConfig);
			if (views == null || views.length() == 0) {
				return;
			}
			int count = views.length();
			BindingRegistry bindings = new BindingRegistry(new ArrayList<>());
			// The registry has no bindings; it is used only to load tab icons in the current view
			// mode.
			bindings.setState(getViewMode());

			tabBar = new StyledRadioGroup(getActivity());
			tabBar.setId(ViewIds.tab_bar);
			tabBar.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < count; i++) {
				JSONObject p = views.getJSONObject(i);
				Drawable icon = null;
				String iconName = p.optString("icon");
				if (!TextUtils.isEmpty(iconName)) {
					try {
						icon = bindings.loadDrawable(getActivity(), iconName);
						icon = UiHelper.scaleDrawable(getResources(), icon, iconHeight - (2 * innerSpacing), iconWidth - (2 * innerSpacing));
					} catch (IOException e) {
						Log.e(TAG, "Could not load iconName", e);
					}
				}
				IconButton tab = new IconButton(getActivity());
				// The tab id equals its index, but the click listener uses the child index
				// instead.
				tab.setId(i);
				tab.setButtonDrawable(android.R.color.transparent);  // QuickFix to remove checkmark
				if (icon != null) {
					tab.setIconDrawable(icon);
					// An icon tab shows no text; the "title" is resolved only when no icon could
					// be loaded.
					tab.setText("");
				} else {
					tab.setText(BindingResolver.resolveTextFromString(getActivity(), p.optString("title"), null));
				}
				if (p.optBoolean("default", false) || i == 0) {
					tab.setChecked(true);
				}
				tab.setPadding(innerSpacing, 0, innerSpacing, 0);
				tab.setGravity(Gravity.CENTER);
				tab.setMinHeight(iconHeight);
				tab.setMinWidth(iconWidth);
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Scrolls the pager with animation; the resulting onPageSelected call
						// keeps the tab state in step.
						int tabIndex = tabBar.indexOfChild(v);
						viewPager.setCurrentItem(tabIndex, true);
					}
				});

				tabBar.addView(tab);
			}
			tabBar.styleChildren();
			tabBar.setGravity(Gravity.CENTER);

			((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(tabBar, new Toolbar.LayoutParams(
					Toolbar.LayoutParams.WRAP_CONTENT,
					Toolbar.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));

		} catch (JSONException e) {
			Log.e(TAG, "No views defined");
		}
	}

	@Override
	public boolean isReady() {
		// Readiness is delegated to the current page when it is Checkable. getFragmentAt returns
		// null for pages not yet built or already collected, and those fall through to super.
		Fragment currentFragment = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
		if (currentFragment instanceof Checkable) {
			return ((Checkable) currentFragment).isReady();
		} else {
			return super.isReady();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		JSONObject listConfig = getListConfig();
		if (listConfig == null) {
			// Silently return
			return;
		}
		// "menu" may be an inline array or a string naming a file read through the bridge;
		// anything else produces no menu items.
		JSONArray list = null;
		try {
			list = listConfig.getJSONArray("menu");
		} catch (JSONException e) {
			try {
				// See if we have specified an external menu
				String file = listConfig.getString("menu");
				list = new JSONArray(getBridge().readVerifiedString(file));
			} catch (JSONException e2) {
				return;
			} catch (IOException e2) {
				Log.e(TAG, "Could not load menu from file", e2);
				return;
			}
		}

		menuItems = MenuItem2.parseList(getActivity(), list);
		BindingRegistry bindings = new BindingRegistry(new ArrayList<>());
		// Icons are loaded with the registry set to the current action affinity.
		bindings.setState(getActionState().getAffinity());
		for (int i = 0; i < menuItems.size(); i++) {
			MenuItem2 item = menuItems.get(i);
			MenuItem menuItem;
			// Ids start at 1; onOptionsItemSelected subtracts one to get the list index back. For
			// example, the third item has id 3, which maps to index 2.
			menuItem = menu.add(Menu.NONE, i + 1, Menu.NONE, item.getTitle());
			try {
				menuItem.setIcon(bindings.loadDrawable(getActivity(), item.getIcon()));
			} catch (IOException e) {
				Log.e(TAG, "Could not load icon for item: " + item, e);
			}
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * Builds each page from its view JSON with CONTAINED affinity and falls back to
	 * EmptyStateFragment when no fragment results. It keeps weak references by position so isReady
	 * can find pages without holding them alive.
	 */
	private class ViewsPagerAdapter
										extends androidx.fragment.app.FragmentPagerAdapter {

		private final JSONArray views;
		private final Context context;
		/**
		 * Written only in getItem, so a page appears here only after the pager has asked for it.
		 */
		private final SparseArray<WeakReference<Fragment>> fragments;

		ViewsPagerAdapter(Context context, FragmentManager fm, JSONArray views) {
			super(fm);
			this.views = views;

			this.context = context;
			fragments = new SparseArray<WeakReference<Fragment>>();
		}

		@Override
		public int getCount() {
			return views != null ? views.length() : 0;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			ScreenMode mode = ScreenMode.CONTAINED;
			try {
				ActionBuilder builder = new ActionBuilder();
				builder.applyJson(getActivity(), views.getJSONObject(position), null, true);
				builder.setAffinity(mode);
				Action action = builder.build(context);

				f = ActionHandlerProvider.getActionHandler(context).createFragment(action);
			} catch (JSONException e) {
				Log.e(TAG, "Could not create fragment: " + views.opt(position), e);
			}
			if (f == null) {
				f = EmptyStateFragment.newInstance(mode);
			}
			fragments.put(position, new WeakReference<Fragment>(f));
			return f;
		}

		public Fragment getFragmentAt(int position) {
			WeakReference<Fragment> ref = fragments.get(position);
			return ref != null ? ref.get() : null;
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	// Called when a new page has been completely selected
	@Override
	public void onPageSelected(int position) {
		// Moves the pager only when it is not already on the selected page.
		if (viewPager.getCurrentItem() != position) {
			viewPager.setCurrentItem(position, true);
		}
		if (tabBar != null) {
			// Tab and page indexes match because both come from resolveViews.
			RadioButton button = (RadioButton) tabBar.getChildAt(position);
			if (!button.isChecked()) {
				button.setChecked(true);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The pager layout is inflated straight into the base fragment's content container, and
		// the ViewPager is then looked up by id.
		viewPager = (ViewPager) inflater.inflate(
				LayoutIds.view_pager,
				((ViewGroup) view.findViewById(ViewIds.content_container)), true)
				.findViewById(ViewIds.view_pager);
		viewPager.addOnPageChangeListener(this);
		setupViewPager();
		setupTabBar();

		setHasOptionsMenu(true);

		setupContainer(view);

		return view;
	}

	@Override
	public void onDestroyView() {
		// The listener is removed before the view is torn down, so a destroyed view does not
		// receive page callbacks.
		viewPager.removeOnPageChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId() - 1;
		// Ids outside the menuItems range, including ids from other menus, go to super.
		if (menuItems != null && itemId >= 0 && itemId < menuItems.size()) {
			MenuItem2 menuItem = menuItems.get(itemId);
			return menuItem.execute(getActivity(), getViewMode());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates a ViewsFragment in MASTER mode and attaches the given action to it through
	 * BaseContentFragment.withAction.
	 */
	public static class TabbedFragmentFactory implements FragmentFactory2 {
		@Override
		public ScreenMode getMode() {
			return ScreenMode.MASTER;
		}

		@Override
		public ViewsFragment createFragment(Action action) {
			ViewsFragment f = new ViewsFragment();
			BaseContentFragment.withAction(f, action);
			return f;
		}
	}

}
