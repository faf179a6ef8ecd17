/*
 * Shows the bundled open source licenses HTML page in a WebView inside the base content container.
 * The licenses container gets list padding when the view is created and again on every background
 * change.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;

public class LicensesFragment extends BaseContentFragment {

	/**
	 * Set in onCreateView and stays null until then, while onBackgroundChanged passes it to
	 * applyListPadding.
	 */
	private View licensesView;

	public static class LicensesFragmentFactory implements FragmentFactory2 {

		@Override
		public ScreenMode getMode() {
			return ScreenMode.DETAIL;
		}

		@Override
		public LicensesFragment createFragment(Action action) {
			BaseContentFragment fragment = new LicensesFragment();
			BaseContentFragment.withAction(fragment, action);
			return (LicensesFragment) fragment;
		}
	}

	@Override
	protected void onBackgroundChanged() {
		applyListPadding(licensesView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup containerLayout = fragmentView.findViewById(ViewIds.fragment_content);
		View layout = inflater.inflate(LayoutIds.fragment_licenses, containerLayout, true);

		licensesView = layout.findViewById(ViewIds.licenses_container);
		applyListPadding(licensesView);

		WebView webView = (WebView) layout.findViewById(ViewIds.licenses_web_view);
		webView.loadUrl("file:///android_asset/open_source_licenses.html");

		setupContainer(fragmentView);

		return fragmentView;
	}
}
