/*
 * Form row that displays static text from the spec, optionally with an icon and a tap action. init
 * sets the alignment and resolves the text and the icon name against the content node. When the
 * spec has an action, init makes the whole row clickable, so a tap hides the soft keyboard and
 * hands the spec to the form listener. attachToForm then styles the text from the spec stored by
 * init, so the two must run in that order. The row keeps no field state and pairs with a
 * ConstantField.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.ViewUtils;

public class TextField extends LinearLayout implements FormFieldView {

    private static final String TAG = TextField.class.getSimpleName();

    private TextView label2;
    private ImageView icon;

    private JSONObject config;
    private FormListener actionListener;

    public TextField(Context context, AttributeSet attrs) {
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

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this view's window token, so the keyboard is hidden for the window the row sits in.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.E1, this, true);

        label2 = findViewById(ViewIds.Y3);
        icon = findViewById(ViewIds.r2);
    }

    @Override
    public void attachToForm(ThemeManager theme) {
        // Text colour and font default to the formText theme tokens.
        String token = config.optString("textcolor", "formText");
        int textColor = theme.getColor(token);
        label2.setTextColor(textColor);
        token = config.optString("font", "formText");
        theme.applyFont(label2, token);
        ViewUtils.setSelectableBackground(getContext(), theme, this, 0);
    }

    @Override
    public void init(FormListener listener, JSONObject spec, ContentNode content) {
        this.actionListener = listener;
        this.config = spec;

        // Alignment is matched case-insensitively; a missing or unrecognised value falls back to
        // START.
        String align = config.optString("align", null);
        if (align == null) {
            label2.setGravity(Gravity.START);
        } else if ("center".equals(align.toLowerCase())) {
            label2.setGravity(Gravity.CENTER);
        } else if ("left".equals(align.toLowerCase())) {
            label2.setGravity(Gravity.LEFT);
        } else if ("right".equals(align.toLowerCase())) {
            label2.setGravity(Gravity.RIGHT);
        } else {
            label2.setGravity(Gravity.START);
        }

        // the value is shown as the text
        String labelValue = config.optString("value", "");
        labelValue = FieldBindingRegistry.resolveValue(getContext(), labelValue, content);
        label2.setText(labelValue);

        // if icon set, load it
        String iconName = config.optString("icon", "");
        iconName = FieldBindingRegistry.resolveValue(getContext(), iconName, content);
        // The icon is hidden up front and shown only once a locally stored resource loads. An
        // empty name, a missing file or an IOException all leave it hidden.
        if (iconName != null && iconName.length() > 0) {
            icon.setVisibility(GONE);
            ResourceLoader loader = new ResourceLoader(getContext());
            if (loader.existsLocally(iconName)) {
                try {
                    icon.setImageURI(loader.getUri(iconName));
                    icon.setVisibility(VISIBLE);
                } catch (IOException e) {
                    Log.e(TAG, "Could not load icon", e);
                }
            }
        } else {
            icon.setVisibility(GONE);
        }

        // if action specified, mark this field as react to tap, and add callback
        String action = config.optString("action", null);
        // Without an action key, the else branch removes the click listener and the underline,
        // undoing what an earlier init on the same view may have set.
        if (action != null) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // The whole spec is passed on, so the listener can read the action from it.
                    actionListener.onFormChanged(config);
                }
            });

            // give the tap target a minimum size
            this.setMinimumHeight(UiHelper.dpToPxRounded(getContext(), 48));
            this.setMinimumWidth(UiHelper.dpToPxRounded(getContext(), 48));
            // Adds the underline to the existing paint flags, keeping anti-aliasing.
            label2.setPaintFlags(label2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            this.setOnClickListener(null);
            label2.setPaintFlags(label2.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * Maps the spec key text to this row's layout and a ConstantField state.
     */
    public static class TextFieldFactory implements FieldType {
        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.D1, parent, false);
        }

        @Override
        public FormField createField(Context context, JSONObject item, ContentNode content, FormContext formContext) {
            return new ConstantField(context, item, content);
        }

        @Override
        public Set<String> getSupportedKeys() {
            return CollectionUtils.setOf("text");
        }
    }

}
