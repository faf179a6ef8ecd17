/*
 * Loads one JSON resource off the UI thread and delivers the parsed object to a callback on the UI
 * thread. Only the first path passed to execute is read. Read failures and invalid JSON are logged
 * and reach the callback as null, so callers must handle a null config.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonLoadTask is used to load and parse JSON resources
 * of the application.
 */
@Deprecated
public class JsonLoadTask extends AsyncTask<String, Void, JSONObject>{
	
	public static interface Callback{
		public void onJsonLoaded(JSONObject config);
	}
	
	private static final String TAG = JsonLoadTask.class.getSimpleName();
	
	private final Context context;
	private final Callback callback; 
	
	public JsonLoadTask(Context context, Callback callback){
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected JSONObject doInBackground(String... path) {
		ResourceLoader loader = new ResourceLoader(context);
		
		try {
			// execute must get at least one path; with none, path[0] throws
			// ArrayIndexOutOfBoundsException in the background.
			String json = loader.readVerifiedString(path[0]);
			JSONObject config = new JSONObject(json);
			return config;
			
		} catch (IOException e) {
			Log.e(TAG, "Could not get hold of resource", e);
		} catch (JSONException e) {
			Log.e(TAG, "Could not get valid JSON configuration", e);
		}
		
	
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Called on the UI thread for success and failure alike.
		callback.onJsonLoaded(result);
	}
	
	

}
