/*
 * Static helpers that build, show and dismiss tooltips described by JSON configs. A config comes
 * inline or from a resource, and its optional content array is parsed inline or read from a
 * resource. nextIndex picks which item to show, createBinding turns the message into literal view
 * bindings, and attachTooltip wires tap, delay and action handling, while slideIn and slideOut
 * animate the container. Per-key counts, reset times and last shown index live in the
 * "tooltips.usage" SharedPreferences. getUsage caches them in memory and they are written back
 * only when changed; shouldShow uses them to limit how often a tooltip appears.
 */
package se.lanteno.dynapp.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonArrayNode;

public class TooltipUtils {

    private static final String TAG = "i";
    /**
     * Created on first use and shared by all callers; each key's record is read from preferences
     * once, and later calls see the in-memory state, including unsaved changes.
     */
    private static Map<String, TooltipUsage> usageCache;

    /**
     * Adds a 48 dp square close icon at the top right of the parent, which slides the parent out
     * when tapped. If the themed icon cannot be loaded, the error is logged and the empty view is
     * still added, so the tap area remains.
     */
    private static void addCloseButton(Context context, ViewGroup parent,
                                       JSONObject object) {
        final ImageView imageView = new ImageView(context);
        ThemeManager themeManager = ThemeManager2.getTheme(context);
        try {
            imageView.setImageDrawable(themeManager.getImage(context, "tooltipCloseIcon"));
        } catch (IOException exception) {
            Log.e(TAG, "Could not load image for key: tooltipCloseIcon", exception);
            //continue
        }
        int height = UiHelper.dpToPxRounded(context, 48);
        int leftPadding = UiHelper.dpToPxRounded(context, 15);
        int rightPadding = UiHelper.dpToPxRounded(context, 5);
        imageView.setLayoutParams(
                new FrameLayout.LayoutParams(height, height, Gravity.TOP | Gravity.RIGHT));
        // setPadding takes left, top, right and bottom, so this gives 15 dp left and bottom and 5
        // dp top and right, pulling the icon towards the top-right corner of its touch area.
        imageView.setPadding(leftPadding, rightPadding, rightPadding, leftPadding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        parent.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                slideOut(parent, object);
            }
        });
    }

    private static TooltipUsage getUsage(Context context, String key) {
        if (usageCache == null) {
            usageCache = new HashMap<>();
        }
        SharedPreferences prefs = context.getSharedPreferences("tooltips.usage",
                Context.MODE_PRIVATE);
        // A key is loaded from preferences only on its first request; after that the cached record
        // is returned.
        if (!usageCache.containsKey(key)) {
            usageCache.put(key, new TooltipUsage(prefs, key));
        }
        return usageCache.get(key);
    }

    /**
     * Builds literal bindings: an "icon" binding to iconKey when the tooltip is not positive, then
     * always a "message" binding whose text is the config's message resolved against content. A
     * JSONException yields an empty registry rather than null.
     */
    public static BindingRegistry createBinding(Context context, ContentNode content,
                                                JSONObject config, boolean positive, String iconKey) {
        BindingRegistry binding = null;
        try {
            JSONArray bindingArray = new JSONArray();
            if (!positive) {
                JSONObject iconBinding = new JSONObject();
                iconBinding.put("view", "icon");
                JSONObject iconSource = new JSONObject();
                iconSource.put("type", "literal");
                iconSource.put("value", iconKey);
                iconBinding.put("source", iconSource);
                bindingArray.put(iconBinding);
            }
            JSONObject messageBinding = new JSONObject();
            messageBinding.put("view", "message");
            JSONObject messageSource = new JSONObject();
            messageSource.put("type", "literal");
            String message = BindingResolver.resolveTextFromString(
                    context, config.optString("message"), content);
            messageSource.put("value", message);
            messageBinding.put("source", messageSource);
            bindingArray.put(messageBinding);
            binding = new BindingRegistry(bindingArray);
        } catch (JSONException exception) {
            Log.e(TAG, "Could not create binding for tooltip", exception);
            binding = new BindingRegistry(new JSONArray());
        }
        return binding;
    }

    /**
     * Returns the item index to show. With selection "random" it draws from 0 to tooltipCount - 1,
     * so tooltipCount must be at least 1 there. Any other selection cycles through the items and
     * stores the last index under the config's key or, when there is no key, under its message.
     * With neither a key nor a message it returns 0 and stores nothing.
     */
    public static int nextIndex(Context context, JSONObject config, int tooltipCount) {
        boolean inOrder = !"random".equals(config.optString("selection"));
        String key = config.optString("key");
        if (TextUtils.isEmpty(key)) {
            //Tooltip has no key, we can't store counts or index, then use 'message' as key.
            key = config.optString("message");
        }

        int index = 0;
        if (!inOrder) {
            Random random = new Random();
            index = random.nextInt(tooltipCount);
        } else {
            //Empty keys are ignored, will always show the first one
            if (TextUtils.isEmpty(key)) {
                Log.e(TAG, "No key for tooltip!");
            } else {
                TooltipUsage usage = getUsage(context, key);
                // Example: a fresh key has last index -1, so three calls with tooltipCount 3
                // return 0, 1 and 2, and the fourth wraps to 0. A smaller count also wraps: last
                // index 4 with 3 items gives 0.
                index = usage.getLastIndex() + 1;
                if (index >= tooltipCount) {
                    index = 0;
                }
                usage.setLastIndex(index);
                usage.save(context, key);
            }
        }
        return index;
    }

    /**
     * Prefers an inline "tooltip" object; otherwise treats a "tooltip" string as a resource key
     * and parses the verified text. Returns null for a null view, an empty key, an unreadable
     * resource or invalid JSON, and logs the last two cases.
     */
    public static JSONObject getTooltipConfig(JSONObject view, ResourceLoader resources) {
        if (view == null) {
            return null;
        }
        JSONObject config = view.optJSONObject("tooltip");
        if (config != null) {
            return config;
        }
        String key = view.optString("tooltip");
        config = null;
        if (!TextUtils.isEmpty(key)) {
            try {
                config = new JSONObject(resources.readVerifiedString(key));
            } catch (IOException exception) {
                Log.e(TAG, "Could not read tooltip configuration!", exception);
            } catch (JSONException exception) {
                Log.e(TAG, "Tooltip configuration not valid JSON!", exception);
            }
        }
        return config;
    }

    public static int getGravity(JSONObject config) {
        String position = getPosition(config);
        return "bottom".equals(position) ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
                : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    private static String getPosition(JSONObject config) {
        return config.optString("position");
    }

    /**
     * Decides by the first character: "{" means an object whose keySubset member must be an array,
     * and "[" means the array itself. Anything else returns null, so the caller can treat the
     * string as a resource name. Leading whitespace is not skipped. An object without that array,
     * or an empty keySubset, throws JSONException.
     */
    public static ContentArray parseContent(String raw, String keySubset)
            throws JSONException {
        if (raw.startsWith("{")) {
            //We assume this is a JSON object with sub keys
            JSONObject object = new JSONObject(raw);
            if (!TextUtils.isEmpty(keySubset)) {
                JSONArray array = object.optJSONArray(keySubset);
                if (array != null) {
                    return new JsonArrayNode(array);
                }
            }
            throw new JSONException("Could not read content");

        } else if (raw.startsWith("[")) {
            JSONArray array = new JSONArray(raw);
            return new JsonArrayNode(array);
        }
        return null;
    }

    /**
     * The "content" value is first tried as inline JSON; when parseContent returns null, it is
     * read as a resource name and that text is parsed the same way. "itemcontentkey" defaults to
     * "items". Example: "[{...}]" is used directly, while "tips" is read from resources. A missing
     * entry and any logged error both give null.
     */
    public static ContentArray loadContent(JSONObject config, ResourceLoader resources) {
        String uri = config.optString("content");
        ContentArray array = null;
        if (!TextUtils.isEmpty(uri)) {
            try {
                String keySubset = config.optString("itemcontentkey", "items");
                array = parseContent(uri, keySubset);
                if (array == null) {
                    String raw = resources.readVerifiedString(uri);
                    array = parseContent(raw, keySubset);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not read content for tooltip", e);
            } catch (IOException e) {
                Log.e(TAG, "Could not read data resource " + uri, e);
            }
        }
        return array;
    }

    /**
     * Wires dismissal and actions for an already built tooltip view inside parent. A dismisstype
     * of "delay" slides the parent out after delaytimeout seconds (15 by default, so 15000 ms) and
     * turns off tap dismissal; any other value keeps tap dismissal. A tap runs the config's
     * "action" when present and otherwise dismisses if allowed. An "onshow" action runs at once.
     */
    public static void attachTooltip(final Context context, final JSONObject config,
                                     final ContentNode content, boolean positive,
                                     final View view, final ViewGroup parent) {
        String dismissType = config.optString("dismisstype");
        boolean dismissOnTap = true;
        if ("delay".equals(dismissType)) {
            dismissOnTap = false;
            long delay = config.optInt("delaytimeout", 15) * 1000;
            new CountDownTimer(delay, delay) {

                @Override
                public void onTick(long l) {
                    //Do nothing
                }

                @Override
                public void onFinish() {
                    slideOut(parent, config);
                }
            }.start();
        }
        final JSONObject action = config.optJSONObject("action");

        // The close button is added only when taps dismiss and an action exists, because a tap on
        // the view then runs the action instead of dismissing, which leaves the button as the way
        // to close.
        if (dismissOnTap && action != null) {
            addCloseButton(context, parent, config);
        }

        // Copied to a final local so the anonymous listener can capture it.
        final boolean finalDismissOnTap = dismissOnTap;
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (action != null) {
                    ActionBuilder actionBuilder = new ActionBuilder();
                    actionBuilder.applyLegacyJson(context, action, content);
                    actionBuilder.execute(v.getContext());
                } else if (finalDismissOnTap) {
                    slideOut(parent, config);
                }
            }
        });

        //Run optional onShow action
        final JSONObject onShow = config.optJSONObject("onshow");
        if (onShow != null) {
            ActionBuilder actionBuilder = new ActionBuilder();
            actionBuilder.applyLegacyJson(context, onShow, content);
            actionBuilder.execute(context);
        }
    }

    /**
     * Returns true and counts one showing while the count for key is below useCount. With "once"
     * the count never resets, so a tooltip shows useCount times in total. With "month", "week" or
     * "day" the count resets to 0 once the last reset is older than one such period. Any other
     * frequency logs and returns false without touching the count.
     */
    public static boolean shouldShow(Context context, String key,
                                     int useCount, String frequency) {
        TooltipUsage usage = getUsage(context, key);
        if (!"once".equals(frequency)) {
            Calendar expire = Calendar.getInstance();
            //Get date minus one month/week/day, expire will be set to that date
            if ("month".equals(frequency)) {
                expire.add(Calendar.MONTH, -1);
            } else if ("week".equals(frequency)) {
                expire.add(Calendar.DAY_OF_YEAR, -7);
            } else if ("day".equals(frequency)) {
                expire.add(Calendar.DAY_OF_YEAR, -1);
            } else {
                Log.e(TAG, "Invalid value for key: showfrequency");
                return false;
            }
            //Shift expire by the time passed since the calendars were created.
            Calendar now = Calendar.getInstance();
            long currentTime = System.currentTimeMillis();
            // currentTime minus now is the few milliseconds between creating the calendars and
            // reading the clock, and adding it makes the expiry exactly one period before
            // currentTime. Example: with "week", a last reset 10 days ago is before the expiry, so
            // the count resets and the tooltip can show again.
            long actualExpire = (currentTime - now.getTimeInMillis()) +
                    expire.getTimeInMillis();
            if (usage.getLastReset() < actualExpire) {
                usage.setLastReset(currentTime);
                usage.setCount(0);
            }
        }
        if (usage.getCount() < useCount) {
            usage.setCount(usage.getCount() + 1);
            usage.save(context, key);
            return true;
        }
        else {
            // Saved here too, so a record that is new or was just reset is persisted even when the
            // tooltip is not shown; save writes only when something changed.
            usage.save(context, key);
            return false;
        }
    }

    /**
     * Starts the container one child height beyond its edge, below for "bottom" and above
     * otherwise, and slides it into place in 500 ms. Fill-after keeps the final position, and
     * alpha is forced to 1 so the container is drawn opaque. A container without children uses
     * height 0, so nothing moves.
     */
    public static void slideIn(ViewGroup container, JSONObject config) {
        View v = container.getChildAt(0);
        int height = 0;
        if (v != null) {
            height = v.getHeight();
        }
        TranslateAnimation animation = null;
        if ("bottom".equals(getPosition(config))) {
            animation = new TranslateAnimation(0, 0,
                    height, 0);
        } else {
            animation = new TranslateAnimation(0, 0,
                    -height, 0);
        }
        animation.setDuration(500);
        animation.setFillAfter(true);
        container.setAlpha(1f);
        container.startAnimation(animation);
    }

    /**
     * Moves the parent by its own height past the matching edge in 500 ms, then sets it GONE so it
     * no longer takes space or receives touches.
     */
    private static void slideOut(final ViewGroup parent, JSONObject config) {
        TranslateAnimation animation = null;
        if ("bottom".equals(getPosition(config))) {
            animation = new TranslateAnimation(0, 0,
                    0, parent.getHeight());
        } else {
            animation = new TranslateAnimation(0, 0,
                    0, -parent.getHeight());
        }
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parent.setVisibility(View.GONE);
            }
        });
        parent.startAnimation(animation);
    }

    /**
     * In-memory copy of one key's usage, stored under the key plus _RESERVED_USE_COUNT,
     * _RESERVED_USE_LAST_RESET and _RESERVED_USE_LAST_INDEX; dirty records whether it differs from
     * what is stored.
     */
    private static class TooltipUsage {

        private int count;
        private long lastReset;
        private int lastIndex;
        private boolean dirty;

        TooltipUsage(SharedPreferences prefs, String key) {
            // A key with no stored count is marked dirty, so the first save writes the defaults,
            // including a last reset equal to the time the record was created.
            if (prefs.contains(key + "_RESERVED_USE_COUNT")) {
                //Value already stored, no need to do it again
                dirty = false;
            } else {
                //The tooltips usage is not yet persisted, we need to save it
                dirty = true;
            }
            try {
                // Each value falls back to its default (count 0, last reset now, last index -1)
                // when preferences hold a different type under that name, which getInt and getLong
                // report with ClassCastException.
                count = prefs.getInt(key + "_RESERVED_USE_COUNT", 0);
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                count = 0;
            }
            try {
                lastReset = prefs.getLong(key + "_RESERVED_USE_LAST_RESET",
                        System.currentTimeMillis());
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                lastReset = System.currentTimeMillis();
            }
            try {
                lastIndex = prefs.getInt(key + "_RESERVED_USE_LAST_INDEX", -1);
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                lastIndex = -1;
            }
        }

        public int getCount() {
            return count;
        }

        public int getLastIndex() {
            return lastIndex;
        }

        public long getLastReset() {
            return lastReset;
        }

        /**
         * Writes all three values synchronously with commit, and only when dirty, so saving an
         * unchanged record does nothing.
         */
        public void save(Context context, String key) {
            if (dirty) {
                SharedPreferences prefs =
                        context.getSharedPreferences("tooltips.usage", Context.MODE_PRIVATE);
                prefs.edit().
                        putInt(key + "_RESERVED_USE_COUNT", count).
                        putLong(key + "_RESERVED_USE_LAST_RESET", lastReset).
                        putInt(key + "_RESERVED_USE_LAST_INDEX", lastIndex).commit();
                dirty = false;
            }
        }

        /**
         * Every setter marks the record dirty even when the value is unchanged, so the next save
         * always writes.
         */
        public void setCount(int count) {
            dirty = true;
            this.count = count;
        }

        public void setLastIndex(int lastIndex) {
            this.lastIndex = lastIndex;
            dirty = true;
        }

        public void setLastReset(long newTime) {
            dirty = true;
            lastReset = newTime;
        }
    }
}
