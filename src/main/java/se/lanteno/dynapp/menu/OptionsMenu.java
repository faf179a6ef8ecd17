/*
 * Builds the items of an Android options menu from a JSON configuration and routes a selected item
 * back to the entry it came from. The constructor resolves the "menu" array, parses it into
 * entries and adds one menu item per entry, in the same order. Because menuItems and entries are
 * filled in parallel, onItemSelected can turn the index of a clicked item into its entry. If the
 * config is null or no array can be resolved, both lists stay null and every selection returns
 * false.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;

public class OptionsMenu {
    private static final String TAG = "f";

    private Context context;
    private List<MenuItem> menuItems;
    private List<MenuItem2> entries;

    public OptionsMenu(Context context, JSONObject config, Menu menu, ResourceLoader loader) {
        this.context = context;

        if (config != null) {
            // Null means neither an inline array nor a readable, parseable resource was found.
            JSONArray menufrag = readMenuArray(config, loader);

            if (menufrag != null) {
                entries = MenuItem2.parseList(context, menufrag);
                // More than one entry sends every item to the overflow menu. For example, 3
                // entries give SHOW_AS_ACTION_NEVER, while a single entry may sit in the action
                // bar if there is room.
                populateMenu(menu, loader, entries.size() > 1);
            } else {
                Log.e(TAG, "Could not resolve options menu from configuration" + config);
            }
        }
    }

    private JSONArray readMenuArray(JSONObject config, ResourceLoader loader) {
        // It may be an inline configuration object
        try {
            // getJSONArray throws when "menu" is missing or is not an array, such as a plain
            // string, and control falls through to the resource lookup.
            return config.getJSONArray("menu");
        } catch (JSONException ignored) {
            // Otherwise the menu is loaded from the named resource
        }

        try {
            // A string value is taken as the resource name; the loader's verified read and the
            // JSON parse can both fail.
            String menuResource = config.optString("menu");
            String src = loader.readVerifiedString(menuResource);
            return new JSONArray(src);
        } catch (Exception e) {
            return null;
        }
    }


    private void populateMenu(Menu menu, ResourceLoader loader, boolean multirow) {
        // Index i in this list must match index i in entries; onItemSelected depends on that.
        menuItems = new ArrayList<MenuItem>();
        for (MenuItem2 entry : entries) {
            MenuItem mi = menu.add(entry.getTitle());

            if (!TextUtils.isEmpty(entry.getIcon())) {
                // The stream is closed by try-with-resources. An IOException only logs, and the
                // item is still added without an icon.
                try (InputStream in = loader.openStream(entry.getIcon())) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    mi.setIcon(new BitmapDrawable(context.getResources(), bitmap));
                } catch (IOException e) {
                    Log.d(TAG, "Could not load image: " + entry.getIcon(), e);
                }
            }
            mi.setShowAsAction(multirow ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItems.add(mi);
        }

    }

    public boolean onItemSelected(MenuItem mi, ScreenMode returnAffinity) {
        boolean ret = false;
        if (menuItems != null) {
            // indexOf returns -1 for items this instance did not add, so they fall through and
            // return false.
            int idx = menuItems.indexOf(mi);
            // Items not created by this menu are not handled here
            if (idx >= 0) {
                MenuItem2 entry = entries.get(idx);
                // The result of the entry's own execute call is returned as the handled flag.
                ret = entry.execute(context, returnAffinity);
            }
        }
        return ret;

    }
}
