package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.backend.BackendReceiver;
import se.lanteno.dynapp.backend.BackendRequests;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.auth.ResultFormat;

/**
 * A select field, allows the user to select one item from a list of items.
 * 
 * To set the values, either read a sub-content or fetch items from a webservice.
 *
 */
public class InputDropdown extends FrameLayout implements FormFieldView,
														  AdapterView.OnItemSelectedListener,
														  JsonObjectField.JsonObjectView
{
	private static final String TAG = InputDropdown.class.getSimpleName();
	
	// Element references
	private TextView errorView;
	private Spinner spinner;
	private ProgressBar progressBar;
	private LinearLayout itemsContainer;
	private TextView labelView;
	
	// Form state
	private JSONObject config;
	private JsonObjectField fieldState;
	private JsonSpinnerAdapter adapter;
	private JSONObject fieldConfig;
	private boolean fetcherRegistered;
	
	// Receives the result of the item request
	private BackendReceiver fetcher = new BackendReceiver() {
		
		@Override
		public void onError(String errorMessage) {
			showError(errorMessage != null ? errorMessage : "Failed to fetch");
		}
		
		@Override
		public void onResult(int statusCode, String rawBody) {
			// Only status 200 counts as success. Any other code, including other 2xx codes, shows
			// the fetch error.
			if(statusCode == 200) {
				Log.d(TAG, rawBody);
				try {
					// Items are read from the path named by itemcontentkey in the loaded config,
					// "items" by default. A body that is not a JSON object shows the parse error.
					String key = config.optString("itemcontentkey", "items");
					JSONArray values = JsonUtils.getJSONArrayByPath(new JSONObject(rawBody), key);
					setItems(values);
				} catch (JSONException e) {
					showError("Failed to parse response");
				}
			} else {
				showError("Failed to fetch");
			}
		}
	};
	
	/**
	 * Create a new dropdown-field
	 */
	public InputDropdown(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * Show an error message
	 * 
	 * A message can be specified in the configuration, if it isn't the parameter will be used.
	 * 
	 * @param defaultMessage a default message for the view, may be overridden by a message from the configuration
	 */
	private void showError(String defaultMessage) {
		// Spinner, progress and label are hidden so that only the message is visible.
		spinner.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		labelView.setVisibility(View.INVISIBLE);
		
		String message = defaultMessage;
		
		// A configured errormessage replaces every default text. Until the config file is loaded,
		// config is null and the default is used, e.g. for "Failed to parse configuration".
		if(config != null && config.has("errormessage")) {
			message = config.optString("errormessage", defaultMessage);
		}
		
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(message);
	}
	
	/**
	 * Show the loading icon (the items are loading)
	 * 
	 * The spinner progress bar will be visible, the dropdown will remain but won't be visible
	 * to signal that content are not yet available.
	 */
	private void showLoading() {
		spinner.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Show the dropdown list of items
	 */
	private void showItems() {
		spinner.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Initialize the view
	 * 
	 * Inflate the base view and find all sub-views
	 */
	private void setupViews() {
		// Registered in the constructor, so the receiver is in place before init can send a
		// request. It is paired with the unregister in onDetachedFromWindow.
		fetcher.register(getContext());
		fetcherRegistered = true;
		
		LayoutInflater.from(getContext()).inflate(LayoutIds.dropdownContent, this, true);
		spinner = (Spinner) findViewById(ViewIds.spinner);
		progressBar = (ProgressBar) findViewById(android.R.id.progress);
		errorView = (TextView) findViewById(ViewIds.error);
		labelView = (TextView) findViewById(ViewIds.label);
		itemsContainer = (LinearLayout) findViewById(ViewIds.itemsContainer);
	}
	
	/**
	 * Set items in the dropdown list
	 * 
	 * The items will be set on a JsonSpinnerAdapter that will render each item as
	 * views from configuration.
	 * 
	 * @param values array of items to render, will display an error message if this is null or empty
	 */
	private void setItems(JSONArray values) {
		// An empty array is treated like a missing one. The items container is hidden and an error
		// is shown instead of an empty dropdown.
		if(values != null && values.length() > 0) {
			adapter = new JsonSpinnerAdapter(getContext(),
											 values,
											 config,
											 ScreenMode.MASTER);
			spinner.setAdapter(adapter);
			// Spinner also reports its initial selection once laid out, so the first item normally
			// becomes the field value without a user choice.
			spinner.setOnItemSelectedListener(this);
			showItems();
		} else {
			itemsContainer.setVisibility(View.INVISIBLE);
			showError("No items present in content");
		}
	}
	
	@Override
	public void init(FormListener listener, JSONObject config, ContentNode content) {
		// The config argument is the field's form entry. Its "config" key names a local file
		// holding the dropdown config, which is stored in this.config. If that file is not present
		// locally, nothing is loaded and no error is shown.
		ResourceLoader rl = new ResourceLoader(getContext());
		
		// Kept for attachToForm, which reads label styling from the form entry rather than from
		// the loaded file, so it is set whether or not that file is present.
		this.fieldConfig = config;
		
		if(config.optString("label", null) != null) {
			labelView.setText(FieldBindingRegistry.resolveValue(getContext(), config.optString("label", ""), content));
		}
		
		if(rl.existsLocally(config.optString("config"))) {
			final JSONObject cnf;
			try {
				 cnf = this.config = new JSONObject(rl.readVerifiedString(config.optString("config")));
			} catch (IOException e) {
				Log.e(TAG, "Failed to load configuration");
				showError("Failed to load configuration");
				return;
			} catch(JSONException e) {
				Log.e(TAG, "Failed to parse configuration");
				showError("Failed to parse configuration");
				return;
			}
			
			// Item sources are tried in order: backend path, local content file, then the bound
			// content node. The first one present wins.
			if(cnf.optString("path", null) != null) {
				try {
					String path = cnf.getString("path");
					String backend = cnf.optString("backend", "default");
					
					BackendRequests.getWithParams(getContext(),
												  path,
												  fetcher.getAction(),
												  backend,
												  ResultFormat.STRING,
												  cnf.optJSONObject("cache"));
					// The request completes through fetcher, which then shows either the items or
					// an error.
					showLoading();
				} catch(JSONException e) {
					showError(e.getMessage());
				}
			} else if(cnf.optString("content", null) != null) {
				String path = cnf.optString("content");
				if(rl.existsLocally(path)) {
					try {
						JSONObject json = new JSONObject(rl.readVerifiedString(path));
						JSONArray values = JsonUtils.getJSONArrayByPath(json,
																		cnf.optString("itemcontentkey", "items"));
						setItems(values);
					} catch (JSONException e) {
						showError("Failed to parse content");
					} catch (IOException e) {
						showError("Failed to read content");
					}
				} else {
					showError("Failed to load content");
				}
			} else if(content != null) {
				try {
					JSONArray values = JsonUtils.getJSONArrayByPath(content.toJson(),
																	cnf.optString("itemcontentkey", "items"));
					setItems(values);
				} catch (JSONException e) {
					showError("Failed to bind content");
				}
			} else {
				showError("No content in config");
			}
		}
	}
	
	@Override
	public void attachToForm(ThemeManager styler) {
		labelView.setTextColor(styler.getColor(fieldConfig.optString("labelColor", "label")));
		styler.applyFont(labelView, fieldConfig.optString("labelFont", "label"));
		new ViewStyler(getContext(), styler, this).styleText(ViewIds.error, "error");
		
		UiHelper.setViewBackground(this, ViewStyler.createRoundedBackground(getContext(),
																			styler.getColor("inputBackground"),
																			styler.getColor("inputBorder"), 
																			UiHelper.dpToPxRounded(getContext(), 5)));
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!fetcherRegistered) {
			fetcher.register(getContext());
			fetcherRegistered = true;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		fetcher.unregister(getContext());
		fetcherRegistered = false;
	}
	
	@Override
	public void setFieldState(FormField state) {
		this.fieldState = (JsonObjectField) state;
	}

	@Override
	public FieldListener getFieldStateListener() {
		return this;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent,
							   View view,
							   int position,
							   long id)
	{
		// The adapter is told first. Then the selected item's JSON is written to the field state,
		// if one is attached.
		adapter.onItemSelected(parent, view, position, id);
		if(fieldState != null) {
			fieldState.setJsonValue(adapter.getItem(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void showJson(JSONObject value) {
		spinner.setSelection(adapter.indexOf(value));
	}
	
	/**
	 * A Factory to create and configure new dropdown fields
	 */
	public static class DropdownFactory implements FieldType {

		@Override
		public View createView(ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(LayoutIds.dropdownField, parent, false);
		}
		
		@Override
		public FormField createField(Context ctx,
									 JSONObject config,
									 ContentNode content,
									 FormContext context)
		{
			return new JsonObjectField(config, context);
		}
		
		@Override
		public Set<String> getSupportedKeys() {
			// This factory is registered under the key "inputdropdown".
			return CollectionUtils.setOf(new String[]{"inputdropdown"});
		}
		
	}
}
