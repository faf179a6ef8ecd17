/*
 * Read-only form row that shows a label and a value, both taken from the spec and resolved against
 * the content node. It holds no editable state: getFieldStateListener returns null, setFieldState
 * ignores its argument, and the factory pairs the row with a ConstantField. init stores the spec
 * that attachToForm later reads for colours and fonts, so init has to come first.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class ItemField extends RelativeLayout implements FormFieldView {

    private TextView label2;
    private TextView value;

    private JSONObject config;

    public ItemField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public FieldListener getFieldStateListener() {
        return null;
    }

    @Override
    public void setFieldState(FormField field) {
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.K0, this, true);

        label2 = findViewById(ViewIds.D2);
        value = findViewById(ViewIds.m4);
    }

    @Override
    public void attachToForm(ThemeManager theme) {
        // Theme tokens default to itemLabel and itemValue when the spec gives no colour or font
        // keys.
        int labelColor = theme.getColor(config.optString("labelColor", "itemLabel"));
        label2.setTextColor(labelColor);
        theme.applyFont(label2, config.optString("labelFont", "itemLabel"));
        int valueColor = theme.getColor(config.optString("valueColor", "itemValue"));
        value.setTextColor(valueColor);
        theme.applyFont(value, config.optString("valueFont", "itemValue"));
    }

    @Override
    public void init(FormListener listener, JSONObject spec, ContentNode content) {
        this.config = spec;

        String labelValue = config.optString("label", "");
        // Label and value may both be bindings resolved against the content node, and missing keys
        // show as empty text.
        labelValue = FieldBindingRegistry.resolveValue(getContext(), labelValue, content);
        label2.setText(labelValue);
        String itemValue = config.optString("value", "");
        itemValue = FieldBindingRegistry.resolveValue(getContext(), itemValue, content);
        value.setText(itemValue);
    }

    /**
     * Maps the spec key item to this row's layout and a ConstantField state.
     */
    public static class ItemFieldFactory implements FieldType {
        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.J0, parent, false);
        }

        @Override
        public FormField createField(Context context, JSONObject item, ContentNode content, FormContext formContext) {
            return new ConstantField(context, item, content);
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("item");
        }
    }
}
