/*
 * Turns a parsed child configuration into layout params with margins for its parent container.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.view.ViewGroup;

public interface LayoutParamsProvider {
    ViewGroup.MarginLayoutParams createLayoutParams(Context context);
}
