package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a Typeface for each asset under "fonts", keyed by file name with its extension.
 */
public class FontCache {

    private Map<String, Typeface> fonts = new HashMap<>();

    /**
     * Loads every font when constructed. An IOException from listing the folder goes to the
     * caller.
     */
    public FontCache(Context context) throws IOException {
        String[] items = context.getResources().getAssets().list("fonts");
        List<String> itemList = Arrays.asList(items);
        for (String filename : itemList) {
            Typeface t = Typeface.createFromAsset(context.getAssets(), "fonts/" + filename);
            if (t != null) {
                fonts.put(filename, t);
            }
        }
    }

    /**
     * Given a filename (with extension), return the corresponding Typeface.
     *
     * @param fileName name of the font asset
     * @return Typeface or null
     */
    public Typeface getFont(String fileName) {
        return fonts.get(fileName);
    }
}
