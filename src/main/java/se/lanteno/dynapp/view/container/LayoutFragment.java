/*
 * Builds a screen from a JSON layout config whose "children" array holds groups, each group
 * holding cells from its "views" array. A cell is either a fragment, for view names starting with
 * "view-", or a named view from the action handler; ChildAdder lets both kinds be added in the
 * same way. populateLayout sums the groups' minimum sizes along the list orientation and compares
 * that with the screen size. If they fit, the groups sit side by side, each in its own scroll
 * view; otherwise every cell goes into one scrolling list ordered by the groups' "priority".
 * reloadView rebuilds everything on view creation and on locale change, and landscape prefers the
 * "layoutland" config.
 */
package se.lanteno.dynapp.view.container;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandler;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.BaseContentFragment;

public class LayoutFragment extends BaseContentFragment {
    private static final String TAG = LayoutFragment.class.getSimpleName();

    private FrameLayout frame;

    public static class LayoutFragmentFactory implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.FULLSCREEN;
        }

        @Override
        public LayoutFragment createFragment(Action action) {
            LayoutFragment fragment = new LayoutFragment();
            withAction(fragment, action);
            return fragment;
        }
    }

    /**
     * The frame is cleared again on failure so a half-built layout is not left on screen.
     */
    private void reloadView() {

        frame.removeAllViews();
        try {
            populateLayout(frame);
        } catch(JSONException e) {
            frame.removeAllViews();
            Log.e(TAG, "Could not construct view from layout");
        }

    }

    /**
     * Only the first child gets a leading margin and every child gets a trailing one, so spacing
     * is never doubled. Example: margin 8 with three children gives 8, child, 8, child, 8, child,
     * 8. Orientation 0 applies this left to right, any other value top to bottom.
     */
    private void applyMargins(int orientation, int margin, boolean isFirst, ViewGroup.MarginLayoutParams layoutParams) {
        if(orientation == 0)
            layoutParams.setMargins((isFirst ? margin : 0), 0, margin, 0);
        else
            layoutParams.setMargins(0, (isFirst ? margin : 0), 0, margin);
    }

    /**
     * Builds one group: an inner LinearLayout inside a ScrollView (flag 0) or a
     * HorizontalScrollView. The scroll view carries the group's size, weight and outer margin,
     * because it is the view the parent LinearLayout lays out. The group's cells are then added
     * with its own "viewmargin", converted from dp to px.
     */
    private void addChildGroup(LinearLayout parent, JSONObject config, int margin, boolean isFirst) throws JSONException {
        LinearLayout childLayout = new LinearLayout(getActivity());
        childLayout.setOrientation(CellConfig.getOrientation(getListConfig()));
        childLayout.setGravity(CellConfig.getGravity(config));

        LinearLayout.LayoutParams params = buildCellParams(config);

        int orientation = CellConfig.getOrientationFlag(getListConfig());
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams((orientation == 0 ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT),
                (orientation == 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT));

        applyMargins(orientation, margin, isFirst, params);

        childLayout.setLayoutParams(lParams);
        childLayout.setMinimumWidth(config.optInt("minwidth", 0));

        if(orientation == 0) {
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.setLayoutParams(params);
            scrollView.addView(childLayout);
            // Stretches the inner layout to at least the viewport, so the group's gravity still
            // applies when its content is shorter than the scroll view.
            scrollView.setFillViewport(true);
            parent.addView(scrollView);
        }
        else {
            HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
            scrollView.setLayoutParams(params);
            scrollView.addView(childLayout);
            scrollView.setFillViewport(true);
            parent.addView(scrollView);
        }

        JSONArray childViews = config.optJSONArray("views");
        // A group without "views" stays as an empty scroll view that still takes its space.
        if (childViews == null) {
            return;
        }

        int innerMargin = UiHelper.dpToPxRounded(getActivity(), config.optInt("viewmargin", 0));

        for (int viewIdx = 0; viewIdx < childViews.length(); viewIdx++) {
            JSONObject viewCell = childViews.getJSONObject(viewIdx);

            ChildAdder child = createChild(childLayout, viewCell);
            // Cells that createChild rejects are skipped; no ChildAdder is used for them.
            if (child == null) {
                continue;
            }
            LinearLayout.LayoutParams lp = buildChildParams(viewCell);
            applyMargins(CellConfig.getOrientation(getListConfig()), innerMargin, (viewIdx == 0 ? true : false), lp);

            child.addTo(childLayout, lp);
        }
    }

    /**
     * Used when the groups do not fit. Groups are sorted by "priority", and if sorting fails the
     * error is logged and the original order is kept. All their cells are then flattened into one
     * scrolling LinearLayout. Group-level width, weight, gravity and margins are not used on this
     * path.
     */
    private void addSortedLayout(FrameLayout parent, JSONArray children) throws JSONException {
        try {
            children = JsonUtils.sortByField(children, "priority", true);
        } catch(JSONException e) {
            Log.e(TAG, "Could not sort", e);
        }

        FrameLayout sortedLayout;
        int orientation = CellConfig.getOrientationFlag(getListConfig());
        if(orientation == 0) {
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.setFillViewport(true);
            sortedLayout = scrollView;
        }
        else {
            HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
            scrollView.setFillViewport(true);
            sortedLayout = scrollView;
        }

        sortedLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout byOrderLayout = new LinearLayout(getActivity());
        byOrderLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Flag 0 lays the groups out across the screen in the wide layout, so the fallback stacks
        // the cells vertically instead, and the reverse for any other value.
        byOrderLayout.setOrientation((orientation == 0 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL));
        byOrderLayout.setGravity(Gravity.TOP);

        sortedLayout.addView(byOrderLayout);
        parent.addView(sortedLayout);

        for (int i = 0; i < children.length(); i++) {
            JSONArray views = children.getJSONObject(i).optJSONArray("views");
            if (views != null) {
                for (int ii = 0; ii < views.length(); ii++) {
                    JSONObject viewCell = views.getJSONObject(ii);

                    ChildAdder child = createChild(byOrderLayout, viewCell);
                    if (child == null) {
                        continue;
                    }
                    child.addTo(byOrderLayout, buildChildParams(viewCell));
                }
            }
        }
    }

    /**
     * One LinearLayout fills the frame and holds the groups. The flag is passed straight to
     * setOrientation, where 0 is HORIZONTAL. The list's "viewmargin", converted from dp to px,
     * spaces the groups.
     */
    private void addLinearLayout(FrameLayout parent, JSONArray children) throws JSONException {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(CellConfig.getOrientationFlag(getListConfig()));
        linearLayout.setGravity(CellConfig.getGravity(getListConfig()));

        parent.addView(linearLayout);

        int outerMargin = UiHelper.dpToPxRounded(getActivity(), getListConfig().optInt("viewmargin", 0));

        for (int i = 0; i < children.length(); i++) {
            JSONObject config = children.getJSONObject(i);
            addChildGroup(linearLayout, config, outerMargin, (i == 0 ? true : false));
        }
    }

    /**
     * For each group it adds "minwidth" (or "minheight"), or "width" (or "height") when the
     * minimum is absent or 0, plus one margin per group and one extra. Example: widths 200 and 300
     * with margin 10 give 500 + 3 * 10 = 530. The result is in dp; the caller converts it.
     */
    private int computeMinSize(JSONArray views, int margin) throws JSONException {
        int totalSize = 0;
        String key = (CellConfig.getOrientationFlag(getListConfig()) == 0 ? "width" : "height");
        for (int idx = 0; idx < views.length(); idx++) {
            JSONObject v = views.getJSONObject(idx);
            int minSize = v.optInt("min" + key, 0);
            int newSize = (minSize == 0 ? v.optInt(key) : minSize);

            totalSize += newSize;
        }

        totalSize += (views.length()+1) * margin;

        return totalSize;
    }

    private void populateLayout(FrameLayout frame) throws JSONException {
        JSONObject list = getListConfig();

        if (list == null) {
            return;
        }

        JSONArray views = new JSONArray();
        JSONObject layout = getLayoutConfig();
        // getLayoutConfig can return null when "layout" is absent, which leaves views empty. A
        // missing "children" array makes getJSONArray throw, and reloadView catches that and
        // leaves the frame empty.
        if(layout != null && layout.getJSONArray("children") != null)
            views = layout.getJSONArray("children");

        int outer = getListConfig().optInt("viewmargin", 0);
        int minSize = computeMinSize(views, outer);

        Point size = UiHelper.getScreenSize(getActivity());
        int orientation = CellConfig.getOrientationFlag(list);
        int dimensionInPx = (orientation == 0 ? size.x : size.y);

        // Example: with flag 0 the screen width is compared; at a 2.0 density a 530 dp minimum is
        // 1060 px, so a 1080 px-wide screen gets the side-by-side layout and a 1000 px one gets
        // the sorted list.
        if(dimensionInPx > UiHelper.dpToPxRounded(getActivity(), minSize)) {
            addLinearLayout(frame, views);
        } else {
            addSortedLayout(frame, views);
        }
    }

    /**
     * Returns null for cells that cannot be shown: a "view-" cell without the size key for the
     * list orientation, a fragment the handler cannot create, or a named view whose action is
     * disabled.
     */
    private ChildAdder createChild(ViewGroup parent, JSONObject target) throws JSONException {
        String view = target.getString("view");
        String config = target.optString("config");
        JSONObject json = CellConfig.loadCellConfig(getBridge(), config);
        ActionHandler actionHandler = ActionHandlerProvider.getActionHandler(getActivity());

        if (view.startsWith("view-")) {
            String widthHeightTag = CellConfig.getOrientation(getListConfig()) == 0 ? "width" : "height";
            if (target.optInt(widthHeightTag, -1) == -1) {
                return null;
            }
            // In order to handle states, we must check if there is a child view already matching the specified tag
            String tag = target.optString("tag", null);
            Fragment fragment = null;
            if (tag != null) {
                fragment = getChildFragmentManager().findFragmentByTag(tag);
            }

            if (fragment == null) {
                fragment = actionHandler.createLegacyFragment(view, target.optString("config"), null, ScreenMode.CONTAINED);
                if (fragment == null) {
                    return null;
                }
            } else {
                // Reuse the existing fragment and force it to be reattached
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                // Runs the removal immediately so that FragmentChildAdder's later replace can add
                // the same fragment instance into the new container.
                getChildFragmentManager().executePendingTransactions();
            }
            // A null tag is replaced inside FragmentChildAdder with a random UUID, so untagged
            // fragments are not found on the next reload and are created anew.
            return new FragmentChildAdder(getChildFragmentManager(), fragment, tag);
        }

        if (!actionHandler.isActionEnabled(getActivity(), view)) {
            Log.w(TAG, "Could not create view: " + target);
            return null;
        }

        // The cell's "config" was loaded into json through the bridge before branching, but only
        // this named-view path uses it; the fragment path passes the raw config string instead.
        View v = actionHandler.createNamedView(getActivity(), parent, view, LayoutIds.layoutCell, null, null, json);
        return new ViewChildAdder(v);
    }

    /**
     * With flag 0 the group gets a fixed width from "width" in dp and the full height; otherwise
     * it gets a fixed height and the full width. A missing size gives 0 px, so with a "weight" the
     * group takes a share of the leftover space. Example: width 0 with weight 1 for both groups
     * splits the row evenly.
     */
    private LinearLayout.LayoutParams buildCellParams(JSONObject config) {
        int orientation = CellConfig.getOrientationFlag(getListConfig());
        boolean isVertical = (orientation == 0 ? true : false);

        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = FrameLayout.LayoutParams.MATCH_PARENT;

        if(isVertical)
            width = UiHelper.dpToPxRounded(getActivity(), config.optInt("width", 0));
        else
            height = UiHelper.dpToPxRounded(getActivity(), config.optInt("height", 0));

        int weight = config.optInt("weight", 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, weight);

        return layoutParams;
    }

    /**
     * Uses readDimension so a cell without a size along the list axis wraps its content instead of
     * getting 0 px.
     */
    private LinearLayout.LayoutParams buildChildParams(JSONObject config) {
        int orientation = CellConfig.getOrientation(getListConfig());
        boolean isVertical = (orientation == 0 ? true : false);

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;

        if (isVertical) {
            width = readDimension(config, "width", LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            height = readDimension(config, "height", LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        int weight = config.optInt("weight", 0); // Default to no weight.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, weight);

        return layoutParams;
    }

    /**
     * Converts from dp to px only when the key gave something other than the fallback. Example:
     * with fallback WRAP_CONTENT, "width": 100 becomes about 200 px at a 2.0 density, while a
     * missing key stays WRAP_CONTENT; a configured value equal to the fallback is also returned
     * unconverted.
     */
    private int readDimension(JSONObject configuration, String key, int fallBackValue) {
        int dimension = configuration.optInt(key, fallBackValue);
        if (dimension != fallBackValue) {
            dimension = UiHelper.dpToPxRounded(getActivity(), dimension);
        }

        return dimension;
    }

    @Override
    public void onLocaleChanged(String identifier) {
        super.onLocaleChanged(identifier);

        // Rebuilds every cell so views pick up strings for the new locale.
        reloadView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = super.onCreateView(inflater, container, savedInstanceState);
        // frame must be set before reloadView, which clears and fills it.
        frame = (FrameLayout) layoutView.findViewById(ViewIds.layoutFrame);

        reloadView();

        setupContainer(layoutView);

        return layoutView;
    }

    /**
     * In landscape, "layoutland" is used when present; when it is missing, getJSONObject throws
     * and the code falls through to "layout". Without a list config this returns an empty object
     * rather than null.
     */
    @Override
    protected JSONObject getLayoutConfig() {
        JSONObject list = getListConfig();

        if(list != null) {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            if(isLandscape){
                try {
                    return list.getJSONObject("layoutland");
                } catch (JSONException e){
                    // Fall back to using option layout attribute.
                }

            }
            return list.optJSONObject("layout");
        }
        return new JSONObject();
    }
}
