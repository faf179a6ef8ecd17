/*
 * Maps form field type keys to the factories that build each field's view and state object. The
 * constructor registers a fixed list of factories. Each factory is stored under every key it
 * supports. The position at which a factory was registered becomes the view type for all of its
 * keys, so the 16 built-in factories give view types 0 through 15. Lookups for an unregistered key
 * return null or -1.
 */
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
	 * Several keys can point at the same entry when one factory supports more than one key.
	 */
	private HashMap<String, FactoryEntry> factoriesByType = new HashMap<>();
	/**
	 * Next registration index. It also counts factories that supported no keys, so view type
	 * numbers follow call order.
	 */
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
		// An unknown key has no entry and gives null.
		FactoryEntry entry = factoriesByType.get(type);
		return entry != null ? entry.factory.createField(context, json, dataContext, formContext) : null;
	}

	@Override
	public View createView(String type, ViewGroup container, LayoutInflater layoutInflater)
	{
		// null for an unknown key, which FormBuilder skips as an unknown field type.
		FactoryEntry entry = factoriesByType.get(type);
		return entry != null ? entry.factory.createView(container, layoutInflater) : null;
	}

	@Override
	public int getViewType(String type)
	{
		// -1 for an unknown key.
		FactoryEntry entry = factoriesByType.get(type);
		return entry != null ? entry.order : -1;
	}

	/**
	 * Subclasses can add factories. If a key is already registered, the later factory replaces the
	 * earlier one for that key.
	 */
	protected void register(FieldType factory)
	{
		Set<String> types = factory.getSupportedKeys();
		// A single entry is shared by all of this factory's keys, so all of them report the same
		// view type.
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
