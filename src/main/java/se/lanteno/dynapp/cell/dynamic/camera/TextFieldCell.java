/*
 * Configures a multi-line text field hosted in a ScrollableEditCell. Text, maximum lines, font key
 * and colour key come from a TextCell built on the same layout. Alignment, editability and hint
 * colour come from this config's own layout and theme. apply and applyBackground both work on the
 * inner EditText, not on the scroll container.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class TextFieldCell extends ViewConfig {
    private final TextCell textCell;
    private final int gravity;
    private final boolean editable;

    public TextFieldCell(Context context, JSONObject layout, TextCell textCell)
    {
        super(context, layout);
        this.textCell = textCell;
        gravity = parseAlignment(layout);
        // default will enable editing
        editable = layout.optBoolean("editable", true);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager tm) {
        super.apply(view, layoutParams, tm);

        if (!(view instanceof ScrollableEditCell)) {
            throw new RuntimeException("Trying to apply " + TextFieldCell.class.getSimpleName() + " to " + view);
        }

        EditText editText = ((ScrollableEditCell) view).getEditText();

        editText.setGravity(gravity);
        // A max line count of 0 leaves the EditText's own limit in place.
        if (textCell.getMaxLines() != 0) {
            editText.setMaxLines(textCell.getMaxLines());
        }

        // Text is resolved through BindingResolver before it is set. Empty or null text leaves the
        // field as it is.
        if (!TextUtils.isEmpty(textCell.getText())) {
            editText.setText(BindingResolver.resolveTextFromString(view.getContext(), textCell.getText(), null));
        }

        if (!editable) {
            // Input type 0 removes keyboard input, and focusable false stops the field from taking
            // focus. setSingleLine(false) still runs afterwards.
            editText.setInputType(0);
            editText.setFocusable(false);
        }

        String hintColor = getHintColor();

        if (hintColor != null) {
            editText.setHintTextColor(tm.getColor(hintColor));
        }

        // To make sure multiline is enabled
        editText.setSingleLine(false);
    }

    @Override
    public void applyBackground(View view, ThemeManager tm) {
        super.applyBackground(view, tm);

        // The cast assumes the same ScrollableEditCell that apply checks. Font and text colour go
        // on the inner EditText.
        EditText editText = ((ScrollableEditCell) view).getEditText();

        tm.applyFont(editText, textCell.getFontKey());
        editText.setTextColor(tm.getColor(textCell.getColorKey()));
    }

    protected int parseAlignment(JSONObject layout)
    {
        // Maps center to CENTER_HORIZONTAL and right to RIGHT. Any other value, including a
        // missing key, gives LEFT.
        String alignment = layout.optString("alignment", null);
        if ("center".equals(alignment)) {
            return Gravity.CENTER_HORIZONTAL;
        }
        else if ("right".equals(alignment)) {
            return Gravity.RIGHT;
        }
        else {
            return Gravity.LEFT;
        }
    }

    public String getHintColor() {
        JSONObject theme = getTheme();
        if (theme == null) {
            return null;
        }
        return theme.optString("hintcolor", null);
    }
}
