/*
 * Gives a CameraView its barcode filter config from the "config" entry of an action's source JSON.
 * The entry is either an inline object or the name of a locally stored resource. An inline object
 * is first resolved through BindingResolver, and its text is parsed as JSON or, failing that,
 * treated as a resource name. Resources are read with ResourceLoader. A missing resource or
 * unparsable JSON yields an empty JSONObject, which makes a filter with no patterns that accepts
 * every barcode. The binder returns an empty string.
 */
package se.lanteno.dynapp

import android.content.Context
import android.util.Log
import android.view.View
import org.json.JSONException
import org.json.JSONObject
import se.lanteno.dynapp.binder.BindingResolver
import se.lanteno.dynapp.binder.ViewBinder
import se.lanteno.dynapp.cell.dynamic.camera.CameraView
import se.lanteno.dynapp.content.ContentNode
import java.io.IOException

class CameraConfigBinder: ViewBinder {

    private val tag = CameraConfigBinder::class.java.simpleName

    @Throws(IOException::class)
    private fun loadConfig(context: Context, name: String): JSONObject {
        val resourceLoader = ResourceLoader(context)
        if (!resourceLoader.existsLocally(name)) {
            return JSONObject()
        } else {
            try {
                val config = resourceLoader.readVerifiedString(name)
                return JSONObject(config)
            } catch (exception: JSONException) {
                Log.e(tag, "Could not resolve config", exception)
                return JSONObject()
            }
        }
    }

    override fun bind(context: Context?,
                      bindingRegistry: BindingRegistry?,
                      view: View?,
                      action: ActionModel?,
                      scopeNode: ContentNode?): String {
        // The action must not be null. When its source is null, the view keeps whatever filter it
        // already had.
        val source = action!!.source

        if (source != null) {
            val definitionOfConfig = source.optJSONObject("config")

            // optJSONObject gives null both for a missing key and for a string value, so a plain
            // string is taken as a file name.
            if (definitionOfConfig == null) {
                // Load JSON from file path
                val fileName = source.optString("config")
                if (fileName != null) {
                    (view as CameraView).setConfig(loadConfig(context as Context, fileName))
                }
            } else {
                // Inline config definition, needs to be resolved
                val configValue = BindingResolver.resolveTextFromString(context,
                        definitionOfConfig.toString(), scopeNode)
                // If the resolved text is not valid JSON but contains "config", it is used as a
                // file name. A view that is not a CameraView throws ClassCastException.
                try {
                    (view as CameraView).setConfig(JSONObject(configValue))
                } catch (exception: JSONException) {
                    if (configValue.contains("config")) {
                        // Load JSON from file path
                        (view as CameraView).setConfig(loadConfig(context as Context, configValue))
                    } else {
                        // Text that is neither JSON nor a resource name leaves the view with an
                        // empty config, which accepts every barcode.
                        Log.e(tag, "Could not resolve config", exception)
                        (view as CameraView).setConfig(JSONObject())
                    }
                }
            }
        }

        return ""
    }

}
