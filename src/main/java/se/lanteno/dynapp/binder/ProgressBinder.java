/*
 * Sets a ProgressBar from a numeric source, scaled against an optional "max" that may itself be a
 * binding expression. With no max, or a max that resolves to null, the bar counts percent out of
 * 100. A parse failure is logged, no progress is set, and the resolved text is still returned.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.content.ContentNode;

public class ProgressBinder implements ViewBinder{

    private static final String TAG = ProgressBinder.class.getSimpleName();

    @Override
    public String bind(Context context, BindingRegistry bindingRegistry, View view, ActionModel data, ContentNode model) {
        ProgressBar progressBar = (ProgressBar) view;
        String resolved = null;
        try {
            resolved = BindingResolver.resolveTextFromSource(context, data.getSource(), model);
            if(resolved != null) {
                double progress = Double.parseDouble(resolved);
                // The null fallback means only a missing "max" key selects the percent branch.
                String resolvedMax = data.getSource().optString("max", null);
                if(resolvedMax == null) {
                    // No max provided, assume percent
                    progressBar.setMax(100);
                    progressBar.setProgress((int) progress);
                } else {
                    String maxString = BindingResolver.resolveTextFromString(context, resolvedMax, model);
                    if(maxString != null) {
                        int max = Integer.parseInt(maxString);

                        // Example: progress 2.5 with max 10 becomes 2500 of 10000, which keeps the
                        // fraction that the int cast would otherwise drop (2.5 to 2).
                        if(max < 100) {
                            // Small max value: upscale both values
                            progress *= 1000;
                            max *= 1000;
                        }
                        progressBar.setMax(max);
                        progressBar.setProgress((int) progress);
                    } else {
                        // Max value cannot be resolved, assume percent
                        progressBar.setMax(100);
                        progressBar.setProgress((int) progress);
                    }
                }
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to bind " + data.getSource() + " to " + data.getViewName());
        }
        return resolved;
    }
}
