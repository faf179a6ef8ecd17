package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ResourceIdsB;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ViewIds;

public class InfoFragment extends DialogFragment {
	private static final String TAG = InfoFragment.class.getSimpleName();

	public static class InfoFragmentFactory implements FragmentFactory {

		@Override
		public DialogFragment createFragment(Action action) {
			InfoFragment fragment = new InfoFragment();
			Bundle args = new Bundle();
			// Stored under "parameter", "config" and "content", the keys onCreateView reads back.
			args.putString("parameter", action.getParameter());
			args.putString("config", action.getConfiguration());
			args.putString("content", action.getContent());
			fragment.setArguments(args);
			return fragment;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog theme comes from ResourceIdsB.ID.
		setStyle(STYLE_NO_TITLE, ResourceIdsB.ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.fragment_info, container, false);

		ResourceLoader loader = new ResourceLoader(getActivity());
		try {
			// The parameter stands in for a missing config or content key.
			String actionConfig = getArguments().getString("config");
			String actionContent = getArguments().getString("content");
			String actionParameter = getArguments().getString("parameter");
			// A parameter starting with "config-" fills an empty config key; otherwise it fills an
			// empty content key. So "config-about" with a config already present falls to the
			// second test and becomes the content key if that is empty.
			if(!TextUtils.isEmpty(actionParameter)) {
				if(actionParameter.startsWith("config-") && TextUtils.isEmpty(actionConfig)) {
					actionConfig = actionParameter;
				} else if(TextUtils.isEmpty(actionContent)) {
					actionContent = actionParameter;
				}
			}

			// Stays empty when neither key is set, which hides every field below.
			JSONObject infoContent = new JSONObject();
			if(!TextUtils.isEmpty(actionConfig)) {
				JSONObject infoConfig = new JSONObject(loader.readVerifiedString(actionConfig));
				// A "content" entry inside the config file overrides the action's content key.
				if(infoConfig.has("content")) {
					infoContent = new JSONObject(loader.readVerifiedString(infoConfig.optString("content")));
				} else if(!TextUtils.isEmpty(actionContent)) {
					infoContent = new JSONObject(loader.readVerifiedString(actionContent));
				}
			} else if(!TextUtils.isEmpty(actionContent)) {
				infoContent = new JSONObject(loader.readVerifiedString(actionContent));
			}

			TextView titleText = view.findViewById(ViewIds.info_title);
			// Each field is shown only when its key is present and non-empty; otherwise it is
			// hidden with GONE.
			if(infoContent.has("title") && infoContent.optString("title").length() > 0) {
				titleText.setText(infoContent.optString("title"));
			} else {
				titleText.setVisibility(View.GONE);
			}

			TextView copyrightText = view.findViewById(ViewIds.info_copyright);
			if(infoContent.has("copyright") && infoContent.optString("copyright").length() > 0) {
				copyrightText.setText(infoContent.optString("copyright"));
			} else {
				copyrightText.setVisibility(View.GONE);
			}

			TextView creditsText = view.findViewById(ViewIds.info_credits);
			if(infoContent.has("credits") && infoContent.optString("credits").length() > 0) {
				creditsText.setText(infoContent.optString("credits"));
			} else {
				creditsText.setVisibility(View.GONE);
			}

			ImageView imageView = view.findViewById(ViewIds.info_image);
			if(infoContent.has("image") && infoContent.optString("image").length() > 0) {
				try {
					// A read failure is logged, and the image view stays visible without a new
					// image.
					imageView.setImageURI(loader.getUri(infoContent.optString("image")));
				} catch (IOException e) {
					Log.e(TAG, "Unable to read image", e);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}

		} catch(Exception e) {
			// Any failure, such as missing arguments or invalid JSON, skips the remaining fields,
			// which keep their layout defaults, and the view is still returned.
			Log.e(TAG, "Unable to read configuration", e);
		}

		return view;
	}
}
