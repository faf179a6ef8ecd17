/*
 * Declares a lookup of a drawable by resource id with two tint values.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;

public interface IconProvider {
    public Drawable getDrawable(int res, int tint, int secondaryTint);
}
