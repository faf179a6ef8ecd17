/*
 * Runs the optional open action from root.json off the main thread. doInBackground reads root.json
 * through ResourceLoader's verified read, takes its "openaction" object and builds an Action from
 * it with ActionBuilder. onPostExecute then executes that Action on the main thread with the same
 * context. A missing key, a JSON parse error and an IO failure all end in null, and null means
 * nothing is executed.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenActionTask extends AsyncTask<Void, Void, Action> {
    private static final String TAG = OpenActionTask.class.getSimpleName();

    private final Context context;

    public OpenActionTask(Context context) {
        this.context = context;
    }

    @Override
    protected Action doInBackground(Void... params) {
        try {
            ResourceLoader loader = new ResourceLoader(context);
            String rootString = loader.readVerifiedString("root.json");
            JSONObject rootJSON = new JSONObject(rootString);
            JSONObject openAction = rootJSON.optJSONObject("openaction");
            if (openAction == null) {
                return null;
            }

            Action.ActionBuilder builder = new Action.ActionBuilder();
            builder.applyLegacyJson(context, openAction, null);

            return builder.build(context);

        } catch (JSONException e) {
            Log.e(TAG, "Could not parse root.json");
        } catch (IOException e) {
            Log.e(TAG, "Failed to resolve open action", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Action result) {
        // A null result covers every failure path in doInBackground as well as the "no open
        // action" case.
        if (result != null) {
            result.execute(context);
        }
    }
}
