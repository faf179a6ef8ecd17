/*
 * A form button that themes itself from its JSON config and, when tapped, runs optional checks
 * before reporting its config to the form listener. init must run before attachToForm, because
 * attachToForm reads the stored config. A tap first hides the keyboard. It then stops if
 * "validatefields" is set and the listener reports the form invalid. Next it stops, showing a
 * message dialog, if a validator loaded from a local file rejects the form JSON. Only when every
 * check passes does it call onFormChanged with this button's config.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.dialogs.MessageDialogFragment;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.view.form.validation.JsonValidator;
import se.lanteno.dynapp.view.form.validation.JsonValidatorFactory;

public class ButtonField extends androidx.appcompat.widget.AppCompatButton
        implements FormFieldView
{
	private static final String TAG = ButtonField.class.getSimpleName();

	/**
	 * Set in init. The click handler uses it for the form validity check, the form JSON and the
	 * final change callback.
	 */
	private FormListener controller;
	private JSONObject config;
	/**
	 * Stays null when the config has no "validation" object, when the file is not stored locally,
	 * or when loading fails. In those cases the click handler skips this check.
	 */
	private JsonValidator validator;

	public ButtonField (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	private void showMessageDialog(String message)
	{
		// The cast needs the view's context to be a FragmentActivity, since the dialog is shown
		// through its support fragment manager.
		FragmentActivity activity = (FragmentActivity) getContext();
		MessageDialogFragment fragment = MessageDialogFragment.newInstance(message);
		fragment.show(activity.getSupportFragmentManager(), null);
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getContext()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	@Override
	public void attachToForm(ThemeManager themeManager)
	{
		setTextColor(themeManager.getColor(config.optString("textcolor", "buttonText")));
		themeManager.applyFont(this, config.optString("font", "buttonText"));

		int mainColor = themeManager.getColor(config.optString("color", "button"));
		int pressedColor = themeManager
			.getColor(config.optString("pressedColor", "buttonPressed"));
		// Every corner of the button background is rounded by 5 dp.
		int radiusPx = UiHelper.dpToPxRounded(getContext(), 5);
		// Each state gets two equal colours, so the top-to-bottom gradient draws as a flat fill:
		// mainColor normally and pressedColor while pressed.
		Drawable drawable = ViewStyler.createPressedBackground(
			GradientDrawable.Orientation.TOP_BOTTOM, new int[]{mainColor, mainColor},
			new int[]{pressedColor, pressedColor}, radiusPx);
		UiHelper.setViewBackground(this, drawable);
	}

	@Override
	public void init(FormListener listener, final JSONObject config, ContentNode dataContext)
	{
		this.controller = listener;
		this.config = config;

		setText(FieldBindingRegistry
			.resolveValue(getContext(), config.optString("label", ""), dataContext));

		JSONObject validatorDef = config.optJSONObject("validation");
		if (validatorDef != null) {

			ResourceLoader loader = new ResourceLoader(getContext());
			try {
				String filename = validatorDef.getString("config");
				// The validator is built only from a file the loader already holds locally. A
				// missing file leaves the validator null and logs nothing.
				if (loader.existsLocally(filename)) {
					JSONObject validatorConfig = new JSONObject(loader.readVerifiedString(filename));
					String validatorType = validatorDef.getString("validator");
					validator = JsonValidatorFactory.create(validatorType, validatorConfig);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Failed to load form validator config", e);
			} catch (IOException e) {
				Log.e(TAG, "Failed to read validator configuration", e);
			}
		}

		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				hideKeyboard();

				// Field-level validation is opt-in. Without "validatefields" the button goes
				// straight to the validator check.
				if (config.optBoolean("validatefields", false)) {
					if (!controller.isValid2()) {
						return;
					}
				}

				// The validator judges the whole form JSON from the controller, not this button,
				// and its message is what the user sees on rejection.
				if (validator != null && !validator.isValid(controller.getJson())) {
					showMessageDialog(validator.getMessage());
					return;
				}

				// The button reports its own config rather than a value, so the listener can tell
				// which button fired.
				controller.onFormChanged(config);
			}
		});
	}

	@Override
	public FieldListener getFieldStateListener()
	{
		return null;
	}

	@Override
	public void setFieldState(FormField field)
	{

	}

	public static class ButtonFieldFactory implements FieldType
	{
		@Override
		public View createView(ViewGroup container, LayoutInflater layoutInflater)
		{
			return layoutInflater.inflate(LayoutIds.form_button, container, false);
		}

		@Override
		public FormField createField(
			Context context, JSONObject json, ContentNode dataContext, FormContext formContext)
		{
			// The button gets a ConstantField as its state and keeps no input value of its own.
			return new ConstantField(context, json, dataContext);
		}

		@Override
		public Set<String> getSupportedKeys()
		{
			return CollectionUtils.setOf(new String[]{"button"});
		}
	}
}
