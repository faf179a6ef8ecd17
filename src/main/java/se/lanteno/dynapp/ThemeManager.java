/*
 * Turns theme keys into colors, drawables and text styling for views. Lookups use three maps:
 * image paths, color values and fonts. The getters hand out those map fields themselves, not
 * copies. Decoded bitmaps go into an LRU cache sized in kilobytes. createDrawable is the core: a
 * color-map value naming a file present locally becomes a repeating bitmap; otherwise the value is
 * parsed as a hex color, or left transparent if it cannot be. setBackground and setStateBackground
 * apply the result to views, and applyFont applies a TextStyle. A locale change removes the theme
 * sync entry and resets the theme through ThemeManager2.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.collection.LruCache;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.factory.ContextFactory;
import se.lanteno.dynapp.factory.DefaultContextFactory;

/**
 * Holds the theme's image paths, colors and fonts and applies them to views.
 */
public class ThemeManager implements LocaleListener {

    private static final String TAG = "v1";
    /**
     * Keyed by theme key. getImage reads it, and it is separate from colorValues, which
     * createDrawable uses.
     */
    private final Map<String, String> imagePaths = new HashMap<String, String>();
    /**
     * Values are either hex color digits without "#" or a resource path. getColorOrDefault treats
     * a value containing "." as a path.
     */
    private final Map<String, String> colorValues = new HashMap<String, String>();
    private final Map<String, TextStyle> fonts = new HashMap<String, TextStyle>();
    private final ContextFactory resourceProvider;
    private LruCache<String, Bitmap> bitmapCache = null;
    private final Context context;

