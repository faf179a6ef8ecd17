/*
 * Holds a resolved Typeface, a text size and drop-shadow settings read from a JSON style. fromJson
 * reads the size, a comma-separated family list and the shadow keys. It resolves each family
 * through resolveTypeface until one succeeds, converts the shadow values from dp to pixels, and
 * keeps defaults for anything that fails to parse. hasShadow tells callers whether the shadow
 * values should be applied.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TextStyle
{
    private static final String TAG = TextStyle.class.getSimpleName();

	private final Typeface typeface;
	private final float size;

    private double shadowRadius;
    private String shadowColor;
    private int shadowDx;
    private int shadowDy;
	
	public TextStyle(Typeface typeface, float size, double shadowRadius, String shadowColor, int shadowDy, int shadowDx) {
		this.typeface = typeface;
		this.size = size;
		this.shadowRadius = shadowRadius;
		this.shadowColor = shadowColor;
		this.shadowDx = shadowDx;
		this.shadowDy = shadowDy;
	}

    /**
     * A name containing a dot is first looked up in the font cache; if that finds nothing, or
     * there is no dot, the name must equal one of the twelve built-in keys. Null signals no match,
     * so the caller can try the next family.
     */
    private static Typeface resolveTypeface(FontCache fontCache, String fontFamily)
    {
        if (fontFamily.contains("."))
        {
            Typeface dynamic = fontCache.getFont(fontFamily);
            if (dynamic != null)
            {
                return dynamic;
            }
        }

        // Standard keys
        if ("sans-serif".equals(fontFamily))
        {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }
        else if ("sans-serif-bold".equals(fontFamily))
        {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        }
        else if ("sans-serif-italic".equals(fontFamily))
        {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
        }
        else if ("sans-serif-bolditalic".equals(fontFamily))
        {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
        }
        else if ("serif".equals(fontFamily))
        {
            return Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        }
        else if ("serif-bold".equals(fontFamily))
        {
            return Typeface.create(Typeface.SERIF, Typeface.BOLD);
        }
        else if ("serif-italic".equals(fontFamily))
        {
            return Typeface.create(Typeface.SERIF, Typeface.ITALIC);
        }
        else if ("serif-bolditalic".equals(fontFamily))
        {
            return Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
        }
        else if ("monospace".equals(fontFamily))
        {
            return Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        }
        else if ("monospace-bold".equals(fontFamily))
        {
            return Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        }
        else if ("monospace-italic".equals(fontFamily))
        {
            return Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
        }
        else if ("monospace-bolditalic".equals(fontFamily))
        {
            return Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
        }

        // Could not resolve
        return null;
    }

	/**
	 * Size defaults to 14 and the typeface to Typeface.DEFAULT. A missing or non-numeric size or
	 * family is logged and its default kept, while the remaining keys are still read.
	 */
	public static TextStyle fromJson(Context context, FontCache fontCache, JSONObject json) {
		Typeface typeface = Typeface.DEFAULT;
		float size = 14f;

        try
        {
            size = (float) json.getDouble("size");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Unable to parse font size " + json.optDouble("size"), e);
        }

        try
        {
			String fontFamilies = json.getString("family");
            // Spaces are removed before splitting, so "custom.ttf, serif-bold" gives [custom.ttf,
            // serif-bold]. If the cache has no custom.ttf, serif bold is used; if no entry
            // resolves, the default stays.
            String[] families = fontFamilies.replace(" ", "").split(",");
			for (String family : families) {
                Typeface resolved = resolveTypeface(fontCache, family);
				if (resolved != null) {
					typeface = resolved;
					break;
				}
			}
		} catch (JSONException e) {
		    Log.e(TAG, "Unable to parse font family " + json.optString("family"), e);
		}

        // The shadow radius is capped at 25 pixels.
        int shadowRadius = Math.min(25, UiHelper.dpToPx(context, json.optDouble("shadowradius", 0.0)));
        // A missing color stays null, which on its own keeps hasShadow false.
        String shadowColor = json.optString("shadowcolor", null);
        // Without explicit keys the shadow is offset 2 dp down and not sideways; dpToPx returns
        // whole pixels.
        int dy = UiHelper.dpToPx(context, json.optDouble("shadowdy", 2));
        int dx = UiHelper.dpToPx(context, json.optDouble("shadowdx", 0.0));

		return new TextStyle(typeface, size, shadowRadius, shadowColor, dy, dx);
	}

    public String getShadowColor()
    {
        return this.shadowColor;
    }

    public int getShadowDx()
    {
        return this.shadowDx;
    }

    public int getShadowDy()
    {
        return this.shadowDy;
    }

    public double getShadowRadius()
    {
        return this.shadowRadius;
    }

	public float getSize() {
		return size;
	}

	public Typeface getTypeface() {
		return typeface;
	}
	
	public boolean hasShadow() {
	    // The small threshold treats a near-zero radius as no shadow, so the default radius of 0
	    // from fromJson gives no shadow.
	    return shadowRadius > 0.01 && shadowColor != null;
	}
}
