/*
 * Stores one user value in the shared Environment from a JSON parameter that holds a key and an
 * optional value.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.util.CollectionUtils;

public class SetEnvironmentVariableActionHandler extends BaseActionHandler {

    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
            "set-environment-variable"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        try {
            JSONObject data = action.getParameterJson();
            if (data != null) {
                // A missing key throws JSONException and fails the action; a missing value is
                // passed on as null.
                String key = data.getString("key");
                String value = data.optString("value", null);

                final Environment environment = Environment.getInstance();
                // The changed flag is only logged; the action succeeds whether or not the stored
                // value differed.
                boolean changed = environment.putUserValue(key, value);
                Timber.d("Updated environment variable: " + changed);
                return true;
            } else {
                // A null JSON parameter falls through to the false return.
                Timber.w("Invalid set-environment-variable parameter");
            }
        } catch (JSONException e) {
            Timber.e(e, "Invalid set-environment-variable");
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }
}
