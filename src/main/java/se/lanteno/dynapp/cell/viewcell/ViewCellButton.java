/*
 * A text view styled and wired as a button from a JSON configuration. setConfiguration stores the
 * configuration, applies theme colors, font and a rounded background, then loads optional content,
 * builds an action from the configuration and that content, and attaches a click listener only
 * when the action is available. The label is resolved against the same content. A null
 * configuration still gets the default style but clears the listener and the text.
 */
package se.lanteno.dynapp.cell.viewcell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.Configurable;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;

public class ViewCellButton extends AppCompatTextView implements Configurable {

    /**
     * Kept as a field because applyStyle reads it rather than taking it as a parameter.
     */
    private JSONObject configuration;
    /**
     * Content built from the "content" key; null when the key is absent or reading or parsing
     * fails.
     */
    private ContentNode content;
    
    private static final String logTag = ViewCellButton.class.getSimpleName();

    public ViewCellButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void loadContent(final JSONObject configuration) {
        // Cleared first so content from an earlier configuration never survives a failed or empty
        // load.
        content = null;

        // A null fallback plus TextUtils.isEmpty makes a missing key and an empty string behave
        // the same.
        String contentValue = configuration.optString("content", null);

        if (!TextUtils.isEmpty(contentValue)) {
            try {
                ResourceLoader loader = new ResourceLoader(getContext());

                // The value is treated as a local resource name when the loader finds it,
                // otherwise as inline JSON text; any read or parse failure is logged and leaves
                // content null.
                if (loader.existsLocally(contentValue)) {
                    content = new JsonNode(loader.readVerifiedString(contentValue));
                } else {
                    // Fall back to the raw value.
                    content = new JsonNode(contentValue);
                }
            } catch (IOException e) {
                Log.w(logTag, "Could not read content", e);
            } catch (JSONException e) {
                Log.w(logTag, "Could not parse json content", e);
            }
        }
    }

    /**
     * Each style key falls back to a default theme identifier when the configuration is null or
     * lacks the key, so a bare button still gets a full style.
     */
    private void applyStyle() {
        //Lets get theme
        ThemeManager theme = ThemeManager2.getTheme(getContext());

        // Try to read style from configuration. Fallback to default is read if not set

        final String textColorIdentifier = configuration == null ? "buttonText" : configuration.optString("textcolor", "buttonText");
        final String fontConstant = configuration == null ?"buttonText" :  configuration.optString("font", "buttonText");
        final String colorIdentifier = configuration == null ? "button" : configuration.optString("color", "button");
        final String pressedColorIdentifier = configuration == null ? "buttonPressed" : configuration.optString("pressedColor", "buttonPressed");
        // The radius is in dp, default 5, and is converted to pixels only when the drawable is
        // built.
        final int cornerRadius = configuration == null ? 5 :  configuration.optInt("buttoncornerradius", 5);

        setTextColor(theme.getColor(textColorIdentifier));
        theme.applyFont(ViewCellButton.this, fontConstant);

        final int color = theme.getColor(colorIdentifier);
        final int pressedColor = theme.getColor(pressedColorIdentifier);
        // Each color array holds the same color twice, so neither gradient changes color along
        // TOP_BOTTOM; the second array uses the color read from "pressedColor".
        final Drawable backgroundDrawable = ViewStyler.createPressedBackground(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { color, color }, new int[] { pressedColor, pressedColor },  UiHelper.dpToPxRounded(getContext(), cornerRadius));

        UiHelper.setViewBackground(this, backgroundDrawable);
    }

    @Override
    public void setConfiguration(final JSONObject configuration) {
        this.configuration = configuration;

        // Must follow the field assignment, since applyStyle reads this.configuration.
        applyStyle();

        if (configuration != null) {
            // Content is loaded before the action is built so the builder and the label both see
            // the current content, which may be null.
            loadContent(configuration);

            ActionBuilder builder = new ActionBuilder();
            builder.applyLegacyJson(getContext(), configuration, content);
            builder.setContentObject(content);
            Action action = builder.build(getContext());
            // When the action is unavailable any listener from an earlier configuration is
            // removed, so an old action cannot fire.
            if (action.isAvailable(getContext())) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.execute(getContext());
                    }
                });
            } else {
                setOnClickListener(null);
            }
            
            // A missing "label" passes null to the resolver together with the content loaded
            // above.
            CharSequence label = BindingResolver.resolveTextFromString(getContext(), configuration.optString("label", null), content);
            setText(label);
        } else {
            setOnClickListener(null);
            setText("");
        }
    }
}
