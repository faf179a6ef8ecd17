/*
 * Holds one list item configuration read from JSON, with its action, parameter, item bindings and
 * cell layout name, together with the content items it steps through. nextItem moves a cursor, at
 * random or in order depending on the cell name. perform builds and executes an Action resolved
 * against the item nextItem last returned, so nextItem must run first for perform to have a
 * selection.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.util.Log;

import java.util.Random;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class ActionItemConfig {
    private static final String TAG = "i0";
    private BindingRegistry bindings;
    private String action;
    private String parameter;
    private String cell;
    private JSONObject layout;
    private ContentArray items;
    private int index = 0;
    private ContentNode current = null;

    public ActionItemConfig(Context context, ContentArray items, JSONObject config, ScreenMode mode) {
        this.items = items;
        try {
            action = config.optString("action");
            parameter = config.optString("parameter");
            bindings = new BindingRegistry(config.getJSONArray("itembindings"));
            bindings.setState(mode);
            layout = new JSONObject(config.getString("layout"));
            cell = layout.getString("cell");
        } catch (Exception ex) {
            Log.e(TAG, "Unable to load configuration " + config, ex);
            // Any parse failure falls back to this cell name, and fields read before the failure
            // keep their values.
            cell = "popup-orderedcontent";
        }
    }

    public String getAction() {
        return action;
    }

    public BindingRegistry getBindings() {
        return bindings;
    }

    protected String getCell() {
        return cell;
    }

    public boolean perform(Context context) {
        Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
        actionBuilder.setActionResolved(context, action, current);
        actionBuilder.setParameterResolved(context, parameter, current);
        actionBuilder.setSelectionContent(current);
        return actionBuilder.execute(context);
    }

    /**
     * Returns null when there are no items. Ordered cells step forward and wrap, so with three
     * items and index starting at 0, calls yield items 1, 2, 0. Cells ending in randomcontent pick
     * any index, and repeats are allowed.
     */
    protected ContentNode nextItem() {
        if (items == null || items.size() == 0) {
            return null;
        }
        if (cell.endsWith("randomcontent")) {
            Random random = new Random();
            index = random.nextInt(items.size());
            current = items.get(index);
        } else {
            index = (index + 1) % items.size();
            current = items.get(index);
        }
        return current;
    }

    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
