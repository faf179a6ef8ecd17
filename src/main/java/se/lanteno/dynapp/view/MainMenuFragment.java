/*
 * Builds the main menu screen inside the base content container. An info button fires a
 * "view-info-popup" action, and the vendor credit and footer images come from the theme manager.
 * The factory marks the fragment as a MASTER screen.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;

public class MainMenuFragment extends BaseContentFragment {

	private static final String TAG = MainMenuFragment.class.getSimpleName();

	public static class MainMenuFragmentFactory implements FragmentFactory2 {

		@Override
		public ScreenMode getMode() {
			return ScreenMode.MASTER;
		}

		@Override
		public MainMenuFragment createFragment(Action action) {
			BaseContentFragment fragment = new MainMenuFragment();
			BaseContentFragment.withAction(fragment, action);
			return (MainMenuFragment) fragment;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup containerLayout = fragmentView.findViewById(ViewIds.fragment_content);
		View view = inflater.inflate(LayoutIds.fragment_main_menu, containerLayout, true);

		ImageView infoButton = view.findViewById(ViewIds.info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Action.ActionBuilder ab = new Action.ActionBuilder();
				ab.setAction("view-info-popup");
				// The action carries only its name and the current content key as its parameter.
				ab.setParameter(resolveContentKey());
				ab.execute(getActivity());
			}
		});

		ImageView vendorCreditImageView = view.findViewById(ViewIds.vendor_credit);
		ImageView footerImageView = view.findViewById(ViewIds.main_menu_footer);
		try {
			// A null drawable leaves the layout's own image in place. An IOException from the
			// first lookup also skips the footer, and the log names the content URL rather than
			// the image.
			ThemeManager ph = getToolbarHelper();
			Drawable vendorCredit = ph.getImage(getActivity(),"vendorCredit");
			if(vendorCredit != null) {
				vendorCreditImageView.setImageDrawable(vendorCredit);
			}
			Drawable footer = ph.getImage(getActivity(),"mainMenuFooter");
			if(footer != null) {
				footerImageView.setImageDrawable(footer);
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to load image " + getContentUrl(), e);
		}

		setupContainer(fragmentView);

		return fragmentView;
	}
}
