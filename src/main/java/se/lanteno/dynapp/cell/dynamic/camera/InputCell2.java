/*
 * Extends the text cell config with input settings read from the layout: an input type name,
 * whether editing is allowed, and whether the text is masked. apply sets the keyboard type first,
 * then lets TextCell apply its settings. It then adds hint colour, editability and masking on top.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.views.InputFocusHelper;

public class InputCell2 extends TextCell
{
    /**
     * Maps layout input type names to InputType flags. Variation flags are combined with their
     * class; for example, pin is the number class with the number password variation. Names not in
     * the table fall back to plain text in apply.
     */
    private static final Map<String, Integer> INPUT_TYPES = new HashMap<>();

    static {
        INPUT_TYPES.put("text", InputType.TYPE_CLASS_TEXT);
        INPUT_TYPES.put("email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        INPUT_TYPES.put("phone", InputType.TYPE_CLASS_PHONE);
        INPUT_TYPES.put("password", InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        INPUT_TYPES.put("pin", InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        INPUT_TYPES.put("number", InputType.TYPE_CLASS_NUMBER);
        INPUT_TYPES.put("decimal", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    private String inputType;
    private boolean editable;
    private final boolean secret;

    public InputCell2(Context context, JSONObject layout)
    {
        super(context, layout);

        // default will enable editing
        editable = layout.optBoolean("editable", true);
        inputType  = layout.optString("inputtype", "text");

        secret = layout.optBoolean("secret", false);
    }

    public String getHintColor() {
        JSONObject theme = getTheme();
        if (theme == null) {
            return null;
        }
        return theme.optString("hintcolor", null);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager tm)
    {
        if (!(view instanceof EditText)) {
            throw new RuntimeException("Trying to apply " + InputCell2.class.getSimpleName() + " to " + view);
        }

        EditText editText = (EditText)view;

        Integer it = INPUT_TYPES.get(inputType);
        // Set before super.apply, so any settings TextCell.apply makes to the same EditText come
        // after the input type.
        editText.setInputType(it != null ? it : InputType.TYPE_CLASS_TEXT);

        super.apply(view, layoutParams, tm);

        String hintColor = getHintColor();

        if (hintColor != null) {
            editText.setHintTextColor(tm.getColor(hintColor));
        }

        // InputFocusHelper is called only for non-editable cells, with false. Editable cells keep
        // the EditText's default input state.
        if (!editable) {
            InputFocusHelper.setInputEnabled(editText, editable);
        }

        // Masking is separate from the input type. A number field with secret set to true keeps
        // its numeric keyboard but shows masked characters.
        if (secret) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
}
