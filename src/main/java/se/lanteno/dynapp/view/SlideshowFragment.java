/*
 * Cycles through content items in a ViewSwitcher with fade-in and fade-out, advancing on a timer.
 * If the layout config names a "cell", each item is rendered into a FrameLayout through the action
 * handler, with bindings chosen per item through a resolved key. Otherwise the content must be a
 * JSON array of image paths, which are loaded through a ResourceLoader into ImageViews. loadConfig
 * has to run before the switcher's factory is set, because makeView picks the view type from
 * cellLayout. The Timer thread posts showNext to a Handler; the timer is restarted in onResume and
 * cancelled in onPause.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.util.JsonUtils;

public class SlideshowFragment extends BaseContentFragment implements ViewSwitcher.ViewFactory {

    /**
     * Factory for detail-pane slideshows; each fragment it creates has the action attached through
     * withAction.
     */
    public static class SlideshowFragmentFactory implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public SlideshowFragment createFragment(Action action) {
            SlideshowFragment f = new SlideshowFragment();
            BaseContentFragment.withAction(f, action);
            return f;
        }
    }

    private static final String TAG = SlideshowFragment.class.getSimpleName();
    private ViewSwitcher switcher;
    /**
     * Index of the next item to show, wrapped modulo the item count after each advance.
     */
    private int currentIndex;
    private ResourceLoader imageLoader;
    private ContentArray items;
    private Timer timer;
    /**
     * Seconds between slides, taken from the "period" list setting.
     */
    private int periodSeconds = 10;
    /**
     * Created in onCreateView, so posted slides run on the thread that built the views.
     */
    private Handler handler;
    private String cellLayout;
    /**
     * Binding source built from "itembindingskey"; resolved per item, it gives the path to that
     * item's bindings.
     */
    private JSONObject config;
    private Map<String, BindingRegistry> bindingsCache;

    /**
     * Resolves the item's bindings key and caches each registry it builds under that key. An empty
     * key or a path with no JSON array yields BindingRegistry.EMPTY, which is not cached, so the
     * lookup for that key is repeated next time.
     */
    private BindingRegistry bindingsFor(ContentNode item) {
        final String bindingsKey = BindingResolver.resolveTextFromSource(getActivity(), config, item);
        if (TextUtils.isEmpty(bindingsKey)) {
            Log.w(TAG, "No item bindings key for item " + item);
            return BindingRegistry.EMPTY;
        }
        BindingRegistry bindings = bindingsCache.get(bindingsKey);
        if (bindings != null) {
            return bindings;
        }
        final JSONArray itemBindingsJson = JsonUtils.getJSONArrayByPath(getListConfig(), bindingsKey);
        if (itemBindingsJson != null) {
            bindings = new BindingRegistry(itemBindingsJson);
            bindings.setState(getViewMode());
            bindingsCache.put(bindingsKey, bindings);
        } else {
            Log.w(TAG, "No item bindings for item " + item);
            bindings = BindingRegistry.EMPTY;
        }
        return bindings;
    }

    /**
     * Load configuration data.
     *
     * @throws Exception is thrown if something is wrong in the config or the content.
     */
    private void loadConfig() throws Exception {
        // A new cache on every load keeps registries built under an earlier config or locale from
        // being reused.
        bindingsCache = new HashMap<>();
        final JSONObject list = getListConfig();
        if (list != null) {
            config = BindingResolver.toSource(list.optString("itembindingskey", "itembindings"));
            periodSeconds = list.optInt("period", 10);
            final JSONArray itemBindingsJson = list.optJSONArray("itembindings");
            if (itemBindingsJson != null) {
                new BindingRegistry(itemBindingsJson);
            }
            final JSONObject layout = list.optJSONObject("layout");
            if (layout != null) {
                cellLayout = layout.optString("cell");
            }
        }
        // Null content is treated as an empty array, which then fails the size check; both callers
        // catch the exception and log it.
        items = getContentItem();
        if (items == null) {
            items = new JsonArrayNode("[]");
        }
        if (items.size() < 1) {
            throw new Exception("No images in slideshow");
        }
    }

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        try {
            loadConfig();
            // After a reload, the slideshow restarts from the first item.
            currentIndex = 0;
            showNext();
        } catch (Exception e) {
            Log.e(TAG, "Unable to load configuration " + getContentUrl(), e);
        }
    }

    @Override
    public View makeView() {
        // Called by the switcher's setFactory; a cell layout needs an empty FrameLayout to hold
        // the rendered cell, and plain images need a center-cropped ImageView.
        if (!TextUtils.isEmpty(cellLayout)) {
            FrameLayout fl = new FrameLayout(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            fl.setLayoutParams(params);
            return fl;
        }
        ImageView iv = new ImageView(getActivity());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        iv.setLayoutParams(params);
        return iv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = new ResourceLoader(getActivity(), instanceId);
        bindingsCache = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup g = (ViewGroup)v.findViewById(ViewIds.content_frame);
        View slideShowLay = inflater.inflate(LayoutIds.fragment_slideshow, g, true);
        // If the config fails to load, the view is returned without a switcher or handler, so
        // later timer ticks post nothing.
        try {
            loadConfig();
        } catch (Exception e) {
            Log.e(TAG, "Unable to load configuration " + getContentUrl(), e);
            return v;
        }
        final Animation animationIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        final Animation animationOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        // setFactory makes the switcher build its two child views through makeView right away,
        // which is why loadConfig runs first.
        switcher = (ImageSwitcher) slideShowLay.findViewById(ViewIds.image_switcher);
        switcher.setFactory(this);
        switcher.setInAnimation(animationIn);
        switcher.setOutAnimation(animationOut);
        timer = new Timer();
        handler = new Handler();
        setupContainer(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restartTimer();
    }

    public void showNext() {
        // While detached, the index still advances, so that the slideshow resumes further along.
        if (getActivity() == null) {
            if (items != null && items.size() > 0) {
                currentIndex = (currentIndex + 1) % items.size();
            }
            return;
        }

        if (items == null || items.size() < 1) {
            return;
        }

        // The cell layout string is resolved against the item to get the child content, which is
        // built into the switcher's hidden view after its old children are removed.
        if (!TextUtils.isEmpty(cellLayout)) {
            final ContentNode item = items.get(currentIndex);
            final String childContentUrl = BindingResolver.resolveTextFromString(getActivity(), cellLayout, item);
            FrameLayout fl = (FrameLayout) switcher.getNextView();
            final View v = ActionHandlerProvider.getActionHandler(getActivity()).createNamedView(getActivity(), fl,
                    childContentUrl, LayoutIds.slideshow_cell, bindingsFor(item), item, null);
            fl.removeAllViews();
            fl.addView(v);
            switcher.showNext();
            // For example, with 3 items, index 2 wraps back to 0.
            currentIndex = (currentIndex + 1) % items.size();
            return;
        }

        try {
            // Only a JSON array of paths is shown as images; any other ContentArray just advances
            // the index.
            if (items instanceof JsonArrayNode) {
                final String imagePath = items.toJsonArray().optString(currentIndex);
                // A missing image returns without advancing, so the same index is tried again on
                // the next tick.
                if (imagePath == null || !imageLoader.existsLocally(imagePath)) {
                    Log.w(TAG, "Slideshow image " + imagePath + " + not found.");
                    return;
                }
                ImageView iv = (ImageView)switcher.getNextView();
                iv.setImageURI(imageLoader.getUri(imagePath));
                switcher.showNext();
            }
            currentIndex = (currentIndex + 1) % items.size();
        } catch (IOException e) {
            Log.w(TAG, "Failed to open slideshow image.", e);
        }
    }

    /**
     * Any running timer is cancelled and replaced, because a cancelled Timer cannot be scheduled
     * again. The first slide appears immediately and then one every period. For example, 10
     * seconds becomes 10000 ms.
     */
    public void restartTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the view update is posted to
                // the handler instead of running here.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNext();
                        }
                    });
                }
            }
        };
        timer.schedule(task, 0, periodSeconds * 1000);
    }

}
