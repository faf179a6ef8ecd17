/*
 * Form field view for text entry of several kinds (pin, phone, text, number, amount, decimal
 * number), with a label, an optional clear icon and hidden-entry support, backed by a TextField2
 * state. The factory maps all six type keys to one layout and one TextField2. init reads the
 * editable and secret flags and fills in the label, the hint and any text the field state already
 * holds. It then sets the keyboard input type from the config type. Each text change is sent whole
 * to the field state and toggles the clear icon. init must run before attachToForm, which reads
 * the stored config.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class InputTextField extends RelativeLayout implements FormFieldView, TextWatcher,
        TextField2.TextFieldListener {

    private TextView labelView;
    private EditText editText;
    private ImageView clearIcon;

    private TextField2 fieldState;

    private JSONObject config;
    /**
     * Taken from the editable config flag: only editable fields show and hide the clear icon as
     * the text changes.
     */
    private boolean clearable;
    /**
     * Read in init before setType, which adds an extra input-type flag based on it.
     */
    private boolean secret;

    public InputTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public static class InputTextFieldFactory implements FieldType {

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            View view = inflater.inflate(LayoutIds.INPUT_TEXT_FIELD, parent, false);
            return view;
        }

        @Override
        public FormField createField(Context context, JSONObject json, ContentNode node, FormContext formContext) {
            return new TextField2(context, json, node, formContext);
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("inputpin",
                    "inputphone",
                    "inputtext",
                    "inputnumber",
                    "inputamount",
                    "inputdecimalnumber");
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.INPUT_TEXT_FIELD_CONTENT, this, true);

        labelView = (TextView) findViewById(ViewIds.LABEL);
        editText = (EditText) findViewById(ViewIds.VALUE);
        // The watcher is attached before init, so text set during init is already forwarded to
        // fieldState and already updates the clear icon.
        editText.addTextChangedListener(this);
        clearIcon = (ImageView) findViewById(ViewIds.CLEAR_ICON);
        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearText();
            }
        });
    }

    /**
     * Each type key maps to an integer that is passed directly to setInputType; an unknown or
     * empty type keeps the layout's input type. When secret is set, one extra flag is ORed in
     * depending on which low bit is set. For example, "inputtext" gives 1, 1 & 1 is non-zero, so
     * the result is 1 | 0x80 = 129, while "inputnumber" gives 2 | 0x10 = 18. Bit 0 is tested
     * first, so a value of 3 takes the 0x80 branch.
     */
    private void setType(String type) {
        if ("inputpin".equals(type)) {
            editText.setInputType(18);
        } else if ("inputnumber".equals(type)) {
            editText.setInputType(2);
        } else if ("inputphone".equals(type)) {
            editText.setInputType(3);
        } else if ("inputamount".equals(type)) {
            editText.setInputType(8194);
        } else if ("inputdecimalnumber".equals(type)) {
            editText.setInputType(12290);
        } else if ("inputtext".equals(type)) {
            editText.setInputType(1);
        }

        int cur = editText.getInputType();
        if (secret) {
            if ((cur & 1) != 0) {
                cur = cur | 0x80;
            } else if ((cur & 2) != 0) {
                cur = cur | 0x10;
            }
            editText.setInputType(cur);
        }
    }

    @Override
    public void setText(String text) {
        editText.setText(text);
    }

    @Override
    public void attachToForm(ThemeManager manager) {
        labelView.setTextColor(manager.getColor(config.optString("labelColor", "label")));
        manager.applyFont(labelView, config.optString("labelFont", "label"));
        editText.setTextColor(manager.getColor(config.optString("valueColor", "value")));
        manager.applyFont(editText, config.optString("valueFont", "value"));
        // The clear icon is tinted with the value text colour.
        clearIcon.setColorFilter(manager.getColor(config.optString("valueColor", "value")));
        Drawable background = ViewStyler.createRoundedBackground(getContext(),
                manager.getColor("inputBackground"),
                manager.getColor("inputBorder"),
                UiHelper.dpToPxRounded(getContext(), 5));
        UiHelper.setViewBackground(this, background);
    }

    public void clearText() {
        // Empties the EditText. Through onTextChanged this sends "" to fieldState and, for
        // clearable fields, hides the icon.
        editText.setText("");
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (fieldState != null) {
            fieldState.setTextSilently(charSequence.toString());
        }

        if (clearable) {
            // The icon shows only while there is text: typing "a" shows it, and deleting that
            // character hides it again.
            clearIcon.setVisibility(charSequence.length() == 0 ? GONE : VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode contentNode) {
        this.config = config;

        // Both editing and the clear-icon behaviour depend on this single editable flag, which
        // defaults to true, and it is read before the text is set below.
        clearable = config.optBoolean("editable", true);
        if (!clearable) {
            editText.setEnabled(false);
            editText.setFocusable(false);
        }

        secret = config.optBoolean("secret", false);

        String rawLabel = config.optString("label", "");
        labelView.setText(FieldBindingRegistry.resolveValue(getContext(), rawLabel, contentNode));
        String rawHint = config.optString("hint", "");
        editText.setHint(FieldBindingRegistry.resolveValue(getContext(), rawHint, contentNode));
        // Restores text the field state already holds when the state was attached before init.
        if (fieldState != null) {
            editText.setText(fieldState.getText());
        }
        // optString with no fallback returns an empty string when the key is missing, and that
        // matches no branch in setType.
        String type = config.optString("type");
        setType(type);
    }

    @Override
    public void setError(String errorMessage) {
        editText.setError(errorMessage);
    }

    @Override
    public void setFieldState(FormField field) {
        fieldState = (TextField2) field;
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }
}
