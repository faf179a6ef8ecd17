/*
 * Applies the base view config, then colors a DropdownSpinner's arrow from the theme's
 * "dropdownarrow" entry, with black passed to getColorOrDefault as the default.
 */
package se.lanteno.dynapp.cell.dynamic.collection

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import se.lanteno.dynapp.ThemeManager
import se.lanteno.dynapp.cell.dynamic.ViewConfig

/**
 * A null context or config throws here through !!.
 */
class SpinnerCell(context: Context?, config: JSONObject?) : ViewConfig(context!!, config!!) {
    override fun apply(view: View?, params: ViewGroup.LayoutParams?, themeManager: ThemeManager?) {
        super.apply(view, params, themeManager)
        val arrowColor = theme?.optString("dropdownarrow")
        (view as DropdownSpinner).setArrowColor(themeManager!!.getColorOrDefault(arrowColor, Color.BLACK))
    }
}
