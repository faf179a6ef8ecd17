/*
 * Shows a horizontal toolbar of menu buttons built from JSON content. onCreateView inflates the
 * toolbar into the base fragment's content container and calls reloadToolbar. reloadToolbar clears
 * the layout, parses the menu items and creates an image or text button for each. Only buttons
 * whose action the handler accepts are attached and made clickable. Locale changes trigger a full
 * reload, and the nested factory creates the fragment for DETAIL mode.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider2;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.menu.MenuItem2;

public class ToolbarFragment extends BaseContentFragment {
	private static final String TAG29 = ToolbarFragment.class.getSimpleName();

	private LinearLayout toolbarLayout;

	/**
	 * Create the toolbar view for an item and add it to the toolbar layout if
	 * its action can be handled.
	 */
	private View createToolbarView(final MenuItem2 item) {
		View toolbarView = null;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// An icon takes priority over a title, but only when the icon exists locally. Otherwise a
		// title gives a text button, and with neither the method returns null.
		if (item.getIcon() != null && getBridge().existsLocally(item.getIcon())) {
			ImageView btn = (ImageView) inflater.inflate(LayoutIds.toolbar_image_button,
					toolbarLayout, false);
			toolbarView = btn;
			try {
				btn.setImageURI(getBridge().getUri(item.getIcon()));
				btn.setVisibility(View.VISIBLE);
			} catch (IOException ex) {
				Log.e(TAG29, "Could not load image", ex);
				toolbarLayout.removeView(btn);
				// Returning null makes the caller skip this item.
				toolbarView = null;
			}
		} else if (item.getTitle() != null) {
			TextView btn = (TextView) inflater.inflate(LayoutIds.toolbar_text_button, toolbarLayout,
					false);
			toolbarView = btn;
			btn.setText(item.getTitle());
			btn.setTextColor(getToolbarHelper().getColor("toolbarText"));
			getToolbarHelper().applyFont(btn, "toolbarText");
			btn.setVisibility(View.VISIBLE);
		}
		// Only views whose action can be handled are attached and made clickable. The view is
		// returned either way.
		if (toolbarView != null
				&& ActionHandlerProvider2.getHandler(getActivity())
						.canHandle(getActivity(), item.getAction())) {
			// Appending at getChildCount keeps the buttons in JSON order.
			toolbarLayout.addView(toolbarView,
					toolbarLayout.getChildCount());
			toolbarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.execute(getActivity(), getViewMode());
				}
			});
		}
		return toolbarView;
	}

	private void reloadToolbar() {
		toolbarLayout.removeAllViews();
		try {
			// Any failure here, whether in reading, JSON parsing or a cast, is caught below. The
			// toolbar then keeps whatever buttons were added before the failure.
			String json = getBridge().readVerifiedString(
					resolveContentKey());
			List<MenuItem2> mitems = MenuItem2.parseList(
					getActivity(), new JSONArray(json));
			// num counts every parsed item, including ones that get no view. The one- and two-item
			// layouts therefore depend on the parsed count, not on the number of visible buttons.
			int num = mitems.size();
			for (int i = 0; i < num; i++) {
				View toolbarView = createToolbarView(mitems.get(i));
				if (toolbarView == null) {
					continue;
				}
				LinearLayout.LayoutParams lp = (LayoutParams) toolbarView
						.getLayoutParams();
				// With one item, the button shrinks to its content and sits at the left,
				// vertically centred, instead of taking a weighted share of the width. With three
				// or more items, the inflated layout params are kept unchanged.
				if (num == 1) {
					lp.width = LayoutParams.WRAP_CONTENT;
					lp.weight = 0;
					lp.gravity = Gravity.CENTER_VERTICAL + Gravity.LEFT;
					toolbarView.setLayoutParams(lp);
				} else if (num == 2) {
					lp.weight = 0;
					if (i == 0) {
						View divider = new View(getActivity());
						divider.setLayoutParams(new LayoutParams(0, 0, 1f));
						toolbarLayout.addView(divider,
								toolbarLayout.getChildCount());
					}
					if (toolbarView instanceof ImageView) {
						// Image buttons get a fixed 64 dp width, while text buttons wrap their
						// text.
						lp.width = UiHelper.dpToPxRounded(getActivity(), 64);
					} else {
						lp.width = LayoutParams.WRAP_CONTENT;
					}
					toolbarView.setLayoutParams(lp);
				}
			}
		} catch (Exception e) {
			Log.e(TAG29, "Could not reload toolbar", e);
		}
	}

	@Override
	public void onLocaleChanged(String locale) {
		Log.d(TAG29, "Reloading image");
		// The reload discards every button and rebuilds them from freshly read content.
		reloadToolbar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup outerContainer = (ViewGroup) v.findViewById(ViewIds.content_container);
		// With attachToRoot true, inflate returns outerContainer itself, so findViewById below
		// searches the whole container.
		View contentLayout = inflater.inflate(LayoutIds.toolbar, outerContainer,
				true);
		toolbarLayout = (LinearLayout) contentLayout.findViewById(ViewIds.toolbar_layout);
		UiHelper.setViewBackground(toolbarLayout,
				getToolbarHelper().getDrawable(getActivity(),
						"toolbarBackground"));

		// toolbarLayout must be assigned before this call, because reloadToolbar uses it.
		reloadToolbar();
		setupContainer(v);

		return v;
	}

	/**
	 * Reports DETAIL as its mode and builds a fragment that carries the given action through
	 * withAction.
	 */
	public static class DetailFragmentFactory implements FragmentFactory2 {

		@Override
		public ScreenMode getMode() {
			return ScreenMode.DETAIL;
		}

		@Override
		public ToolbarFragment createFragment(Action action) {
			ToolbarFragment f = new ToolbarFragment();
			BaseContentFragment.withAction(f, action);
			return (ToolbarFragment) f;
		}

	}

}
