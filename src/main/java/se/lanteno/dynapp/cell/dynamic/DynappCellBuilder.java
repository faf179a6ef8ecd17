/*
 * Default CellProvider. It reads root.json to find the dynamic-cells file, loads named cell
 * configurations from a fixed list of sections, and builds views for them through ViewFactory
 * instances keyed by the configuration's "type" value. reload runs each configuration through
 * LayoutResolver (imports, classes, constants), tags it with the section it came from, and swaps
 * in the new map. createCellForOrigin uses that section tag to choose page-card, badge or plain
 * construction, and every path ends in buildCell. onLocaleChanged and onInsetChanged reload and
 * then broadcast, through CellChangeReceiver, the names of cells whose resolved configuration
 * differs.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.InsetReceiver;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.WindowInsets;
import se.lanteno.dynapp.cell.FlippableCard;
import se.lanteno.dynapp.cell.dynamic.camera.CheckboxFactory;
import se.lanteno.dynapp.cell.dynamic.camera.ImageCellFactory;
import se.lanteno.dynapp.cell.dynamic.camera.IndicatorFactory;
import se.lanteno.dynapp.cell.dynamic.camera.InputCellFactory;
import se.lanteno.dynapp.cell.dynamic.camera.RadioButtonFactory;
import se.lanteno.dynapp.cell.dynamic.camera.SignatureCellFactory;
import se.lanteno.dynapp.cell.dynamic.camera.SliderFactory;
import se.lanteno.dynapp.cell.dynamic.camera.TextFactory;
import se.lanteno.dynapp.cell.dynamic.camera.TextFieldCellFactory;
import se.lanteno.dynapp.cell.dynamic.camera.TintFactory;
import se.lanteno.dynapp.cell.dynamic.widget.animation.LottieCellFactory;
import se.lanteno.dynapp.cell.dynamic.collection.DropdownCellFactory;
import se.lanteno.dynapp.cell.dynamic.collection.GridCellFactory;
import se.lanteno.dynapp.cell.dynamic.collection.GridCellFactory2;
import se.lanteno.dynapp.cell.dynamic.layouts.FrameCellFactory;
import se.lanteno.dynapp.cell.dynamic.layouts.FrameCellFactory2;
import se.lanteno.dynapp.cell.dynamic.layouts.LinearCellFactory;
import se.lanteno.dynapp.cell.dynamic.layouts.MenuCellFactory;
import se.lanteno.dynapp.cell.dynamic.layouts.ParallaxCellFactory;
import se.lanteno.dynapp.cell.dynamic.layouts.ScrollViewFactory;
import se.lanteno.dynapp.cell.dynamic.layouts.ToggleCellFactory;
import se.lanteno.dynapp.cell.dynamic.pager.PagerCellFactory;
import se.lanteno.dynapp.util.JsonUtils;

/**
 * The default cell builder. Loads configuration files and provides
 * named cells.
 */
public class DynappCellBuilder implements CellProvider, LocaleListener, InsetReceiver.InsetCallback {

    private static final String TAG = DynappCellBuilder.class.getSimpleName();
    /**
     * Key added to every resolved configuration, holding the name of the section it was loaded
     * from, for example "badges"; createCellForOrigin reads it back to pick how the cell is built.
     */
    public static final String TYPE_KEY = DynappCellBuilder.class.getSimpleName() + "TYPE";
    private final Context context;
    /**
     * Maps each cell name to its resolved configuration. Each successful reload replaces the whole
     * map rather than editing it in place.
     */
    private Map<String, JSONObject> configs = new HashMap<>();
    /**
     * Maps a configuration's "type" value to the factory that builds it; filled in the constructor
     * and through registerBuilder.
     */
    private Map<String, ViewFactory> builders = new HashMap<>();

    /**
     * Named style classes from the "classes" entry. They are handed to LayoutResolver so that a
     * cell's "class" attribute can be merged into it.
     */
    private Map<String, TemplateMerger> classes = new HashMap<>();

