/*
 * Shows one content item as a single cell view inside the content frame, with the cell layout and
 * bindings taken from the fragment's JSON configuration. onCreateView registers a cell change
 * receiver, picks the item (the fragment's own content object, else the action state's selection),
 * optionally makes the frame clickable to run a configured action, and builds the cell with
 * refreshCellView. Cell changes, locale changes and refresh() each rebuild the cell through
 * refreshCellView, which keeps the previous scroll offset when the new cell scrolls the same way.
 * In dialog affinity the cell's size is reported to an activity-scoped ResultViewModel, which
 * onDestroyView resets to -1, -1.
 */
package se.lanteno.dynapp.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellChangeReceiver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.dialogs.ResultViewModel;
import se.lanteno.dynapp.parallax.ParallaxScrollView;
import se.lanteno.dynapp.util.ViewUtils;

public class DetailFragment extends BaseContentFragment implements CellChangeReceiver.Listener {

    private static final String TAG = DetailFragment.class.getSimpleName();

    /**
     * Holds the one cell view; every refreshCellView empties it before adding the new cell.
     */
    private FrameLayout contentFrame = null;

    private View rootView = null;
    /**
     * The cell added by the last refresh; read before a rebuild to capture its scroll offset and
     * used by the delayed scrollTo in restoreScroll.
     */
    private View cellView = null;

    private CellChangeReceiver cellLoader = null;

    private ContentNode contentItem = null;

