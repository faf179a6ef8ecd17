/*
 * Form field view that shows a label above a drawable signature pad and links that pad to a
 * SignatureField state object. The nested factory inflates the outer layout and creates the
 * SignatureField for the "inputsignature" key, and the view's constructor inflates its inner
 * content. init must run before attachToForm, because init stores the config that attachToForm
 * reads for the label colour and font. setFieldState hands the SignatureView to the field state,
 * and setValue loads a stored signature string back into the pad.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.views.SignatureView;

public class InputSignature extends FrameLayout implements FormFieldView, SignatureField.SignatureFieldListener {

    private TextView labelView;
    private SignatureView signatureView;

    private SignatureField fieldState;

    public InputSignature(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private JSONObject config;

    public static class InputSignatureFactory implements FieldType {

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            // The parent is used only for layout parameters; attachToRoot is false, so the caller
            // adds the returned view itself.
            View view = inflater.inflate(LayoutIds.INPUT_SIGNATURE, parent, false);
            return view;
        }

        @Override
        public FormField createField(Context context, JSONObject json, ContentNode node, FormContext formContext) {
            return new SignatureField(context, json, node, formContext);
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("inputsignature");
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The two-argument inflate with a non-null root attaches the content to this FrameLayout,
        // so findViewById below can find its children.
        inflater.inflate(LayoutIds.INPUT_SIGNATURE_CONTENT, this);

        signatureView = (SignatureView) findViewById(ViewIds.SIGNATURE_VIEW);
        labelView = (TextView) findViewById(ViewIds.LABEL);
    }

    @Override
    public void attachToForm(ThemeManager manager) {
        int labelColor = manager.getColor(config.optString("labelColor", "itemLabel"));
        labelView.setTextColor(labelColor);

        String labelFont = config.optString("labelFont", "itemLabel");
        manager.applyFont(labelView, labelFont);

        // The pad colours come from fixed theme keys, not from the field config.
        signatureView.setSignatureColor(manager.getColor("brushColor"));
        signatureView.setSignatureBackgroundColor(manager.getColor("signatureBackground"));

    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode contentNode) {
        this.config = config;

        // Height is given in dp, so a value of 150 becomes 150 dp converted to rounded pixels. A
        // missing, zero or negative value keeps the layout's own height.
        int height = config.optInt("height", -1);
        if (height > 0) {
            // The cast requires the pad's parent in the inflated content to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) signatureView.getLayoutParams();
            params.height = UiHelper.dpToPxRounded(getContext(), height);
            signatureView.setLayoutParams(params);
        }

        String rawLabel = config.optString("label", "");
        String label = FieldBindingRegistry.resolveValue(getContext(), rawLabel, contentNode);
        labelView.setText(label);
    }

    @Override
    public void setFieldState(FormField field) {
        fieldState = (SignatureField) field;
        // The field state becomes the pad's update listener, so drawing changes reach it directly.
        // It also receives a reference to the pad itself.
        signatureView.setSignatureUpdatedListener(fieldState);
        if (fieldState != null) {
            fieldState.attachSignatureView(signatureView);
        }
    }

    @Override
    public void setValue(String value) {
        // A null value leaves whatever is already drawn on the pad.
        if (value == null) {
            return;
        }
        signatureView.loadSignature(value, true);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

}