    /**
     * Named numbers used to resolve padding and margin values. Entries are added on every reload
     * and never removed; the device inset keys are overwritten each time.
     */
    private final Map<String, Double> constants = new HashMap<>();


    // Identifies this builder towards the resource loader.
    private final String instanceId = UUID.randomUUID().toString();


    /**
     * Create a new action handler. Loads the configuration and
     * subscribes to changes and localization.
     * @param context the Context to operate from
     */
    public DynappCellBuilder(Context context) {

        this.context = context.getApplicationContext();
        // Registers this builder with ResourceLoader under instanceId, the same id later given to
        // each new ResourceLoader and to recordSyncEntry.
        ResourceLoader.recordSyncFile(this.context, this, instanceId);
        // Inset changes call onInsetChanged, which reloads so the device.insets constants and any
        // layouts using them are refreshed.
        new InsetReceiver(this).register(this.context);
        // The first load passes false, so no change broadcast is sent. reload only parses
        // configurations and does not use builders, so it can run before the factories below are
        // registered.
        reload(false);

        // These names are the values a configuration's "type" field must use; "parallaxscroll" is
        // also substituted automatically in buildCell.
        registerBuilder("linear", new LinearCellFactory());
        registerBuilder("stack", new FrameCellFactory2());
        registerBuilder("text", new TextFactory());
        registerBuilder("image", new ImageCellFactory());
        registerBuilder("scroll", new ScrollViewFactory());
        registerBuilder("collection", new GridCellFactory());
        registerBuilder("parallaxscroll", new ParallaxCellFactory());
        registerBuilder("inputtext", new InputCellFactory());
        registerBuilder("inputtextarea", new TextFieldCellFactory());
        registerBuilder("loader", new FrameCellFactory());
        registerBuilder("activity", new IndicatorFactory());
        registerBuilder("checkbox", new CheckboxFactory());
        registerBuilder("dropdown", new DropdownCellFactory());
        registerBuilder("radiobutton", new RadioButtonFactory());
        registerBuilder("switch",new TintFactory());
        registerBuilder("contextmenu",new MenuCellFactory());
        registerBuilder("grid", new GridCellFactory2());
        registerBuilder("carousel",new PagerCellFactory());
        registerBuilder("drawing",new SignatureCellFactory());
        registerBuilder("toggle", new ToggleCellFactory());
        registerBuilder("lottie",new LottieCellFactory());
        registerBuilder("slider",new SliderFactory());

    }

