/*
 * Shows a form dialog built from a JSON config file named by the "parameter" argument and filled
 * from the JSON passed as "content". Fields from "scrollfield" go into a RecyclerView and fields
 * from "bottomfield" are built into a fixed container below it, with the two FormFieldManagers
 * sharing one binding registry. onCreate must read the arguments and create the managers before
 * onCreateDialog initialises them. The Done button's real handler is attached in onStart, where
 * field validation and an optional JSON validator run before the configured action runs with both
 * forms' JSON and the dialog is dismissed.
 */
package se.lanteno.dynapp.view.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.StyleIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.dialogs.MessageDialogFragment;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.form.FieldBindingRegistry;
import se.lanteno.dynapp.view.form.FormAdapter;
import se.lanteno.dynapp.view.form.FormBuilder;
import se.lanteno.dynapp.view.form.FormFieldManager;
import se.lanteno.dynapp.view.form.JsonFormItem;
import se.lanteno.dynapp.view.form.validation.JsonValidator;
import se.lanteno.dynapp.view.form.validation.JsonValidatorFactory;

public class FormDialogFragment extends DialogFragment
		implements JsonFormItem {

	private static final String
			LOG_TAG = FormDialogFragment.class.getSimpleName();

	private LinearLayout bottomContainer;
	private RecyclerView scrollList;
	private FormFieldManager scrollForm;
	private FormFieldManager bottomForm;
	private ResourceLoader configLoader;

	private JSONObject config;
	private JsonNode content;
	private JsonValidator validator;
	private ThemeManager uiHelper;

	public FormDialogFragment() {
		// Required empty public constructor
	}

	private void setupScrollList(JSONArray jsonFields,
		ContentNode flattenedData) {
		// A config with no scroll fields hides the list, so only the bottom fields are shown.
		if (jsonFields == null || jsonFields.length() == 0) {
			scrollList.setVisibility(View.GONE);
			return;
		}
		scrollList.setVisibility(View.VISIBLE);
		scrollList.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		scrollList.setLayoutManager(layoutManager);
		FormAdapter adapter = new FormAdapter(getContext(), scrollForm,
				uiHelper, jsonFields, flattenedData);
		scrollList.setAdapter(adapter);
	}

	private void showErrorDialog(String message) {
		 MessageDialogFragment.newInstance(message)
				 .show(getActivity().getSupportFragmentManager(), null);
	}

	private ResourceLoader getConfigLoader() {
		if (configLoader == null) {
			// Created on first use and then reused for later reads.
			configLoader = new ResourceLoader(getActivity());
		}
		return configLoader;
	}

	private void readParameterConfig(Bundle arguments) {
		String configFileName = arguments.getString("parameter");
		// Without the "parameter" argument config stays null and onCreateDialog shows an error
		// message instead of the form.
		if (configFileName == null) return;
		try {
			String configString = getConfigLoader()
					.readVerifiedString(configFileName);
			config = new JSONObject(configString);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to parse config.", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to load config", e);
		}
	}

	private void readContent(Bundle arguments) {
		String contentString = arguments.getString("content");
		// A null or empty content string leaves content null, which onCreateDialog reports as a
		// load failure.
		if (TextUtils.isEmpty(contentString)) return;
		try {
			content = new JsonNode(contentString);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to parse passed content ", e);
		}
	}

	@Override
	public JSONObject toJson() {
		// The scroll form's JSON and the bottom form's JSON are merged into one object, which both
		// validation and the action use.
		return JsonUtils.merge(scrollForm.toJson(), bottomForm.toJson());
	}

	@Override
	public boolean isValid() {
		// Both forms are checked before the results are combined, so a failing scroll form does
		// not stop the bottom form from being validated.
		boolean isScrollValid = scrollForm.isValid();
		boolean isBottomValid = bottomForm.isValid();
		return isScrollValid && isBottomValid;
	}

	/**
	 * Reached through performAction once a Done click passes validation. Runs the action the
	 * config names, with the JSON of both forms as its source.
	 */
	public void onActionPerformed(JSONObject actionData) {
		Action.ActionBuilder builder = new Action.ActionBuilder();
		// The merged form JSON is given as the source node, so the action can read the entered
		// values.
		builder.applyJson(getActivity(), actionData, new JsonNode(toJson()), true);
		builder.setDefaultAffinity(ScreenMode.DIALOG);
		builder.execute(getActivity());
	}

	public void performAction(JSONObject actionData, String action, String parameter) {
		// The action and parameter arguments are not used; the whole config is handed on as the
		// action data.
		onActionPerformed(actionData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1: dialog style without title
		setStyle(STYLE_NO_TITLE, StyleIds.form_dialog_theme);
		uiHelper = ThemeManager2.getTheme(getActivity());
		Bundle arguments = getArguments();
		readParameterConfig(arguments);
		readContent(arguments);
		// Create a shared binding registry for both lists, both configs have
		// the same bindingspace
		FieldBindingRegistry bindings = new FieldBindingRegistry();
		// Both managers get the shared registry, so bindings from either field list resolve in one
		// space.
		scrollForm = new FormFieldManager(ScreenMode.DIALOG, this, bindings);
		bottomForm = new FormFieldManager(ScreenMode.DIALOG, this, bindings);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Either load failure gives a plain message dialog with no form and no buttons.
		if (config == null) {
			builder.setMessage("Failed to load configuration");
			return builder.create();
		}
		if (content == null) {
			builder.setMessage("Failed to load content");
			return builder.create();
		}
		// Layout generates both the RecyclerView and the LinearLayout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(LayoutIds.form_dialog, null);
		builder.setView(dialogLayout);
		scrollList = (RecyclerView) dialogLayout.findViewById(ViewIds.scroll_list);
		// bottomForm fields are built manually into this container
		bottomContainer = (LinearLayout) dialogLayout
				.findViewById(ViewIds.bottom_container);

		// Both managers are initialised with the same content before the views are built from the
		// same field arrays.
		scrollForm.init(getContext(), config.optJSONArray("scrollfield"),
				content);
		bottomForm.init(getContext(), config.optJSONArray("bottomfield"),
				content);

		setupScrollList(config.optJSONArray("scrollfield"), content);
		FormBuilder.buildForm(bottomContainer, bottomForm, uiHelper,
				config.optJSONArray("bottomfield"), content);

		JSONObject validationConfig = config.optJSONObject("validation");
		if (validationConfig != null) {
			ResourceLoader confLoader = new ResourceLoader(getActivity());
			try {
				String configName = validationConfig.getString("config");
				// The validator is only made when its config file exists locally; otherwise
				// validator stays null and only the field checks apply.
				if (confLoader.existsLocally(configName)) {
					String data = confLoader.readVerifiedString(configName);
					JSONObject validationData = new JSONObject(data);
					validator = JsonValidatorFactory.create(
							validationConfig.getString("validator"),
							validationData);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Failed to load form validator config", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to read validator configuration", e);
			}
		}

		// The empty listener only makes the button appear; the handler set in onStart replaces it,
		// so a failed check leaves the dialog open instead of closing it.
		builder.setPositiveButton("Done",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						FormDialogFragment.this.dismiss();
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Field checks run unless the config sets "validatefields" to false; a failing
					// form returns without a message dialog.
					if (config.optBoolean("validatefields", true) &&
							!isValid()) {
						return;
					}
					// The JSON validator runs on the merged JSON only after the field checks pass,
					// and its message is shown in a separate dialog.
					if (validator != null && !validator.isValid(toJson())) {
						showErrorDialog(validator.getMessage());
						return;
					}
					performAction(config, config.optString("action"),
							config.optString("parameter"));
					FormDialogFragment.this.dismiss();
				}
			});
		}
	}

	/**
	 * The action's parameter becomes the config file name and its content (the bookings JSON that
	 * BookingFragment sets) becomes the JSON content read in onCreate.
	 */
	public static class Factory implements FragmentFactory {

		@Override
		public DialogFragment createFragment(Action action) {
			FormDialogFragment fragment = new FormDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("parameter", action.getParameter());
			// The content is passed as a string and parsed into a JsonNode in readContent.
			arguments.putString("content", action.getContent());
			fragment.setArguments(arguments);
			return fragment;
		}
	}
}
