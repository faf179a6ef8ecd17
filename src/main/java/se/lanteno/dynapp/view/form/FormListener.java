/*
 * Callbacks from the form builder and adapter to the form owner, including onFieldAdded for each
 * field view they create.
 */
package se.lanteno.dynapp.view.form;

import org.json.JSONObject;

import se.lanteno.dynapp.ScreenMode;

public interface FormListener {

    void onFormChanged(JSONObject json);

    boolean isValid2();

    JSONObject getJson();

    ScreenMode getData();

    void onFieldAdded(int position, FormFieldView fieldView);

}