    /**
     * Create a cell that is represented by a badge. The configuration
     * must contain a text view tagged badgetext.
     * @param context the Context to operate from
     * @param value configuration
     * @param parent the parent container
     * @param position the position in a collection view
     * @return A new view corresponding to the configuration
     * @throws CellBuildException On failure
     */
    private View createBadgeCell(Context context, JSONObject value,
                                 ViewGroup parent,
                                 int position)
            throws CellBuildException {
        // Create a regular cell that we put inside a frame.

        // Set layout params based on the type of the parent collection view
        FrameLayout frame = new FrameLayout(context);
        // A list-type parent needs AbsListView.LayoutParams on the frame; any other parent gets
        // plain params that fill both dimensions.
        if (parent instanceof AbsListView) {
            frame.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The zero-size FrameLayout params are placeholders: once the view exists, its params are
        // set to match-parent below, before it is added to the frame.
        View mainCell = buildCell(context, value, frame, new FrameLayout.LayoutParams(0, 0), position);

        mainCell.setId(ViewIds.badge);
        // The configuration must contain a TextView tagged "badgetext"; a missing view, or a view
        // of another class, fails the build.
        View top = mainCell.findViewWithTag("badgetext");
        if (!(top instanceof TextView)) {
            throw new CellBuildException("No view named badgetext in configuration");
        }
        top.setId(ViewIds.badgeText);
        // The text view gets the badgeText id and loses its tag, so it is found by id from now on.
        top.setTag(null);

        ViewGroup.LayoutParams lp = mainCell.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        frame.addView(mainCell);

        // The frame is returned rather than the inner cell, so callers receive the wrapper with
        // its match-parent params.
        return frame;
    }

    /**
     * A page card has a flippable interface. This will create a card
     * and build the front and reverse sides.
     * @param context the Context to operate from
     * @param value configuration
     * @param position position in collection view
     * @return A new view corresponding to the configuration
     * @throws JSONException on malformed JSON
     * @throws CellBuildException on invalid configuration
     */
    private View createPageCardCell(Context context, JSONObject value, int position)
            throws JSONException, CellBuildException {

        // A missing "front" object throws JSONException and so fails the card, while "rear" below
        // is optional.
        JSONObject front = value.getJSONObject("front");

        // look up the containers that will host the cell views
        FlippableCard card = new FlippableCard(context);
        card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The front and back containers are looked up by id inside the newly created card, and
        // each built side is sized to match-parent before it is added.
        ViewGroup frontContainer = (ViewGroup) card.findViewById(ViewIds.cardFront);
        View frontView = buildCell(context, front, frontContainer, new FrameLayout.LayoutParams(0, 0), position);
        ViewGroup.LayoutParams lp = frontView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        frontContainer.addView(frontView);

        JSONObject rear = value.optJSONObject("rear");
        if (rear != null) {
            ViewGroup rearContainer = (ViewGroup) card.findViewById(ViewIds.cardBack);
            View rearView = buildCell(context, rear, rearContainer, new FrameLayout.LayoutParams(0, 0), position);
            ViewGroup.LayoutParams prams = rearView.getLayoutParams();
            prams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            prams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rearContainer.addView(rearView);
        } else {
            // Without a rear configuration the card is marked as not flippable and shows only the
            // front.
            card.setFlippable(false);
        }

        return card;
    }

    /**
     * Load the constants, either inlined or from the file named in
     * the configuration.
     * @param loader Configuration loader
     * @param config JSON object containing external constants file
     */
    private void loadConstants(ResourceLoader loader, JSONObject config) {
        // The "constants" entry is either inline JSON, recognised by a leading "{", or a file name
        // read through the loader. A missing or empty entry returns at once.
        String constants = config.optString("constants", null);
        if (!TextUtils.isEmpty(constants)) {
            // Constants that are not inlined are loaded from a file
            if (!constants.startsWith("{")) {
                try {
                    // If the read fails, the file name stays in the variable, the JSON parse below
                    // then fails, and the method returns without adding constants.
                    constants = loader.readVerifiedString(constants);
                } catch (IOException e) {
                    Log.e(TAG, "Could not load constants", e);
                }
            }
        } else {
            return;
        }
        // Loop through the json constants and add to a simple map
        JSONObject json;
        try {
            json = new JSONObject(constants);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to load constants", e);
            return;
        }
        // Each value is read as a double. Values that cannot be read as a double are logged and
        // skipped, and a key loaded earlier is overwritten.
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                this.constants.put(key, json.getDouble(key));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to load constant for key " + key, e);
            }
        }

    }

    /**
     * Load a set of cells from config
     *
     * @param loader Resource loader
     * @param out Map to store results in
     * @param layout Json object containing cell config
     * @param key Key to look up
     */
    private List<String> loadCells(ResourceLoader loader, Map<String, JSONObject> out,
                                   JSONObject layout, String key) {
        // The section's base cells come from layout[key]. The tablet override (on tablets only) is
        // merged in first, then the android override; if only an override exists, it is used
        // alone.
        JSONObject cells = layout.optJSONObject(key);

        // Override with tablet cells
        if (Environment.isTablet(context)) {
            JSONObject tabletLayout = layout.optJSONObject("tablet");
            if (tabletLayout != null) {
                JSONObject tab = tabletLayout.optJSONObject(key);
                if (tab != null) {
                    if (cells != null) {
                        cells = JsonUtils.merge(tab, cells);
                    } else {
                        cells = tab;
                    }
                }
            }
        }

        // Override with android cells
        JSONObject androidLayout = layout.optJSONObject("android");
        if (androidLayout != null) {
            JSONObject android = androidLayout.optJSONObject(key);
            if (android != null) {
                if (cells != null) {
                    cells = JsonUtils.merge(android, cells);
                } else {
                    cells = android;
                }
            }
        }

        // Returns the names in this section whose resolved configuration is new or differs from
        // the one currently in configs.
        ArrayList<String> changedCells = new ArrayList<>();
        if (cells == null) {
            return changedCells;
        }
        Iterator<String> it = cells.keys();

        // A single resolver, sharing one LayoutCache and the current classes and constants, serves
        // every cell in the section.
        LayoutResolver resolver = new LayoutResolver(new LayoutCache(loader), classes, constants);

        while (it.hasNext()) {
            String name = it.next();
            Object value = cells.opt(name);

            JSONObject cellConfiguration = null;

            // A string value is a file name read through the loader. On a read failure the file is
            // recorded as a sync entry for this builder's instanceId, and the cell is skipped.
            if (value instanceof  String) {
                // The cell is a link to a file we can download
                try {
                    String val = loader.readVerifiedString((String) value);
                    cellConfiguration = new JSONObject(val);
                } catch (IOException e) {
                    Log.e(TAG, "Could not load configuration for cell: " + name, e);
                    ResourceLoader.recordSyncEntry(context, instanceId, (String) value);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse configuration for cell: " + name, e);
                }
            } else if (value instanceof JSONObject) {
                // Cell can be resolved synchronously since it is specified
                // inline
                cellConfiguration = (JSONObject) value;
            }

            // Values of any other type, and failed loads, leave no entry for this name, so the
            // cell is missing from configs after this reload.
            if (cellConfiguration == null) {
                continue;
            }

            // Resolve subviews
            JSONObject resolved;
            try {
                // A resolution failure, such as an import that cannot load, also drops the cell.
                resolved = resolver.resolve(cellConfiguration, Environment.isTablet(context));
            } catch (CellBuildException e) {
                Log.e(TAG, "Could not prepare layout", e);
                continue;
            }

            // Make a note of which kind of cell we found the configuration under
            try {
                // Old and new configurations both carry this key, so a cell that moves to another
                // section compares as changed.
                resolved.put(TYPE_KEY, key);
            } catch (JSONException e) {
                Log.e(TAG, "Could not add from");
            }

            // The comparison uses configs, the map from the previous reload, while out is the new
            // map being filled.
            JSONObject oldCell = configs.get(name);
            try {
                // The new configuration is stored before the comparison, so a comparison error
                // keeps the cell but leaves it unreported. STRICT mode counts extra fields or
                // reordered arrays as a change.
                out.put(name, resolved);
                // Report as changed unless it equals the previously loaded cell
                if (oldCell == null || (!JSONCompare.compareJSON(oldCell, resolved, JSONCompareMode.STRICT).passed())) {
                    changedCells.add(name);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not compare configurations", e);
            }
        }
        return changedCells;
    }

    /**
     * Constants are loaded before the device insets are written, so the inset values always
     * override file constants with the same keys.
     */
    private void loadLayoutData(ResourceLoader loader, JSONObject config) {
        loadConstants(loader, config);
        putDeviceInsets();
    }

    private void putDeviceInsets() {
        // Only the top inset is read from WindowInsets and converted from pixels to dp; the other
        // three sides are fixed at 0.
        constants.put("device.insets.top", (double) UiHelper.pxToDp(context.getResources(), WindowInsets.getTopInset()));
        constants.put("device.insets.bottom", 0d);
        constants.put("device.insets.left", 0d);
        constants.put("device.insets.right", 0d);
    }

    private Map<String, TemplateMerger> loadClasses(ResourceLoader loader, JSONObject root) {
        Map<String, TemplateMerger> classes = new HashMap<>();

        // Uses the same convention as constants: a leading "{" means inline JSON, otherwise the
        // text is a file name; a missing or empty entry gives an empty map.
        String classString = root.optString("classes", null);
        if (TextUtils.isEmpty(classString)) {
            return classes;
        }
        // A failed read leaves the file name in classString, the parse below fails, and an empty
        // map is returned.
        if (!classString.startsWith("{")) {
            try {
                classString = loader.readVerifiedString(classString);
            } catch (IOException e) {
                Log.e(TAG, "Could not load classes", e);
            }
        }
        // Loop through the json classes and add to a simple map
        JSONObject json;
        try {
            json = new JSONObject(classString);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to load classes", e);
            return classes;
        }

        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                // Each class value must be a JSON object; other values are logged and skipped.
                classes.put(key, new TemplateMerger(json.getJSONObject(key)));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to load class", e);
            }
        }
        return classes;
    }

    private void notifyChanged(ArrayList<String> changedCells) {
        CellChangeReceiver.broadcastChanges(context, changedCells);
    }

    /**
     * The margin is either an object with per-side dp values (missing sides are 0) or a single
     * number for all four sides, converted to pixels. For example, "margin": 8 gives 8dp on every
     * side. A plain -1, or no margin at all, leaves every side at 0.
     */
    private void applyMargin(ViewGroup.MarginLayoutParams layoutParams, JSONObject config) {
        int top = 0;
        int right = 0;
        int bottom = 0;
        int left = 0;
        JSONObject margin = config.optJSONObject("margin");
        if (margin != null) {
            top = UiHelper.dpToPx(context, margin.optDouble("top", 0));
            bottom = UiHelper.dpToPx(context, margin.optDouble("bottom", 0));
            left = UiHelper.dpToPx(context, margin.optDouble("left", 0));
            right = UiHelper.dpToPx(context, margin.optDouble("right", 0));
        } else {
            double simple = config.optDouble("margin", -1);
            if (simple != -1) {
                left = right = top = bottom = UiHelper.dpToPx(context, simple);
            }
        }
        layoutParams.setMargins(left, top, right, bottom);
    }

    /**
     * Reload all handled cells.
     * @param notify if true also notify listeners
     */
    private synchronized void reload(boolean notify) {

        // A fresh loader is created for each reload and tagged with this builder's instanceId.
        ResourceLoader loader = new ResourceLoader(context, instanceId);

        // Load the dynamic cell file location from the root file
        String path;
        try {
            JSONObject rootConfig = new JSONObject(loader.readVerifiedString("root.json"));
            // Without a "dynamiccells" path, as with a failure to read or parse root.json, the
            // method returns before touching configs, classes or constants.
            path = rootConfig.optString("dynamiccells", null);
            if (path == null) {
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse configuration", e);
            return;
        } catch (IOException e) {
            Log.e(TAG, "Failed to read configuration", e);
            return;
        }
        // Loads the dynamic cell file
        try {
            JSONObject config = new JSONObject(loader.readVerifiedString(path));
            // The classes field is replaced before cells are loaded because loadCells builds its
            // LayoutResolver from this field.
            classes = loadClasses(loader, config);
            // Constants and insets must be in place before loadCells runs, since the resolver
            // reads them while resolving padding and margins.
            loadLayoutData(loader, config);
            Map<String, JSONObject> items = new HashMap<>();
            ArrayList<String> changedCells = new ArrayList<>();

            // All sections load in this order into one map, so a name repeated in a later section
            // replaces the earlier entry and its TYPE_KEY names the later section.
            String[] sections = new String[] {
                    "cells", "gridcells", "pages", "popups", "viewcells", "pagecards", "badges", "collectioncells"};

            for (String section : sections) {
                changedCells.addAll(loadCells(loader, items, config, section));
            }
            // The new map replaces configs only after every section has loaded. Names absent from
            // the new configuration disappear, and they are not added to changedCells.
            this.configs = items;

            // Only reloads started by a locale or inset change broadcast; the changed names reach
            // CellChangeReceiver listeners.
            if (notify) {
                notifyChanged(changedCells);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse configuration", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read configuration", e);
        }
    }

    @Override
    public void onLocaleChanged(String locale) {
        reload(true);
    }

    @Override
    public boolean hasCell(String name) {
        // A null name returns false without querying the map.
        return name != null && configs.get(name) != null;
    }

    @Override
    public View buildCell(Context context, JSONObject value, // NOSONAR
                          ViewGroup parent, ViewGroup.LayoutParams params, int position)
            throws CellBuildException {
        try {
            // A missing "type" field throws JSONException, which is rethrown below as
            // CellBuildException.
            String type = value.getString("type");
            ViewFactory builder = builders.get(type);
            if (builder == null) {
                throw new CellBuildException("No builder for type:" + type);
            }

            //Check whether using scroll view and if orientation is vertical to use parallaxscrollview for more scroll fun
            if (parent.getId() == ViewIds.parallaxParent &&
                    ScrollViewFactory.class.equals(builder.getClass()) &&
                    "vertical".equals(value.optString("orientation","vertical"))) {
                // A vertical scroll configuration (orientation defaults to vertical) inside a
                // parent with the parallaxParent id is built by the "parallaxscroll" factory
                // instead. The test matches the exact ScrollViewFactory class only.
                builder = builders.get("parallaxscroll");
            }

            if (builder != null) {
                // The factory receives this provider as its first argument, along with the
                // configuration, parent, params and position.
                return builder.create(this, context, value, parent, params, position);
            } else {
                throw new CellBuildException("Cell configuration does not exist for: " + type);
            }
        } catch (JSONException e) {
            throw new CellBuildException("Could not create cell", e);
        }
    }

    @Override
    public View createCell(Context context, String name, ViewGroup parent) // NOSONAR
            throws CellBuildException, CellNotFoundException {
        // Equivalent to createCellForOrigin with position 0.
        return createCellForOrigin(context, name, parent, 0);
    }

    @Override
    public boolean hasTheme(String name) {
        // A cell counts as themed only if its "theme" object holds a "background" or "actioncolor"
        // key. A theme with only other keys returns false, as does an unknown name.
        JSONObject cell = configs.get(name);
        if (cell == null) {
            return false;
        }
        JSONObject hasTheme = cell.optJSONObject("theme");
        return hasTheme != null && (hasTheme.has("background") || hasTheme.has("actioncolor"));
    }

    @Override
    public View createCellForOrigin(Context context, String name, // NOSONAR
                                    ViewGroup parent, int origin)
            throws CellBuildException, CellNotFoundException {
        // An unknown name raises CellNotFoundException rather than CellBuildException.
        JSONObject config = configs.get(name);
        if (config == null) {
            throw new CellNotFoundException("No cell configuration for: " + name);
        }
        try {

            // The section recorded by loadCells picks the path. For pagecards, the parent argument
            // is not used; badges are wrapped in a frame; anything else goes straight to
            // buildCell.
            String type = config.getString(TYPE_KEY);
            if ("pagecards".equals(type)) {
                return createPageCardCell(context, config, origin);
            } else if ("badges".equals(type)) {
                return createBadgeCell(context, config, parent, origin);
            } else {
                ViewGroup.LayoutParams layoutParams = null;
                // Set layout params based on the type of the parent collection view
                if (parent instanceof AbsListView) {
                    // List parents get zero-size AbsListView params and no margin. Other parents
                    // get MarginLayoutParams with the configured margin applied.
                    layoutParams = new AbsListView.LayoutParams(0, 0);
                } else {
                    ViewGroup.MarginLayoutParams params1 = new ViewGroup.MarginLayoutParams(0, 0);
                    layoutParams = params1;

                    applyMargin(params1, config);
                }

                return buildCell(context, config, parent, layoutParams, origin);
            }
        } catch (JSONException e) {
            // This is reached when, for example, the TYPE_KEY entry or a page card's "front"
            // object is missing.
            throw new CellBuildException("Could not resolve origin of cell", e);
        }
    }

    @Override
    public void onInsetChanged() {
        // Reloading rewrites device.insets.top through putDeviceInsets and broadcasts every cell
        // whose resolved layout changed as a result.
        reload(true);
    }

    public void registerBuilder(String name, ViewFactory viewFactory) {
        // Adds or replaces the factory for a type name; buildCell calls made after this use the
        // new factory.
        builders.put(name, viewFactory);
    }
}
