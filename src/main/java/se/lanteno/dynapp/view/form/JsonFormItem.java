package se.lanteno.dynapp.view.form;

import org.json.JSONObject;

/**
 * Separate from FormField even though both declare isValid.
 */
public  interface JsonFormItem {

	/**
	 * Tells if the item is valid 
	 */
	public boolean isValid();

	/**
	 * generate a json object representing this item and its value
	 */
	public JSONObject toJson();

}
