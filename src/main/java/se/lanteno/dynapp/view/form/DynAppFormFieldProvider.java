package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public class DynAppFormFieldProvider implements FormFieldProvider
{
	/**
	 * Every key of one factory maps to the same entry, so those keys share one view type.
	 */
	private HashMap<String, FactoryEntry> factoriesByType = new HashMap<>();
	private int registeredCount = 0;

	public DynAppFormFieldProvider()
	{
		register(new TextField.TextFieldFactory());
		register(new SpaceField.SpaceFieldFactory());
		register(new ButtonField.ButtonFieldFactory());
		register(new ImageField.ImageFieldFactory());
		register(new InputTextField.InputTextFieldFactory());
		register(new InputAudio.InputAudioFactory());
		register(new InputDropdown.DropdownFactory());
		register(new ItemField.ItemFieldFactory());
		register(new InputRadioButton.RadioButtonFactory());
		register(new InputCheckbox.InputCheckboxFactory());
		register(new InputSlider.InputSliderFactory());
		register(new InputTime.InputTimeFactory());
		register(new InputTextArea.InputTextAreaFactory());
		register(new InputImage.ImageFactory());
		register(new InputSignature.InputSignatureFactory());
		register(new InputVideo.InputVideoFieldFactory());
	}

	@Override
	public FormField createFieldState(
		String type, Context context, JSONObject json, ContentNode dataContext,
		FormContext formContext)
	{
		// The type must be a registered key. An unknown key has no entry and no fallback.
		return factoriesByType.get(type).factory.createField(context, json, dataContext, formContext);
	}

	@Override
	public View createView(String type, ViewGroup container, LayoutInflater layoutInflater)
	{
		return factoriesByType.get(type).factory.createView(container, layoutInflater);
	}

	@Override
	public int getViewType(String type)
	{
		return factoriesByType.get(type).order;
	}

	/**
	 * Order is registration order. The constructor assigns 0 for TextField, 2 for ButtonField and
	 * 15 for InputVideo. Appending keeps the existing numbers. A key registered twice keeps the
	 * later factory.
	 */
	protected void register(FieldType factory)
	{
		Set<String> types = factory.getSupportedKeys();
		FactoryEntry entry = new FactoryEntry(registeredCount, factory);
		for (String type : types) {
			factoriesByType.put(type, entry);
		}

		registeredCount += 1;
	}

	private static class FactoryEntry
	{
		private int order;
		private FieldType factory;

		FactoryEntry(int order, FieldType factory)
		{
			this.order = order;
			this.factory = factory;
		}
	}
}
