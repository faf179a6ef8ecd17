/*
 * Shows a configured form made of two field groups, one in a scrolling list and one fixed at the
 * bottom. Each group is run by its own FormFieldManager, and both share one FieldBindingRegistry.
 * onViewReady initialises both groups from the "scrollfield" and "bottomfield" arrays and the
 * content object, then builds their views. Field values are kept in three ways: in the
 * instance-state bundle, in a PersistentFormStore entry under the "persistvalues" key when no
 * "persistaction" is configured, or by running the persist action on pause when the form has
 * changed. A content change reported by the persistence receiver clears both groups.
 */
package se.lanteno.dynapp.view.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.BaseContentFragment;
import se.lanteno.dynapp.view.form.ContentChangeReceiver;
import se.lanteno.dynapp.view.form.FieldBindingRegistry;
import se.lanteno.dynapp.view.form.FormAdapter;
import se.lanteno.dynapp.view.form.FormBuilder;
import se.lanteno.dynapp.view.form.FormFieldManager;
import se.lanteno.dynapp.view.form.JsonFormItem;
import se.lanteno.dynapp.view.form.PersistentFormStore;

public class FormFragment
    extends BaseFormFragment
    implements ContentChangeReceiver.ContentChangeListener, JsonFormItem
{
	private static final String TAG = FormFragment.class.getSimpleName();
	public final static String STOP_ACTION = FormFragment.class.getName() + ".STOP";
	private RecyclerView recyclerView;
	/**
	 * Value from the saved bundle, held until the first onResume applies it.
	 */
	private String savedFormState;
	private FormFieldManager scrollForm;
	private FormFieldManager bottomForm;
	private String persistKey;
	private LinearLayout bottomLayout;
	private ContentChangeReceiver persistence;
	/**
	 * The form state captured at each resume; onPause compares against it to decide whether to run
	 * the persist action.
	 */
	private String lastState;

	/**
	 * The receiver is only registered between onResume and onPause, so the stop broadcast stops
	 * fields only while the fragment is resumed.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			scrollForm.stopFields();
			bottomForm.stopFields();
		}
	};

	/**
	 * Both managers receive the whole object. A null state does nothing, and text that cannot be
	 * parsed is only logged.
	 */
	private void restoreState(String state) {
		if (state == null) {
			return;
		}
		try {
			JSONObject stateObject = new JSONObject(state);
			scrollForm.setValues(stateObject);
			bottomForm.setValues(stateObject);
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse values");
		}
	}

	private void setupScrollList(JSONArray data, ContentNode contentSource) {
		// A missing or empty "scrollfield" array hides the list and sets no adapter.
		if (data == null || data.length() == 0) {
			recyclerView.setVisibility(View.GONE);
			return;
		}

		recyclerView.setVisibility(View.VISIBLE);

		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
		recyclerView.setLayoutManager(layoutManager);

		FormAdapter formAdapter = new FormAdapter(
				this.getContext(),
				scrollForm,
				getToolbarHelper(),
				data,
				contentSource
		);

		recyclerView.setAdapter(formAdapter);
	}

	@Override
	public JSONObject toJson() {
		// The parts are merged in the order scroll, bottom, then the form's content values; how
		// clashing keys resolve is up to JsonUtils.merge.
		JSONObject values = getContentValues();
		JSONObject scroll = scrollForm.toJson();
		JSONObject bottom = bottomForm.toJson();

		JSONObject result = JsonUtils.merge(scroll, bottom);
		return JsonUtils.merge(result, values);
	}

	public JSONObject getFormState() {
		return JsonUtils.merge(scrollForm.getFieldValues(), bottomForm.getFieldValues());
	}

	public boolean hasChanges() {
		return scrollForm.hasPendingChanges() || bottomForm.hasPendingChanges();
	}

	protected void restoreFromCache(String state) {
		restoreState(state);
	}

	@Override
	protected void onBackgroundChanged() {
		applyListPadding(recyclerView);
	}

	@Override
	public boolean isValid() {
		boolean scrollValid = scrollForm.isValid();
		boolean bottomValid = bottomForm.isValid();
		return scrollValid && bottomValid;
	}

	/**
	 * Any content change clears both groups; the content string itself is not used.
	 */
	@Override
	public void onChange(String content) {
		scrollForm.clearValues();
		bottomForm.clearValues();
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing configuration and a "persistaction" entry both leave persistKey null, so the
		// local store and the content receiver are used only when there is no persist action.
		String tmpKey = getListConfig() == null || getListConfig().has("persistaction") ? null : getListConfig().optString("persistvalues", null);
		persistKey = tmpKey;
		if (persistKey != null) {
			persistence = ContentChangeReceiver.create(getActivity().getApplicationContext(), persistKey);
			persistence.setListener(this);
		}
		if (savedInstanceState != null) {
			savedFormState = savedInstanceState.getString("formState");
		}
		FieldBindingRegistry registry = new FieldBindingRegistry();
		// Defaults to true, also when there is no configuration, and the flag is passed to
		// setEnabled of both managers.
		boolean b64Encode = getListConfig() == null || getListConfig().optBoolean("b64encode", true);
		// Both managers share one registry and receive the current view mode and this fragment.
		scrollForm = new FormFieldManager(getViewMode(), this, registry);
		bottomForm = new FormFieldManager(getViewMode(), this, registry);
		scrollForm.setEnabled(b64Encode);
		bottomForm.setEnabled(b64Encode);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the register call in onViewReady, so the receiver is registered once per
		// view.
		if (persistence != null) {
			persistence.unregister();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without a persist action, the values go to the local store under persistKey on every
		// pause. With a persist action, the action runs only if the field values differ from those
		// seen at resume or a manager reports pending changes.
		if (getListConfig() == null || !getListConfig().has("persistaction")) {
			if (persistKey != null) {
				PersistentFormStore.put(getActivity(), persistKey, getValuesString());
			}
		} else if (
		  !TextUtils.equals(getFormState().toString(), lastState)
		  || hasChanges()
		) {
			try {
				// The action's content is the merged toJson output. getJSONObject below throws
				// when "persistaction" is not an object, and that is only logged.
				JsonNode content = new JsonNode(toJson());
				JSONObject persistAction = getListConfig().getJSONObject("persistaction");
				Action.ActionBuilder builder = new Action.ActionBuilder();
				builder.applyJson(getContext(), persistAction, content, true);
				builder.setDefaultAffinity(getViewMode());
				builder.execute(getContext());

			} catch (JSONException e) {
				Log.e(TAG, "Could not resolve persistaction from config: " + getListConfig().optJSONObject("persistaction"));
			}
		}
		scrollForm.activate();
		bottomForm.activate();
		// The managers are refreshed only when the activity is finishing, not on a pause that may
		// be followed by a resume.
		if (getActivity().isFinishing()) {
			scrollForm.refresh();
			bottomForm.refresh();
		}
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// savedFormState is cleared once applied, so it is restored only on the first resume.
		if (savedFormState != null) {
			restoreState(savedFormState);
			savedFormState = null;
		}
		// Registered here and unregistered in onPause, so the stop broadcast is received only
		// while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, new IntentFilter(STOP_ACTION));

		// Taken after any saved state is restored, so the restore by itself does not count as a
		// change in onPause.
		lastState = getFormState().toString();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Holds the current field values, which the recreated fragment applies in its first
		// onResume.
		outState.putString("formState", getFormState().toString());
	}

	public static class FormFragmentFactory implements FragmentFactory2 {

		@Override
		public ScreenMode getMode() {

			return ScreenMode.DETAIL;
		}

		@Override
		public FormFragment createFragment(Action action) {
			FormFragment fragment = new FormFragment();
			BaseContentFragment.withAction(fragment, action);
			return fragment;
		}
	}

	@Override
	protected int getLayoutResId() {
		return LayoutIds.form_fragment;
	}

	@Override
	protected void onViewReady(View formInnerView, @Nullable Bundle savedInstanceState) {

		recyclerView = formInnerView.findViewById(ViewIds.form_list);
		applyListPadding(recyclerView);

		bottomLayout = formInnerView.findViewById(ViewIds.bottom_field_container);
		JSONObject config = getListConfig();
		// Without configuration the managers are not initialised and no field views are built;
		// only a warning is logged.
		if (config == null) {
			Log.w(TAG, "No configuration");
			return;
		}
		ContentNode values = getContentObject();
		scrollForm.init(getContext(), config.optJSONArray("scrollfield"), values);
		bottomForm.init(getContext(), config.optJSONArray("bottomfield"), values);
		// Cached values are applied right after init and before the list and bottom views are
		// built.
		if (persistKey != null) {
			persistence.register();
			restoreFromCache(PersistentFormStore.get(getActivity(), persistKey));
		}

		setupScrollList(config.optJSONArray("scrollfield"), values);
		FormBuilder.buildForm(
				bottomLayout,
				bottomForm,
				getToolbarHelper(),
				config.optJSONArray("bottomfield"),
				values
		);
	}

	public JSONObject getRawValues() {
		// Persisted values of both groups, scroll first; getValuesString merges them with the
		// content values to build the text for the local store.
		JSONObject scrollValues = scrollForm.getPersistedValues();
		JSONObject bottomValues = bottomForm.getPersistedValues();
		return JsonUtils.merge(scrollValues, bottomValues);
	}

	public String getValuesString() {
		return JsonUtils.merge(getContentValues(), getRawValues()).toString();
	}

	public JSONObject getContentValues() {
		JSONObject original;
		try {
			// No form content, or a failed conversion, gives an empty object, never null.
			original = getFormContent() == null ? new JSONObject() : getFormContent().toJson();
		} catch (JSONException e) {
			original = new JSONObject();
		}
		return original;

	}

}
