/*
 * A form row with a checkbox and an optional label that keeps its checked state in sync with a
 * CheckboxField. User taps pass through onCheckedChanged to the field, and the field pushes state
 * and errors back through setChecked and setError. When the config has an "action", the label is
 * underlined and tapping it reports the field's config to the form listener. init stores the
 * config that attachToForm reads, so init must come first.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

public class InputCheckbox extends LinearLayout
	implements FormFieldView, CheckboxField.CheckboxView, CompoundButton.OnCheckedChangeListener
{
	private TextView labelView;
	private CheckBox checkBox;
	/**
	 * Null until setFieldState runs, so checkbox changes before that are not recorded.
	 */
	private CheckboxField controller;
	private JSONObject config;

	public InputCheckbox (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		initViews();
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getContext()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from (getContext());
		inflater.inflate(LayoutIds.input_checkbox, this, true);

		checkBox = findViewById(ViewIds.checkbox);
		labelView = findViewById(ViewIds.label);
	}

	@Override
	public void attachToForm(ThemeManager themeManager)
	{
		// The checkbox text and the separate label have their own colour and font keys, with
		// different theme defaults.
		String textcolorid = config.optString("textcolor", "formText");
		checkBox.setTextColor(themeManager.getColor(textcolorid));

		String fontid = config.optString("font", "formText");
		themeManager.applyFont(checkBox, fontid);

		String labelcolorid = config.optString("labelColor", "label");
		labelView.setTextColor(themeManager.getColor(labelcolorid));

		String labelfontid = config.optString("labelFont", "label");
		themeManager.applyFont(labelView, labelfontid);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// Each change of the checked state, from the user or from setChecked, is forwarded to the
		// field state.
		if (controller != null) {
			controller.setChecked(checked);
		}
	}

	@Override
	public void init(final FormListener formListener, final JSONObject config, ContentNode dataContext)
	{
		this.config = config;

		checkBox.setText(FieldBindingRegistry
			.resolveValue(getContext(), config.optString("text", ""), dataContext));

		String label = FieldBindingRegistry
			.resolveValue(getContext(), config.optString("label", ""), dataContext);

		// An empty resolved label hides the label view completely, and no action handler is
		// installed.
		if (!TextUtils.isEmpty(label)) {
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(label);

			// A null fallback makes a missing "action" skip the click handler. An "action" present
			// but empty still installs it.
			String action = config.optString("action", null);
			if (action != null) {
				labelView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						hideKeyboard();
						// Uses the stored config, which init set above, so the listener gets this
						// field's config.
						formListener.onFormChanged(InputCheckbox.this.config);
					}
				});

				// The underline marks the label as tappable and is added only when an action
				// exists.
				labelView.setPaintFlags(labelView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
		} else {
			labelView.setVisibility(View.GONE);
		}

		// The listener is attached last, after the text is set. Only later changes to the checked
		// state reach the field.
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void setChecked(boolean checked)
	{
		// Changing the state here also triggers onCheckedChanged, which passes the new state back
		// to the field.
		checkBox.setChecked(checked);
	}

	@Override
	public void setError(String error)
	{
		labelView.setError(error);
	}

	@Override
	public void setFieldState(FormField field)
	{
		// The cast requires this field's state to be a CheckboxField, which the factory below
		// creates.
		this.controller = (CheckboxField) field;
	}

	@Override
	public FieldListener getFieldStateListener()
	{
		return this;
	}

	public static class InputCheckboxFactory implements FieldType
	{
		@Override
		public View createView(ViewGroup container, LayoutInflater layoutInflater)
		{
			return layoutInflater.inflate(LayoutIds.form_input_checkbox, container, false);
		}

		@Override
		public FormField createField(
			Context context, JSONObject json, ContentNode dataContext, FormContext formContext)
		{
			return new CheckboxField(context, json, dataContext);
		}

		@Override
		public Set<String> getSupportedKeys()
		{
			return CollectionUtils.setOf(new String[]{"inputcheckbox"});
		}
	}
}
