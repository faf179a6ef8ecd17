package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

/**
 * Empty view of configurable height for the "space" key.
 */
public class SpaceField extends View implements FormFieldView {

    public SpaceField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return null;
    }

    @Override
    public void setFieldState(FormField field) {
    }

    @Override
    public void init(FormListener listener, JSONObject spec, ContentNode content) {
        // The height is in dp and defaults to 0, giving a zero-height gap.
        int space = spec.optInt("height", 0);
        // Layout params must already exist; the factory inflates with the parent, which supplies
        // them.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = UiHelper.dpToPxRounded(getContext(), space);
    }

    @Override
    public void attachToForm(ThemeManager theme) {
    }

    public static class SpaceFieldFactory implements FieldType {

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.u1, parent, false);
        }

        @Override
        public FormField createField(Context context, JSONObject item, ContentNode content, FormContext formContext) {
            return new ConstantField(context, item, content);
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("space");
        }
    }
}