    /**
     * Scoped to the activity, so the size results it receives are visible to anything else that
     * gets ResultViewModel from the same activity.
     */
    private ResultViewModel layoutModel = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutModel = new ViewModelProvider(getActivity()).get(ResultViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Must exist before refreshCellView runs, since that method calls watchCell on it.
        cellLoader = new CellChangeReceiver(getActivity(), this);
        cellLoader.register();

        contentFrame = rootView.findViewById(ViewIds.content_frame);

        JSONObject layout = getListConfig();
        contentItem = getContentObject();
        if (contentItem == null) {
            contentItem = getActionState().getSelectionContent();
        }

        // Conditionally make it clickable
        if (layout != null) {
            // The action is resolved here only to decide whether the frame is clickable at all;
            // the click handler re-reads the config and resolves the action again at click time.
            String action = BindingResolver.resolveTextFromString(getActivity(), layout.optString("action"), contentItem);
            if (!TextUtils.isEmpty(action)) {
                contentFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject layout = getListConfig();
                        if (layout == null) {
                            return;
                        }

                        // contentItem is read when the click happens, so it is whatever the latest
                        // refreshCellView resolved, not the item from view creation.
                        ContentNode item = contentItem;

                        Action.ActionBuilder a = new Action.ActionBuilder();
                        a.setActionResolved(getActivity(), layout.optString("action"), item);
                        a.setParameterResolved(getActivity(), layout.optString("parameter"), item);
                        a.setSelectionContent(item);

                        Action action = a.build(getActivity());

                        // An action that is not available is dropped silently, so the click does
                        // nothing.
                        if (action.isAvailable(getActivity())) {
                            action.execute(getActivity());
                        }
                    }
                });
            }
        }

        refreshCellView();

        setupContainer(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cellLoader.unregister();
        // With the view gone, the shared size result is reset to -1 for both width and height.
        layoutModel.setResults(-1, -1);
    }

    /**
     * Same fallback as in onCreateView: the fragment's own content object wins, otherwise the
     * selection carried by the action state.
     */
    private void resolveContentItem() {
        contentItem = getContentObject();
        if (contentItem == null) {
            contentItem = getActionState().getSelectionContent();
        }
    }

    @Override
    protected boolean usesCustomLayout() {
        return true;
    }

    private void refreshCellView() {
        resolveContentItem();

        // Only the axis the old cell can scroll on is captured, and -1 marks "nothing to restore";
        // for example a NestedScrollView scrolled to 240 gives scrollY 240 and scrollX -1.
        final int scrollY;
        final int scrollX;
        if (cellView != null) {
            if (cellView instanceof NestedScrollView) {
                scrollY = cellView.getScrollY();
                scrollX = -1;
            } else if (cellView instanceof HorizontalScrollView) {
                scrollX = cellView.getScrollX();
                scrollY = -1;
            } else {
                scrollX = -1;
                scrollY = -1;
            }
        } else {
            scrollX = -1;
            scrollY = -1;
        }

        // The frame is cleared before the activity and config checks, so a refresh that returns
        // early leaves it empty.
        contentFrame.removeAllViews();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "Failed to refresh without activity");
            return;
        }

        JSONObject listConfig = getListConfig();
        if (listConfig == null) {
            return;
        }

        JSONObject o = getLayoutConfig();
        String cell = null;
        if (o != null) {
            // The landscape cell is used only in landscape and only when the key exists; otherwise
            // "cell" is used. With no layout config, cell stays null.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && o.has("landscapecell")) {
                cell = o.optString("landscapecell");
            } else {
                cell = o.optString("cell");
            }

            // Registers the chosen cell name so a change to it triggers onCellsChanged and another
            // rebuild.
            cellLoader.watchCell(cell);
        }

        BindingRegistry bindings = new BindingRegistry(listConfig.optJSONArray("bindings"));
        bindings.setState(getViewMode());
        final View newView = ActionHandlerProvider.getActionHandler(activity).createNamedView(activity, contentFrame, cell, LayoutIds.detail_cell, bindings, contentItem, null);

        // Dialog case: the cell's preferred size is reported, then the cell is stretched to fill
        // the frame. A dimension counts as fixed when it is anything but WRAP_CONTENT, so
        // MATCH_PARENT is reported as -1.
        if (getActionState().getAffinity() == ScreenMode.DIALOG) {
            boolean wasFixed = false;
            ViewGroup.LayoutParams params = newView.getLayoutParams();
            // Example: params of 300 by 200 px are reported at once as (300, 200) and then set to
            // MATCH_PARENT.
            if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                wasFixed = true;
                layoutModel.setResults(params.width, params.height);
            }

            if (!wasFixed) {
                // At least one side wraps its content, so the real size is only known after the
                // first layout pass.
                newView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewGroup.LayoutParams params = newView.getLayoutParams();
                        // TODO We assume no padding
                        int w = params.width;
                        // Example: width 300 and height WRAP_CONTENT measured at 450 gives the
                        // result (300, 450).
                        if (w == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            w = newView.getWidth();
                        }
                        int h = params.height;
                        if (h == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            h = newView.getHeight();
                        }

                        layoutModel.setResults(w, h);
                        // The listener is removed before switching to MATCH_PARENT, so the
                        // relayout that follows does not report a second, stretched size.
                        ViewUtils.removeLayoutListener(newView.getViewTreeObserver(), this);

                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        newView.setLayoutParams(params);
                    }
                });
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                newView.setLayoutParams(params);
            }
        }

        cellView = newView;

        // A scroll is restored only when the new cell is the same kind of scroll view as the one
        // captured; a -1 offset is skipped.
        if (cellView instanceof NestedScrollView && scrollY != -1) {
            restoreScroll(0, scrollY);
        } else if (cellView instanceof HorizontalScrollView && scrollX != -1) {
            restoreScroll(scrollX, 0);
        }

        // restoreScroll is posted with a delay, so by the time it runs this addView has already
        // happened.
        contentFrame.addView(cellView);
        // Must follow addView, because getScrollView searches the frame's children for the
        // parallax scroll view.
        setupScrollParallax(rootView);
    }

    private void restoreScroll(final int scrollX, final int scrollY) {
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // cellView is read when the runnable runs, so if another refresh replaced
                        // it within the 100 ms the newer cell is the one scrolled.
                        cellView.scrollTo(scrollX, scrollY);
                    }
                }, 100);
    }

    @Override
    protected ViewGroup getScrollView() {
        // Only direct children of the frame are checked; the first ParallaxScrollView found is
        // returned, and null when the cell is not one.
        for(int i = 0, l = contentFrame.getChildCount(); i < l; i++) {
            View child = contentFrame.getChildAt(i);
            if (child instanceof ParallaxScrollView) {
                return (ViewGroup)child;
            }
        }

        return null;
    }

    // Implementation of Listener
    @Override
    public void onCellsChanged() {
        refreshCellView();
    }

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        refreshCellView();
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshCellView();
    }

    /**
     * Registered for DETAIL mode; each call makes a new fragment and hands it the action through
     * withAction.
     */
    public static class DetailFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public DetailFragment createFragment(Action action) {
            DetailFragment frag = new DetailFragment();
            withAction(frag, action);
            return frag;
        }
    }
}
