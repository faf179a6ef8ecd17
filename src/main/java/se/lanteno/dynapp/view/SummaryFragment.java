/*
 * Shows a single tappable summary row holding the number of items in the content array, themed
 * from the toolbar theme and bound with the list config's bindings against the content object.
 * Tapping builds an action from the config's "action" object in the legacy JSON form and executes
 * it. A locale change recounts and rebinds through loadBindings.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.content.ContentArray;

public class SummaryFragment extends BaseContentFragment {

    private static final String TAG = SummaryFragment.class.getSimpleName();

    private LinearLayout rowView = null;
    private TextView countView = null;

    private int itemCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup frame = rootView.findViewById(ViewIds.content_frame);

        View row = inflater.inflate(LayoutIds.summary_row, frame, true);
        rowView = row.findViewById(ViewIds.summary_row);
        // The config is read at tap time; with no list config the tap does nothing.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject layout = getListConfig();
                if (layout == null) {
                    return;
                }

                JSONObject action = layout.optJSONObject("action");

                Action.ActionBuilder builder = new Action.ActionBuilder();
                builder.applyLegacyJson(getActivity(), action, getContentObject());
                builder.execute(getActivity());
            }
        });

        countView = row.findViewById(ViewIds.count_items);

        applyStyles();

        loadBindings();

        setupContainer(rootView);
        return rootView;
    }

    private void applyStyles() {
        ThemeManager theme = getToolbarHelper();

        ViewStyler styler = new ViewStyler(getActivity(), theme, rowView);
        styler.styleText(ViewIds.count_items, "countItems");
        styler.styleText(ViewIds.count_label, "countLabel");

        // The row background is the theme drawable named by getBackgroundName.
        Drawable cellBkg = theme.getDrawable(getActivity(), getBackgroundName());
        UiHelper.setViewBackground(rowView, cellBkg);
    }

    private void loadBindings() {
        ContentArray contentItems = getContentItem();
        // A null content array counts as 0 items.
        itemCount = contentItems != null ? contentItems.size() : 0;
        countView.setText("" + itemCount);

        try {
            JSONObject layout = getListConfig();
            if (layout != null) {
                // getJSONArray throws when "bindings" is missing or not an array; the error is
                // logged and the row stays unbound, though the count above is already shown.
                BindingRegistry bindings = new BindingRegistry(layout.getJSONArray("bindings"));
                bindings.setState(getViewMode());
                bindings.bindAll(getActivity(), rowView, getContentObject());
            } else {
                // Without a list config the click listener is removed, so the row no longer reacts
                // to taps.
                rowView.setOnClickListener(null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not load bindings", e);
        }
    }

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        loadBindings();
    }

    public static class SummaryFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public SummaryFragment createFragment(Action action) {
            SummaryFragment frag = new SummaryFragment();
            withAction(frag, action);
            return frag;
        }
    }
}