    public ThemeManager(Context context) {
        this(context, null);
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e1) {
                Log.w(TAG, "Unable to close stream", e1);
            }
        }
    }

    /**
     * Scales so the height equals the target, keeping the aspect ratio. Example: 200x100 scaled to
     * height 50 gives ratio 0.5 and width ceil(50/0.5)=100, so scale factors 0.5 by 0.5 and a
     * 100x50 result. The input is recycled unless the heights already match, so callers must use
     * only the returned bitmap.
     */
    private Bitmap scaleToHeight(Bitmap input, int height) {
        int width = input.getWidth();
        int oldHeight = input.getHeight();
        if (oldHeight == height) {
            return input;
        }
        float ratio = (float) oldHeight / (float) width;
        float scaleHeight = (float) Math.ceil((float) height);
        float scaleWidth = (float) Math.ceil(scaleHeight / ratio);
        Matrix scaleParam = new Matrix();
        scaleParam.postScale(scaleWidth / (float) width, scaleHeight / (float) oldHeight);
        Bitmap result = Bitmap.createBitmap(input, 0, 0, width, oldHeight, scaleParam, true);
        input.recycle();
        return result;
    }

    @Override
    public void onLocaleChanged(String locale) {
        ResourceLoader.removeSyncEntry(context, "themeUpdater");
        ThemeManager2.resetTheme(context);
    }

    public void cacheBitmap(String cacheKey, Bitmap bitmap) {
        // The first bitmap stored under a key stays; later puts for the same key are skipped, and
        // null keys or bitmaps are ignored.
        if (cacheKey != null && bitmap != null && getCachedBitmap(cacheKey) == null) {
            bitmapCache.put(cacheKey, bitmap);
        }
    }

    /**
     * Create a drawable for the color or image defined for the key.
     *
     * @return the drawable, null if the key is empty, not defined or the image could not be loaded
     */
    public Drawable getDrawable(Context context, String imageResource) {
        return createDrawable(context, imageResource, 0);
    }

    /**
     * Looks the key up in colorValues only. A null return means an empty key, an undefined key, a
     * failed decode on the resize path, or an IOException.
     */
    public Drawable createDrawable(Context context, String key, int resizeHeight) {
        InputStream inputStream = null;
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        String colorOrImagePath = colorValues.get(key);
        if (colorOrImagePath == null) {
            Log.w(TAG, "No color defined for key: " + key);
            return null;
        }

        try {
            ResourceLoader loader = this.resourceProvider.create(context);
            // An empty value, or one that is not a locally present file, is treated as a color.
            if (colorOrImagePath.length() <= 0 || !loader.existsLocally(colorOrImagePath)) {
                int color = 0;
                if (colorOrImagePath.length() > 0) {
                    // Attempt to parse the color, otherwise leave it as it is
                    // (transparent).
                    try {
                        // e.g. "FF0000" becomes "#FF0000", opaque red. Text that will not parse
                        // leaves color 0, so the drawable is transparent.
                        color = Color.parseColor("#" + colorOrImagePath);
                    } catch (IllegalArgumentException e) {
                    }
                }

                PaintDrawable back = new PaintDrawable(color);
                back.setShape(new RectShape());

                return back;
            }

            // The height is part of the key, e.g. "header;48" versus "header;0", so scaled and
            // unscaled bitmaps of the same image are cached separately.
            String cacheKey = key + ";" + resizeHeight;
            Bitmap cached = getCachedBitmap(cacheKey);
            if (cached != null) {
                BitmapDrawable out;
                // A resized bitmap repeats only horizontally; an unresized one repeats on both
                // axes.
                if (resizeHeight > 0) {
                    out = new BitmapDrawable(context.getResources(), cached);
                    out.setTileModeX(TileMode.REPEAT);
                } else {
                    out = new BitmapDrawable(context.getResources(), cached);
                    out.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
                }
                return out;
            }

            inputStream = loader.openStream(colorOrImagePath);
            if (resizeHeight > 0) {
                Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                if (decoded == null) {
                    return null;
                }
                Bitmap result = scaleToHeight(decoded, resizeHeight);
                BitmapDrawable backgroundImage = new BitmapDrawable(context.getResources(), result);
                backgroundImage.setTileModeX(TileMode.REPEAT);
                cacheBitmap(cacheKey, result);

                return backgroundImage;
            } else {
                Bitmap result = BitmapFactory.decodeStream(inputStream);
                BitmapDrawable backgroundImage = new BitmapDrawable(context.getResources(), result);
                backgroundImage.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
                cacheBitmap(cacheKey, result);

                return backgroundImage;
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to set background " + colorOrImagePath + " key " + key, ioe);
        } finally {
            // Runs on every exit, including the early returns, and a null stream is skipped.
            closeQuietly(inputStream);
        }

        return null;
    }

    public Bitmap getCachedBitmap(String bitmapName) {
        return bitmapName != null ? bitmapCache.get(bitmapName) : null;
    }

    public int getColor(String key) {
        return getColorOrDefault(key, 0);
    }

    /**
     * Returns defaultColour when the key is missing, the value is empty or it does not parse. A
     * value containing "." returns opaque black 0xFF000000 instead. Example: "80FF0000" parses to
     * half-transparent red.
     */
    public int getColorOrDefault(String key, int defaultColour) {
        String value = colorValues.get(key);

        if (value == null || value.length() == 0) {
            Log.d(TAG, "No color for key: " + key);
            return defaultColour;
        }

        if (value.contains(".")) {
            Log.e(TAG, "Unable to get color (is image) " + value + " key " + key);
            return 0xFF000000;
        }

        try {
            return Color.parseColor("#" + value);
        } catch (IllegalArgumentException e) {
            return defaultColour;
        }
    }

    public Map<String, String> getColorValues() {
        return colorValues;
    }

    public TextStyle getFont(String fontKey) {
        return fonts.get(fontKey);
    }

    public Map<String, TextStyle> getFonts() {
        return fonts;
    }

    public Map<String, String> getImagePaths() {
        return imagePaths;
    }

    /**
     * Reads imagePaths and caches under the image path itself, unlike createDrawable's key plus
     * height. IOException from the loader propagates to the caller.
     */
    public Drawable getImage(Context context, String key) throws IOException {
        String imagePath = imagePaths.get(key);
        if (imagePath == null || imagePath.length() == 0) {
            return null;
        }

        InputStream inputStream = null;
        Bitmap image = getCachedBitmap(imagePath);

        ResourceLoader loader = this.resourceProvider.create(context);
        // Decodes only on a cache miss with the file present locally. In every other case a miss
        // returns null.
        if (image == null && loader.existsLocally(imagePath) && imagePath.length() > 0) {
            try {
                inputStream = loader.openStream(imagePath);
                image = BitmapFactory.decodeStream(inputStream);
                cacheBitmap(imagePath, image);
            } finally {
                closeQuietly(inputStream);
            }
        }

        if (image != null) {
            return new BitmapDrawable(context.getResources(), image);
        }

        return null;
    }

    public boolean hasColor(String id) {
        return colorValues.containsKey(id);
    }

    public boolean hasFont(String id) {
        return fonts.containsKey(id);
    }

    public void setBackground(Context context, View view, String color) {
        setBackground(context, view, color, 0);
    }

    /**
     * A null drawable leaves the view's current background untouched.
     */
    public void setBackground(Context context, View view, String image, int resizeHeight) {
        Drawable drawable = createDrawable(context, image, resizeHeight);
        if (drawable != null) {
            UiHelper.setViewBackground(view, drawable);
        }
    }

    /**
     * Make the view use the settings specified by the font and apply it to the view. It will change
     * the textSize, apply shadow and set the typeface.
     *
     * @param view
     *            The view where the font specified in the theme should be applied.
     */
    public void applyFont(TextView view, String key) {
        // A key with no TextStyle leaves the view unchanged. The size is applied in sp. The shadow
        // color is another theme key resolved through getColor, so an unknown key gives 0, which
        // is transparent.
        if (view == null || key == null) {
            Log.e(TAG, "Unable to set font " + key + " in view " + view);
            return;
        }

        TextStyle font = fonts.get(key);
        if (font != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.getSize());
            view.setTypeface(font.getTypeface());
            if (font.hasShadow()) {
                view.setShadowLayer((float) font.getShadowRadius(), font.getShadowDx(), font.getShadowDy(),
                        this.getColor(font.getShadowColor()));
            } else {
                // Explicitly set no shadow on the view (if any was present).
                view.setShadowLayer(0, 0, 0, 0);
            }
        }
    }

    public void setStateBackground(Context context, View view, String image) {
        setStateBackground(context, view, image, 0);
    }

    /**
     * Define how the view background changes for different states of focus.
     */
    public void setStateBackground(Context context, View view, String image, int resizeHeight) {
        // With no drawable for the image key, the view is left as it is and no state list is
        // built.
        Drawable imageBackground = createDrawable(context, image, resizeHeight);

        if (imageBackground != null) {
            StateListDrawable stateListDrawable = new StateListDrawable();

            // Add rule for when this is pressed.
            Drawable tint = getDrawable(context, "tint");
            // The pressed-and-enabled rule uses the "tint" color key when defined. It is added
            // before the wildcard because a StateListDrawable uses the first state that matches.
            if (tint != null) {
                stateListDrawable.addState(new int[] {
                        android.R.attr.state_pressed, android.R.attr.state_enabled
                }, tint);
            }

            // The last state should allways be the default which should catch it all.
            stateListDrawable.addState(StateSet.WILD_CARD, imageBackground);
            UiHelper.setViewBackground(view, stateListDrawable);
        }
    }

    /**
     * The cache budget is one eighth of the maximum heap in kilobytes, e.g. 256 MB gives 262144 KB
     * / 8 = 32768 KB. sizeOf also counts in KB so the units match.
     */
    public ThemeManager(Context context, ContextFactory customContextFactory) {
        // Without a custom factory, resources load through DefaultContextFactory.
        resourceProvider = customContextFactory == null ? new DefaultContextFactory()
                : customContextFactory;

        this.context = context.getApplicationContext();
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }
}
