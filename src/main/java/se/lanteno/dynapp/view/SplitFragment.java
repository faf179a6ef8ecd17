/*
 * Divides the screen between a main child fragment and an accessory child fragment, separated by a
 * one-unit divider. setupViews styles the divider and positions the three views from
 * "splitposition" and "splitoffset" in the list config. It then creates each child from its config
 * entry, "mainview" or "accessoryview". The same sequence runs in onCreateView and after every
 * locale change, which replaces both children.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;

public class SplitFragment extends BaseContentFragment {

	private static final String TAG = SplitFragment.class.getSimpleName();

	/**
	 * Found in onCreateView; setupViews depends on them being set first.
	 */
	private FrameLayout mainContainer;
	private FrameLayout accessoryContainer;
	private View divider;

	private void styleDivider() {
		ThemeManager ph = getToolbarHelper();
		ph.setBackground(getActivity(), divider, "viewSeparator");
	}

	/**
	 * Without a config the views keep the layout file's parameters. The accessory gets the split
	 * offset along the split axis and the full size across it. The divider is one unit thick on
	 * that axis, and main fills the rest beyond the divider.
	 */
	private void layoutSplit() {
		JSONObject config = getListConfig();
		if(config == null) {
			Log.w(TAG, "No configuration for split");
			return;
		}
		int splitOffset = getSplitOffset();
		String position = config.optString("splitposition", null);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams accessoryParams;
		RelativeLayout.LayoutParams dividerParams;
		// "top" and "bottom" place the views one above the other; any other value, including a
		// missing one, places them side by side.
		boolean hasHorizontalSplit = "top".equals(position) || "bottom".equals(position);
		if (hasHorizontalSplit) {
			accessoryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, splitOffset);
			dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPxRounded(getActivity(), 1));
		} else {
			accessoryParams = new RelativeLayout.LayoutParams(splitOffset, RelativeLayout.LayoutParams.MATCH_PARENT);
			dividerParams = new RelativeLayout.LayoutParams(UiHelper.dpToPxRounded(getActivity(), 1), RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		if ("top".equals(position)) {
			accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			dividerParams.addRule(RelativeLayout.BELOW, ViewIds.split_accessory);
			mainParams.addRule(RelativeLayout.BELOW, ViewIds.split_divider);
		} else if ("bottom".equals(position)) {
			accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dividerParams.addRule(RelativeLayout.ABOVE, ViewIds.split_accessory);
			mainParams.addRule(RelativeLayout.ABOVE, ViewIds.split_divider);
		} else if ("right".equals(position)) {
			accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			dividerParams.addRule(RelativeLayout.LEFT_OF, ViewIds.split_accessory);
			mainParams.addRule(RelativeLayout.LEFT_OF, ViewIds.split_divider);
		} else {
			// Left is the fallback, so an unrecognised value such as "center" puts the accessory
			// on the left.
			accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			dividerParams.addRule(RelativeLayout.RIGHT_OF, ViewIds.split_accessory);
			mainParams.addRule(RelativeLayout.RIGHT_OF, ViewIds.split_divider);
		}
		mainContainer.setLayoutParams(mainParams);
		accessoryContainer.setLayoutParams(accessoryParams);
		divider.setLayoutParams(dividerParams);
	}

	/**
	 * A missing config, or a missing or non-object entry for name, falls back to a "view-empty"
	 * action.
	 */
	private void addChildView(String name, int viewId) {
		Fragment childView;
		Action action;
		JSONObject config = getListConfig();
		if (config != null) {
			try {
				Action.ActionBuilder ab = new Action.ActionBuilder();
				ab.applyJson(getActivity(), config.getJSONObject(name), getContentObject(), true);
				action = ab.build(getActivity());
			} catch (JSONException e) {
				Log.w(TAG, "No configuration for " + name + " using empty view");
				Action.ActionBuilder ab = new Action.ActionBuilder();
				ab.setAction("view-empty");
				action = ab.build(getActivity());
			}
		} else {
			Log.w(TAG, "No configuration using empty view");
			Action.ActionBuilder ab = new Action.ActionBuilder();
			ab.setAction("view-empty");
			action = ab.build(getActivity());
		}

		childView = ActionHandlerProvider.getActionHandler(getActivity()).createFragment(action);

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// replace removes any fragment already in that container, so a rerun after a locale change
		// swaps the child instead of adding another. The commit is asynchronous.
		transaction.replace(viewId, childView, name);
		transaction.commit();
	}

	private void loadChildViews() {
		addChildView("mainview", ViewIds.split_main);
		addChildView("accessoryview", ViewIds.split_accessory);
	}

	private void setupViews() {
		styleDivider();
		layoutSplit();
		loadChildViews();
	}

	/**
	 * Reads "splitoffset" through the view string lookup and binding resolution against the
	 * content object. An empty result keeps the default 320, a non-numeric one logs and keeps it,
	 * and "200" yields 200. The number then goes through UiHelper.dpToPxRounded before use as a
	 * layout size.
	 */
	private int getSplitOffset() {
		int splitOffset = 320;
		try {
			String text = resolveViewString("splitoffset");
			text = BindingResolver.resolveTextFromString(getActivity(),text, getContentObject());
			if (!TextUtils.isEmpty(text)) {
				splitOffset = Integer.parseInt(text);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "Could not parse split offset", e);
		}
		return UiHelper.dpToPxRounded(getActivity(), splitOffset);
	}

	@Override
	public void onLocaleChanged(String locale) {
		// The superclass runs first, then the whole split is rebuilt so both children are
		// recreated from the config.
		super.onLocaleChanged(locale);
		setupViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup containerLayout = v.findViewById(ViewIds.fragment_content);
		View splitView = inflater.inflate(LayoutIds.fragment_split, containerLayout, true);

		mainContainer = splitView.findViewById(ViewIds.split_main);
		accessoryContainer = splitView.findViewById(ViewIds.split_accessory);
		divider = splitView.findViewById(ViewIds.split_divider);

		setupViews();

		setupContainer(v);

		return v;
	}

	public static class SplitFragmentFactory implements FragmentFactory2 {

		@Override
		public ScreenMode getMode() {
			return ScreenMode.FULLSCREEN;
		}

		@Override
		public SplitFragment createFragment(Action action) {
			BaseContentFragment fragment = new SplitFragment();
			withAction(fragment, action);
			return (SplitFragment) fragment;
		}
	}

	protected boolean isCompositeView() {
		// Every split reports itself as composite.
		return true;
	}
}
