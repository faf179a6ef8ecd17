/*
 * Form field view for free text entry with a label and an EditText, backed by a ValidatedTextField
 * state that the factory creates for the "inputtextarea" key. init stores the config, applies the
 * editable flag, label and hint, and then registers the view as its own TextWatcher. After that,
 * every edit is passed to the field state as the full text. setInputText and setErrorText are the
 * listener callbacks that put text and validation errors into the EditText. init must run before
 * attachToForm, which reads the stored config.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class InputTextArea extends RelativeLayout implements FormFieldView, ValidatedTextField.ValidatedTextFieldListener, TextWatcher {

    private TextView labelView;
    private EditText editText;

    private ValidatedTextField fieldState;

    private JSONObject config;

    public InputTextArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public void setInputText(String text) {
        // Once init has registered the TextWatcher, this also reaches onTextChanged, so the new
        // text is sent to fieldState as well.
        editText.setText(text);
    }

    public static class InputTextAreaFactory implements FieldType {

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            View view = inflater.inflate(LayoutIds.INPUT_TEXT_AREA, parent, false);
            return view;
        }

        @Override
        public FormField createField(Context context, JSONObject json, ContentNode node, FormContext formContext) {
            ValidatedTextField validatedTextField = new ValidatedTextField(context, json,
                    node, formContext);
            return validatedTextField;
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("inputtextarea");
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.INPUT_TEXT_AREA_CONTENT, this, true);

        labelView = (TextView) findViewById(ViewIds.LABEL);
        editText = (EditText) findViewById(ViewIds.VALUE);
    }

    @Override
    public void attachToForm(ThemeManager manager) {
        labelView.setTextColor(manager.getColor(config.optString("labelColor", "label")));
        manager.applyFont(labelView, config.optString("labelFont", "label"));
        editText.setTextColor(manager.getColor(config.optString("valueColor", "value")));
        manager.applyFont(editText, config.optString("valueFont", "value"));
        // Builds a background from the theme's inputBackground and inputBorder colours and a 5 dp
        // measure converted to pixels. It is applied to the whole view, not just the EditText.
        Drawable background = ViewStyler.createRoundedBackground(getContext(),
                manager.getColor("inputBackground"),
                manager.getColor("inputBorder"),
                UiHelper.dpToPxRounded(getContext(), 5));
        UiHelper.setViewBackground(this, background);
    }

    @Override
    public void setErrorText(String text) {
        // Uses EditText's built-in error indicator; passing null clears it.
        editText.setError(text);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Runs on every change, and the state always receives the whole current text rather than
        // the changed range.
        if (fieldState != null) {
            fieldState.setTextSilently(charSequence.toString());
        }
    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode contentNode) {
        this.config = config;

        // optString turns a JSON boolean false into "false", so both the string and the boolean
        // form disable editing. Any other value, or no value, leaves the field editable.
        String editable = config.optString("editable", null);
        if (editable != null && editable.equals("false")) {
            editText.setEnabled(false);
            editText.setFocusable(false);
        }

        String rawLabel = config.optString("label", "");
        String label = FieldBindingRegistry.resolveValue(getContext(), rawLabel, contentNode);
        // An empty resolved label removes the label view from the layout instead of leaving a
        // blank gap.
        if (!TextUtils.isEmpty(label)) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(label);
        } else {
            labelView.setVisibility(View.GONE);
        }
        String rawHint = config.optString("hint", "");
        editText.setHint(FieldBindingRegistry.resolveValue(getContext(), rawHint, contentNode));

        // The watcher is registered last, so any text present before this point is not forwarded
        // to fieldState.
        editText.addTextChangedListener(this);
    }

    @Override
    public void setFieldState(FormField field) {
        // A null field is accepted; in that case onTextChanged forwards nothing.
        fieldState = ((ValidatedTextField) field);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }
}
