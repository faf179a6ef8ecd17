/*
 * Registers and unregisters this installation for push messages with the DynApp server. It sends a
 * PUT to register and a DELETE to unregister, both to the app url plus /push-registrations/ plus
 * the installation id. Each of the three static entry points starts an AsyncTask on the shared
 * thread pool, so several tasks can run at once and finish in any order. RegisterTask reads the
 * FCM token through FcmRegistration and sends it as JSON, while registerWithFcmToken first asks
 * Firebase for the current token and stores it when it differs from the saved one. A failed
 * registration clears the registered flag, and UnregisterTask reads that flag when it is created
 * to decide whether to send the DELETE.
 */
package se.lanteno.dynapp.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.HttpRequestExecutor;

/**
 * Register and unregister for push notifications from DynApp
 *
 */
public class PushRegistration {

    private static final String TAG = "d";

    /**
     * No subscriptions list is passed, so the request body carries only regId and deviceType.
     */
    public static void register(Context context) {
        new RegisterTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void registerWithFcmToken(final Context context) {
        // The listener runs only on success, so if Firebase cannot produce a token, nothing is
        // stored and no registration task starts.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                if (FcmRegistration.isNewToken(context, token)) {
                    FcmRegistration.storeToken(context, token);
                }
                // register with the server even when the token is unchanged
                new RegisterTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });



    }

    public static void unregister(Context context) {
        new UnregisterTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Background task that PUTs the token and an optional subscriptions list; its result string is
     * only a log message, and it is null when there is nothing to log.
     */
    private static class RegisterTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private List<String> subscriptions;

        RegisterTask(Context context, List<String> subscriptions) {
            this.context = context;
            this.subscriptions = subscriptions;
        }

        /**
         * Example: token t with subscriptions [a, b] gives {regId: t, deviceType: google,
         * subscriptions: [a, b]}. A null list leaves out the subscriptions key, while an empty
         * list sends an empty array. The text is encoded as UTF-8.
         */
        private HttpEntity buildRequestBody(String regId, List<String> subscriptions) throws JSONException, IOException {
            JSONObject requestBody = new JSONObject();
            requestBody.put("regId", regId);
            requestBody.put("deviceType", "google");
            if (subscriptions != null) {
                JSONArray subsArray = new JSONArray();
                for (String subs: subscriptions) {
                    subsArray.put(subs);
                }
                requestBody.put("subscriptions", subsArray);
            }

            return new StringEntity(requestBody.toString(), "UTF-8");
        }

        /**
         * The config is loaded on each call and builds the same URL that UnregisterTask deletes,
         * so both must keep the same path form.
         */
        private void sendRegistration(Context context, String token, List<String> subscriptions) throws IOException, JSONException {
            DynappConfig config = DynappConfig.load(context);

            String registerUrl = config.getAppUrl() + "/push-registrations/" + config.getInstallationId();
            HttpPut put = new HttpPut(registerUrl);
            put.setHeader("Content-Type", "application/json");
            put.addHeader(config.getBasicAuthHeader());
            put.addHeader(config.getInstallationHeader());
            put.setEntity(buildRequestBody(token, subscriptions));
            // A new client is made for each call, and the finally block shuts its connection
            // manager down whether the request succeeds or throws.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpRequestExecutor requestProcessor = config.createRequestProcessor();
                HttpResponse response = requestProcessor.execute(client, put);
                int status = response.getStatusLine().getStatusCode();

                // Any status from 200 to 299 counts as success; for example 204 passes, while 301
                // or 401 throw, and doInBackground turns that into an error message.
                if (status < 200 || status >= 300) {
                    throw new IOException("Failed to register with DynApp, not 2xx Ok: " + status + " using url: " + registerUrl);
                }
            } finally {
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            try {
                // With auto-init off, nothing is sent, and the null result means onPostExecute
                // logs nothing.
                if (!FcmRegistration.isAutoInitEnabled()) {
                    result = null;
                } else {
                    String token = FcmRegistration.getToken(context);
                    if (token == null) {
                        result = "No token from FCM available, nothing to register.";
                    } else {
                        sendRegistration(context, token, subscriptions);
                        if (subscriptions != null) {
                            result = "Registered subscriptions with DynApp server.";
                        } else {
                            result = "Registered FCM with DynApp server.";
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends here, including JSON, network and non-2xx failures. Clearing
                // the registered flag makes a later UnregisterTask skip its DELETE.
                result = "Error: " + e.getMessage();
                FcmRegistration.setRegistered(context, false);
            }
            return result;
        }

        @Override
        protected void onPostExecute (String result){
            // Null or empty results are skipped, which covers the auto-init-off case.
            if (!TextUtils.isEmpty(result)) {
                Log.d(TAG, result);
            }
        }
    }

    /**
     * Sends the DELETE only while FcmRegistration reported the installation as registered when the
     * task was created, so a caller may clear the flag right after starting it. This task never
     * changes that flag.
     */
    private static class UnregisterTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final boolean isRegistered;

        UnregisterTask(Context context) {
            this.context = context;
            this.isRegistered = FcmRegistration.isRegistered(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                if (isRegistered) {
                    DynappConfig config = DynappConfig.load(context);
                    String unregisterUrl = config.getAppUrl() + "/push-registrations/" + config.getInstallationId();
                    HttpDelete request = new HttpDelete(unregisterUrl);
                    request.setHeader("Content-Type", "application/json");
                    request.addHeader(config.getBasicAuthHeader());
                    request.addHeader(config.getInstallationHeader());
                    HttpClient client = new DefaultHttpClient();
                    try {
                        HttpRequestExecutor requestProcessor = config.createRequestProcessor();
                        HttpResponse response = requestProcessor.execute(client, request);

                        int status = response.getStatusLine().getStatusCode();
                        // This uses the same 2xx range as registration; any other status is thrown
                        // and caught below as a failure message.
                        if (status >= 200 && status < 300) {
                            result = "Unregistered for push notifications from: " + config.getAppUrl();
                        } else  {
                            throw new IOException("Failed to unregister with DynApp, not 2xx Ok: " + status + " using url: " + unregisterUrl);
                        }
                    } finally {
                        // The per-task client is shut down even when execute or the status check
                        // throws.
                        client.getConnectionManager().shutdown();
                    }

                } else {
                    result = "Not registered with DynApp server, ignoring unregister.";
                }

            } catch (IOException e) {
                // Only IOException is caught here, unlike RegisterTask, which catches every
                // Exception; any other exception leaves doInBackground uncaught.
                result = "Failed to unregister app: " + e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute (String result){
                // Every path that returns from doInBackground sets result, so each completed task
                // logs a message.
                Log.d(TAG, result);
        }
    }
}
