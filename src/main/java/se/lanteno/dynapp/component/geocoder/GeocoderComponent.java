/*
 * Handles "geocoder" actions by parsing the parameter into a GeocodeRequest and executing it;
 * results arrive later as events posted by ReverseGeocodeTask.
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.ComponentStateException;

public class GeocoderComponent extends AbstractComponent {

	public static class GeocoderFactory implements ComponentFactory<ActionComponent> {
		@Override
		public String name() {
			return "geocoder";
		}

		@Override
		public ActionComponent create(Context appContext) {
			return new GeocoderComponent(appContext);
		}
	}

	private static final String LOG_TAG = "b";

	public GeocoderComponent(Context appContext) {
		super(appContext);
	}

	/**
	 * Returns false only when parsing fails, such as an empty parameter or a lookup without both
	 * coordinates; an unknown command still returns true.
	 */
	@Override
	public boolean handleAction(Context context, Action action) {
		try {
			GeocodeRequest request = GeocodeRequest.parse(action.getParameter());
			request.execute(getAppContext());
		} catch (ComponentStateException e) {
			Log.e(LOG_TAG, "Could not handle action", e);
			return false;
		}
		return true;
	}
}
