/*
 * Builds one menu entry from a JSON object. Icon, title and subtitle are resolved through
 * BindingResolver once, at construction. The action-related strings are stored raw and are
 * resolved against a Context only when createAction or createActionWithMode feeds them into an
 * Action.ActionBuilder. parseList turns a JSONArray into entries. execute builds an action with
 * the given screen mode and runs it. An optional "badge" object sets the badge type, value and
 * override.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.binder.BindingResolver;

public class MenuItem2 {

    private static final String TAG = "d";

    private String icon;

    private String title;

    private String subtitle;

    /**
     * Raw action string; it is resolved again each time an Action is built, not at parse time.
     */
    private String action;

    private String parameter;

    private String config;

    private String content;

    private String affinity;

    private String confirm;

    private String target;

    private String animation;

    private String statistics;

    private BadgeType badgeType;

    private String badgeValue;

    private String badgeOverride;

    private String completeAction;

    public MenuItem2(Context context, JSONObject config) {
        // A missing key reaches the resolver as optString's empty string, with null as the
        // fallback.
        icon = BindingResolver.resolveTextFromString(context, config.optString("icon"), null);
        title = BindingResolver.resolveTextFromString(context, config.optString("title"), null);
        subtitle = BindingResolver.resolveTextFromString(context, config.optString("subtitle"), null);
        // Action and parameter default to the empty string when absent, while the optional fields
        // below default to null.
        action = config.optString("action");
        parameter = config.optString("parameter");
        this.config = config.optString("config", null);
        this.content = config.optString("content", null);
        this.affinity = config.optString("affinity", null);
        confirm = config.optString("confirm", null);
        target = config.optString("target", null);
        animation = config.optString("animation", null);
        statistics = config.optString("statistics", null);
        // The JSON key is all lower case, "completeaction", unlike the field name.
        completeAction = config.optString("completeaction", null);
        JSONObject badge = config.optJSONObject("badge");
        if (badge != null) {
            // With a badge object present, optString makes badgeValue at least the empty string,
            // so hasBadge then depends only on badgeType.
            badgeType = BadgeType.fromValue(badge.optString("type"));
            badgeValue = badge.optString("value");
            badgeOverride = badge.optString("override");
        } else {
            // Without a badge object, badgeValue and badgeOverride stay null, so hasBadge returns
            // false.
            badgeType = BadgeType.NONE;
        }
    }

    /**
     * Elements that are not JSON objects throw JSONException, which is logged and the element
     * skipped, so the list can be shorter than the array. An empty array gives an empty list.
     */
    public static List<MenuItem2> parseList(Context context, JSONArray items) {
        List<MenuItem2> result = new ArrayList<MenuItem2>();
        for (int index = 0; index < items.length(); index++) {
            try {
                JSONObject config = items.getJSONObject(index);
                result.add(new MenuItem2(context, config));
            } catch (JSONException e) {
                Log.e(TAG, "Unable to parse menu item", e);
            }
        }
        return result;
    }

    /**
     * The mode serves only as the default affinity; the item's own "affinity" string is also
     * resolved and passed to the builder.
     */
    public Action createAction(Context context, ScreenMode mode) {
        Action.ActionBuilder builder = new Action.ActionBuilder();
        builder.setTitle(title);
        builder.setActionResolved(context, action, null);
        builder.setParameterResolved(context, parameter, null);
        builder.setConfigResolved(context, config, null);
        builder.setDefaultAffinity(mode);
        builder.setConfirmText(context, confirm);
        builder.setTargetResolved(context, target, null);
        builder.setAnimationResolved(context, animation, null);
        builder.setStatisticsResolved(context, statistics, null);
        builder.setContentResolved(context, content, null);
        builder.setAffinityResolved(context, affinity, null);
        builder.setCompleteActionResolved(context, completeAction, null);
        return builder.build(context);
    }

    /**
     * Unlike createAction, the JSON "affinity" string is ignored here: the explicit mode is set as
     * the affinity and defaultMode as the default.
     */
    public Action createActionWithMode(Context context, ScreenMode defaultMode, ScreenMode mode) {
        Action.ActionBuilder builder = new Action.ActionBuilder();
        builder.setTitle(title);
        builder.setActionResolved(context, action, null);
        builder.setParameterResolved(context, parameter, null);
        builder.setConfigResolved(context, config, null);
        builder.setDefaultAffinity(defaultMode);
        builder.setConfirmText(context, confirm);
        builder.setContentResolved(context, content, null);
        builder.setTargetResolved(context, target, null);
        builder.setAnimationResolved(context, animation, null);
        builder.setStatisticsResolved(context, statistics, null);
        builder.setAffinity(mode);
        builder.setCompleteActionResolved(context, completeAction, null);
        return builder.build(context);
    }

    public String getAction() {
        return action;
    }

    public String getBadgeOverride() {
        return badgeOverride;
    }

    public BadgeType getBadgeType() {
        return badgeType;
    }

    public String getBadgeValue() {
        return badgeValue;
    }

    public String getIcon() {
        return icon;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Goes through createAction, so screenMode acts as the default affinity; the result is
     * whatever Action.execute returns.
     */
    public boolean execute(Context context, ScreenMode screenMode) {
        return createAction(context, screenMode).execute(context);
    }

    /**
     * True only when a badge object was parsed, since badgeValue is otherwise null.
     */
    public boolean hasBadge() {
        return badgeType != null && badgeValue != null;
    }

}
