/*
 * Provides a form field that shows one radio button per entry of the config's "values" array and
 * reports the checked one to a ChoiceField state. init rebuilds the buttons each time and gives
 * button i the view id i, so the checked id the RadioGroup reports equals the entry index passed
 * to setSelectedIndex. setChecked works the other way, checking the button at an index the state
 * pushes. The nested factory pairs this layout with a ChoiceField under "inputradiobutton".
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.JsonUtils;

/**
 * A field that allows the user to select one option in a list by clicking a radio button
 * 
 */
public class InputRadioButton extends LinearLayout implements FormFieldView,
															  ChoiceField.ChoiceFieldView,
															  RadioGroup.OnCheckedChangeListener
{
	private static final String TAG = InputRadioButton.class.getSimpleName();
	
	// Element references
	private TextView labelView;
	private RadioGroup radioGroup;
	
	// Form state
	private JSONObject config;
	/**
	 * The ChoiceField state that receives the selected index; until setFieldState is called,
	 * selections are not reported.
	 */
	private ChoiceField selectionListener;
	
	public InputRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	/**
	 * Initialize the view
	 * 
	 * - Inflate the layout and all sub-views
	 * - Find sub-views
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(LayoutIds.radioButtonContent,this,true);
		radioGroup = (RadioGroup) findViewById(ViewIds.radioGroup);
		labelView = (TextView) findViewById(ViewIds.label);
	}
	
	/**
	 * Style a button view dynamically
	 * @param button the button (radio button with embedded label)
	 * @param colorId the id from the current theme for color
	 * @param fontId the id from the current theme for font
	 */
	@SuppressWarnings("deprecation")
	private void styleButton(RadioButton button, String colorId, String fontId) {
		// Buttons are styled during init, before attachToForm supplies a styler, so the theme is
		// looked up from the context here.
		ThemeManager styler = ThemeManager2.getTheme(getContext());
		button.setTextColor(styler.getColor(colorId));
		styler.applyFont(button, fontId);
	}
	
	@Override
	public void attachToForm(ThemeManager styler) {
		labelView.setTextColor(styler.getColor(config.optString("labelColor", "label")));
		styler.applyFont(labelView, config.optString("labelFont", "label"));
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedId is a button index because init gives each button id i; changes from any other
		// group are ignored.
		if(group == radioGroup && selectionListener != null) {
			selectionListener.setSelectedIndex(checkedId);
		}
	}
	
	@Override
	public void init(FormListener listener, JSONObject config, ContentNode content) {
		this.config = config;
		
		// Only "vertical" changes the layout, switching to a vertical, left-aligned group; any
		// other value keeps the inflated orientation.
		if(config.optString("orientation", null) != null) {
			if("vertical".equals(config.optString("orientation"))) {
				radioGroup.setOrientation(LinearLayout.VERTICAL);
				radioGroup.setGravity(Gravity.LEFT);
			}
		}
		
		// The label is made visible only when the config has a "label" key.
		if(config.optString("label", null) != null) {
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(FieldBindingRegistry.resolveValue(getContext(),
					  										    config.optString("label", ""),
					  										    content));			
		}
			
		String labelColor = config.optString("labelColor", "label");
		String labelFont = config.optString("labelFont", "label");
		
		int margin = UiHelper.dpToPxRounded(getContext(), 15);
		// One params object, with 15 dp left and right margins, is shared by all buttons.
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(getContext(), null);
		params.setMargins(margin, 0, margin, 0);
		
		// Without a "values" array no buttons are created.
		JSONArray values = JsonUtils.getJSONArrayByPath(config, "values");
		
		// The listener is detached while the group is cleared and rebuilt, so these changes are
		// not reported to the state.
		radioGroup.setOnCheckedChangeListener(null);
		radioGroup.removeAllViews();
		radioGroup.clearCheck();
		
		if(values != null) {
			RadioButton[] buttons = new RadioButton[values.length()];
			try {
				// Each entry has to be an object with a "label"; a failure stops the loop but
				// keeps earlier buttons, e.g. an entry 2 lacking "label" leaves buttons 0 and 1.
				for(int i = 0; i < values.length(); ++i) {
					buttons[i] = new RadioButton(getContext());
					buttons[i].setText(FieldBindingRegistry.resolveValue(getContext(),
							  											  values.getJSONObject(i).getString("label"),
							  											  content));
					// The id equals the index, which onCheckedChanged and setChecked both depend
					// on.
					buttons[i].setId(i);
					styleButton(buttons[i], labelColor, labelFont);
					buttons[i].setLayoutParams(params);
					radioGroup.addView(buttons[i]);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse configuration");
			}
		}
		
		// Reattached only after the rebuild, so later user choices reach the state.
		radioGroup.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void setChecked(int buttonIndex) {
		// An index outside the buttons gives null, which fails the instanceof check, so nothing is
		// checked.
		View button = radioGroup.getChildAt(buttonIndex);
		if(button instanceof RadioButton) {
			((RadioButton) button).setChecked(true);
		}
	}
	
	@Override
	public void setError(String message) {
		labelView.setError(message);
	}
	
	@Override
	public void setFieldState(FormField state) {
		this.selectionListener = (ChoiceField) state;
	}
	
	@Override
	public FieldListener getFieldStateListener() {
		return this;
	}
	
	/**
	 * Factory to create new fields and to configure them
	 */
	public static class RadioButtonFactory implements FieldType {

		@Override
		public View createView(ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(LayoutIds.radioButtonField, parent,false);
		}
		
		@Override
		public FormField createField(Context ctx,
									 JSONObject config,
									 ContentNode content,
									 FormContext context)
		{
			// The choice state gets the same config and content, so it can read the same "values"
			// entries.
			return new ChoiceField(ctx, config, content);
		}

		@Override
		public Set<String> getSupportedKeys() {
			return CollectionUtils.setOf(new String[]{"inputradiobutton"});
		}
	}

}
