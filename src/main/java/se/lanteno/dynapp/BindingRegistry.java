/*
 * Holds a list of ActionModel bindings that tie tagged views to content sources, and applies
 * values, click actions and visibility rules to those views. A registry can be built in three
 * ways: as a copy of another registry, from a JSON array where entries without a "view" key are
 * dropped, or from a caller's list, which is kept as is. bindAll finds each binding's view by tag
 * under a root view and runs bind on it. bind applies value binders, a click listener that reads
 * the current screen mode, registry-wide binding and then require-value visibility. A per-instance
 * bitmap cache is created on first use and is filled by loadDrawable and putBitmap.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BinderProviderHolder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.ClickBinder;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.binder.ViewBinder;
import se.lanteno.dynapp.binder.ViewBinderRegistry;
import se.lanteno.dynapp.binder.attribute.AttributeBinder;
import se.lanteno.dynapp.binder.view.BinderRegistry;
import se.lanteno.dynapp.cell.ItemsCallback;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.util.UrlUtils;

public class BindingRegistry {

    private static final String TAG = BindingRegistry.class.getSimpleName();
    /**
     * Shared instance with no bindings; every user of EMPTY holds the same backing ArrayList.
     */
    public static final BindingRegistry EMPTY = new BindingRegistry(new ArrayList<>());

    /**
     * The list constructor replaces this with the caller's own list, so removeBinding also changes
     * that caller's list.
     */
    private List<ActionModel> bindings = new ArrayList<>();
    /**
     * Read when a bound view is clicked, not when it is bound, so a setState call after binding
     * still changes the default affinity of later clicks.
     */
    private ScreenMode state = ScreenMode.UNKNOWN;
    /**
     * Stays null until getBitmapCache first runs.
     */
    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Copies only the references into a new list, so the ActionModel objects are shared with the
     * source registry. A null source, or a source with no list, logs a warning and leaves this
     * registry empty.
     */
    public BindingRegistry(BindingRegistry binder) {
        if (binder == null || binder.getBindings() == null) {
            Log.w(TAG, "Binder has no bindings");
        } else {
            for (ActionModel binding : binder.getBindings()) {
                bindings.add(binding);
            }
        }
    }

    /**
     * Entries that are objects but lack "view" are skipped without a log. Entries that are not
     * objects log an error and are skipped, and parsing goes on with the next index. For example,
     * [{"view":"a"}, 5, {"x":1}] yields one binding.
     */
    public BindingRegistry(JSONArray jsonArray) {
        if (jsonArray == null) {
            Log.w(TAG, "Binder has no bindings");
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject bindingDescription = jsonArray.getJSONObject(i);
                    if (bindingDescription.has("view")) {
                        bindings.add(new ActionModel(bindingDescription));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to parse binding" + jsonArray.opt(i), e);
                }
            }
        }
    }

    public BindingRegistry(List<ActionModel> bindings) {
        this.bindings = bindings;
    }

    /**
     * Builds a new object with one key per field descriptor of the form {"source", "field"}. Each
     * source is resolved as text against json, and empty results are left out. Returns null when
     * either json or fields is null.
     */
    public static JSONObject resolveFields(Context context, JSONObject json, JSONArray fields) {
        if (fields == null || json == null) {
            return null;
        }
        JSONObject filteredJson = new JSONObject();
        JsonNode contentNode = new JsonNode(json);
        for (int i = 0; i < fields.length(); i++) {
            try {
                JSONObject field = fields.getJSONObject(i);
                // getString throws when "source" or "field" is missing; the outer catch then skips
                // only this descriptor.
                String source = field.getString("source");
                String resolved = BindingResolver.resolveTextFromString(context, source, contentNode);
                if (!TextUtils.isEmpty(resolved)) {
                    String storeFieldName = field.getString("field");
                    try {
                        // Text that looks like JSON is stored as a parsed object or array. For
                        // example, "[1,2]" is stored as a two-element array.
                        if (resolved.startsWith("{")) {
                            filteredJson.put(storeFieldName, JsonUtils.parseJSONObject(resolved));
                        } else if (resolved.startsWith("[")) {
                            filteredJson.put(storeFieldName, JsonUtils.parseArray(resolved));
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "JSON parsing failed for string: " + resolved);
                    }
                    // Covers plain text and failed parses alike. For example, "{bad" fails to
                    // parse and is stored as the raw string.
                    if (!filteredJson.has(storeFieldName)) {
                        filteredJson.put(storeFieldName, resolved);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse value", e);
            }
        }
        return filteredJson;
    }

    /**
     * Named values go only to the view's attribute binder: they get no click listener and no
     * forced visibility, but they still go through registry binding and the visibility rule.
     * skip=true leaves out the BinderRegistry step.
     */
    private void applyBinding(final Context context, View v, final ActionModel model, final ContentNode contentNode, boolean skip) {
        final ViewBinderRegistry binderProvider = BinderProviderHolder.getProvider(context);
        String action = null;
        if (model.hasNamedValue()) {
            AttributeBinder aB = binderProvider.getCellBinder(v);
            if (aB != null) {
                aB.bind(v, model.getValueKey(), model.getSource(), contentNode);
            }
        } else {
            ViewBinder binder = null;
            // A view binder is looked up only for a non-empty source, so source-less bindings can
            // still carry a click action.
            if (model.getSource().length() > 0) {
                binder = binderProvider.getBinder(v);
            }
            if (binder != null) {
                // The binder's returned string marks the view as having an action, and a non-empty
                // value forces it visible below.
                action = binder.bind(context, this, v, model, contentNode);
            }

            // The action text is resolved against the content now only to ask whether a handler
            // accepts it. The builder applies the model again inside onClick, when the view is
            // clicked.
            if (model.getAction() != null && model.getAction().length() > 0 && ActionHandlerProvider2.getHandler(context).canHandle(context, BindingResolver.resolveTextFromSource(context, model.getAction(), contentNode))) {
                ClickBinder.setClickListener(v, new View.OnClickListener() {

                    @Override
                    public void onClick(View tv) {
                        Action.ActionBuilder builder = new Action.ActionBuilder();
                        builder.applyDefinition(context, model, contentNode);
                        // Reads the registry's state at click time.
                        builder.setDefaultAffinity(state);
                        builder.build(context).execute(context);
                    }
                });
                v.setClickable(true);
                // Gives the view a non-empty action marker so it is made visible even when the
                // value binder returned null.
                if (action == null) {
                    action = "clickAction";
                }
            } else {
                // Clears any listener left from an earlier binding of this view, so a binding with
                // no usable action is not clickable through a stale handler.
                ClickBinder.setClickListener(v, null);        //remove any onClickListener
            }

            //always set visible if action is set
            if (action != null && action.length() > 0) {
                v.setVisibility(View.VISIBLE);
            }
        }

        if (!skip) {
            BinderRegistry.getInstance().bind(v, contentNode, this, model);
        }

        // Runs last so that require-value rules can hide a view that the steps above made visible.
        applyVisibility(context, model, v, contentNode);
    }

    private LruCache<String, Bitmap> getBitmapCache() {
        if (bitmapCache == null) {
            // Max heap in kilobytes; one eighth of it becomes the cache budget. For example, a 256
            // MB heap gives 262144 KB and a 32768 KB cache.
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 8;

            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes entries in kilobytes to match the unit of the budget above.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        return bitmapCache;
    }

    /**
     * Splits requireValues on "||" or "&&". A single term shows the view when it resolves to
     * non-empty text, "||" shows it when any term does, and "&&" shows it only when all terms do.
     * With no requirement, visibility is left untouched. For example, "a&&b" with b empty sets
     * GONE.
     */
    private void applyVisibility(final Context context, final ActionModel model, View v, final ContentNode contentNode) {
        String require = model.getRequireValues();
        if (!TextUtils.isEmpty(require)) {
            String[] requireParts = require.split("(\\|\\||\\&\\&)");
            boolean showDependent = true;
            if (requireParts.length == 1) {
                String val = ValueResolver.resolveString(context, contentNode, requireParts[0]);
                showDependent = !TextUtils.isEmpty(val);
            } else if (require.contains("||")) {
                if (require.contains("&&")) {
                    // A mixed expression such as "a||b&&c" reaches here and leaves showDependent
                    // true, so the view is shown.
                    Log.e(TAG, "Only one type of logical operator allowed for now");
                } else {
                    showDependent = false;
                    for (String req : requireParts) {
                        String val = ValueResolver.resolveString(context, contentNode, req);
                        if (!TextUtils.isEmpty(val)) {
                            showDependent = true;
                            break;
                        }
                    }
                }
            } else if (require.contains("&&")) {
                if (require.contains("||")) {
                    Log.e(TAG, "Only one type of logical operator allowed for now");
                } else {
                    for (String req : requireParts) {
                        String val = ValueResolver.resolveString(context, contentNode, req);
                        if (TextUtils.isEmpty(val)) {
                            showDependent = false;
                            break;
                        }
                    }
                }
            } else {
                // Any other case hides the view.
                showDependent = false;
            }

            if (showDependent) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    public Bitmap getBitmap(String src) {
        if (src != null) {
            return getBitmapCache().get(src);
        } else {
            return null;
        }
    }

    /**
     * Adds only when no entry exists yet for the key, so the first bitmap stored for a source
     * stays until it is evicted. A null key or bitmap is ignored.
     */
    public void putBitmap(String src, Bitmap bitmap) {
        if (getBitmap(src) == null && src != null && bitmap != null) {
            getBitmapCache().put(src, bitmap);
        }
    }

    /**
     * A null contentNode is replaced with an empty JSON node, so binders always receive a node.
     * Bindings whose tag has no matching view are skipped.
     */
    public void bindAll(Context context, View detailView, ContentNode contentNode) {
        if (contentNode == null) {
            contentNode = new JsonNode(new JSONObject());
        }
        if (detailView instanceof ItemsCallback) {
            //Views implementing ItemsCallback handle the binding of their individual cells.
            ((ItemsCallback) detailView).onItemsLoaded(this, bindings, contentNode);
        } else {
            for (ActionModel binding : bindings) {
                // View names double as view tags.
                View v = detailView.findViewWithTag(binding.getViewName());
                if (v != null) {
                    bind(context, v, binding, contentNode);
                }
            }
        }
    }

    /**
     * Same as bindWithoutRegister, except it also runs registry binding through BinderRegistry.
     */
    public void bind(Context context, View v, ActionModel model, ContentNode contentNode) {
        applyBinding(context, v, model, contentNode, false);
    }

    public List<ActionModel> getBindings() {
        return bindings;
    }

    /**
     * Tries the cache first. A file URL is decoded from its path, and a local resource is decoded
     * through ResourceLoader with its bitmap options; both results are cached. Any other source
     * longer than 5 characters is decoded as base64 without caching. Returns null when no bitmap
     * results, including for uncached sources of 5 or fewer characters that are not local.
     */
    public Drawable loadDrawable(Context context, String source) throws IOException {
        Bitmap bitmap = getBitmap(source);
        BitmapDrawable bitmapDrawable = null;
        if (bitmap == null && !TextUtils.isEmpty(source)) {
            InputStream is = null;
            try {
                if (UrlUtils.isFileUrl(source)) {
                    bitmap = BitmapFactory.decodeFile(source.substring(7));
                    putBitmap(source, bitmap);
                } else {
                    ResourceLoader resourceLoader = new ResourceLoader(context);
                    if (resourceLoader.existsLocally(source)) {
                        is = resourceLoader.openStream(source);
                        bitmap = BitmapFactory.decodeStream(is, null,
                                UiHelper.getBitmapOptions(resourceLoader, source, false));
                        putBitmap(source, bitmap);
                    } else if (source.length() > 5) {
                        //Probably a base64 string.
                        try {
                            // If the four characters before the last one contain a dot, the source
                            // is treated as a file name, not base64, and null is returned. For
                            // example, "logo.png" checks "o.pn", finds a dot, and gives null.
                            if (!source.substring(source.length() - 5, source.length() - 1).contains(".")) {
                                byte[] data = Base64.decode(source, Base64.NO_WRAP);
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            } else {
                                return null;
                            }
                        } catch (Exception e) {
                            // Bad base64 or any decode failure returns null instead of throwing.
                            Log.d(TAG, "Invalid image data", e);
                            return null;
                        }
                    }
                }
            } finally {
                // Runs on every path; the stream is only opened in the local-resource branch and
                // is otherwise null.
                IoUtils.closeQuietly(is);
            }
        }

        if (bitmap != null) {
            bitmapDrawable = new BitmapDrawable(context.getResources(),
                    bitmap);
        }

        return bitmapDrawable;
    }

    public ScreenMode getState() {
        return state;
    }

    public boolean hasBinding(String model) {
        for (ActionModel binding : bindings) {
            if (binding.getViewName().equals(model)) {
                return true;
            }
        }
        return false;
    }

    public void bindWithoutRegister(Context context, View v, ActionModel model, ContentNode json) {
        applyBinding(context, v, model, json, true);
    }

    /**
     * Removes only the first binding whose view name matches; a null or empty name does nothing.
     */
    public void removeBinding(String viewName) {
        if (viewName != null && viewName.length() >= 1) {
            for (int i = 0; i < bindings.size(); i++) {
                ActionModel model = bindings.get(i);
                if (viewName.equals(model.getViewName())) {
                    bindings.remove(model);
                    break;
                }
            }
        }
    }

    public void setState(ScreenMode state) {
        this.state = state;
    }

    /**
     * Resolves the source of the first binding with this view name. Returns "" when no binding
     * matches or either argument is null.
     */
    public String getBoundValue(final Context context, String viewName, ContentNode contentNode) {
        String value = "";
        if (viewName != null && contentNode != null) {
            for (ActionModel model : bindings) {
                if (viewName.equals(model.getViewName())) {
                    value = BindingResolver.resolveTextFromSource(context, model.getSource(), contentNode);
                    break;
                }
            }
        }
        return value;
    }
}
