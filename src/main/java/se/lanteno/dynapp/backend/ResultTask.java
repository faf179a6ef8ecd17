/*
 * Runs one configured backend HTTP request in the background and delivers the result in one of two
 * ways: through configured response actions, or as scene events. onPreExecute first checks the
 * cache store under cacheFileName. A fresh entry is delivered and the network call skipped; a
 * stale entry is delivered while the request still runs; otherwise a wait dialog or "active"
 * status is shown. doInBackground records statusCode or the IOException and caches 2xx bodies.
 * onPostExecute then weighs a stale-on-error cache hit, the credentials dialog on 401, and an
 * action or events for the status, with the first two in a different order in each mode.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.dialogs.ProgressDialogManager;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.sync.SyncService;
import se.lanteno.dynapp.util.UrlUtils;
import se.lanteno.dynapp.util.ViewUtils;
import se.lanteno.dynapp.view.auth.CredentialStore;
import se.lanteno.dynapp.view.auth.CredentialsDialog;
import se.lanteno.dynapp.view.auth.RequestSettings;
import se.lanteno.dynapp.view.auth.RetryingCredentialProvider;

public class ResultTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = ResultTask.class.getSimpleName();

	protected final Context context;
	private final JSONObject config;
	private final String body;
	private final String path;
	/**
	 * Stays 0 when no response arrived, for example after an IOException. findResponseAction
	 * treats 0 with no network as a connection error.
	 */
	private int statusCode = 0;
	private final RequestSettings settings;
	private final ScreenMode screenMode;
	private final String progressKey;
	/**
	 * Set only when the request throws IOException. Event mode then posts an "/error" event
	 * instead of a response event.
	 */
	private IOException exception;
	private final String requestId;
	protected String cacheFileName;
	private final DefaultHttpClient httpClient = new DefaultHttpClient();
	/**
	 * When set, doInBackground skips the network and onPostExecute does nothing. With
	 * servedFromStale the request still runs and may refresh the cache, but its result is not
	 * delivered again.
	 */
	protected boolean servedFromCache;
	protected boolean servedFromStale;

	public ResultTask(final Context context, final RequestSettings settings, final JSONObject config, final String path,
			final String data, final ScreenMode screenMode) {
        UUID.randomUUID();
		this.context = context.getApplicationContext();
		this.settings = settings;
		this.screenMode = screenMode;
		this.config = config;
		body = data;
		this.path = path;
		// A missing "requestid" gives "0", so event names become "event:backend/0/...".
		requestId = config.optString("requestid", "0");
		String precacheBasis = getConfig().optString("path");
		if (data != null) {
			precacheBasis += data;
		}
		// The key comes from the config's "path" plus the body, not from the path argument. For
		// config path "x" and no body it is "120.cachefile", since "x".hashCode() is 120.
		// Different bodies sent to one path get separate entries.
		cacheFileName = String.valueOf(precacheBasis.hashCode()) + ".cachefile"; //$NON-NLS-1$
		// Unique key under which showWaitDialog acquires the progress dialog and showProgress
		// releases it.
		progressKey = UUID.randomUUID().toString();
	}

	private void cacheResponse(final Header[] allHeaders, final String body) {
		final JSONObject cacheConfig = getConfig().optJSONObject("cache");
		// Combines the response headers with the optional "cache" config object. Nothing is stored
		// unless the result reports it as cacheable.
		final CacheControlParser.CacheControl cacheControl = CacheControlParser.parse(allHeaders, cacheConfig);
		if (!cacheControl.isCacheable()) {
			return;
		}
		storeResponse(body, cacheControl.getMaxAge(), cacheControl.getStaleIfError(), cacheControl.getStaleWhileRevalidate());
	}

	private FragmentActivity findActivity() {
		// context is always the application context (set in the constructor), so the activity
		// comes from the application. Any other context gives null.
		if (context instanceof DynappApplication) {
			return ((DynappApplication) context).getCurrentActivity();
		} else {
			return null;
		}
	}

	private boolean hasResponseActions() {
		return config.optJSONArray("responseaction") != null;
	}

	private boolean showAuthDialog() {
		final FragmentActivity activity = getActivity();
		// Returning false lets the caller go on handling the 401 normally.
		if (!getSettings().getHandlesAuth() || activity == null) {
			return false;
		}
		// Credentials entered for the realm send the request again.
		CredentialsDialog.newInstance(new RetryingCredentialProvider(CredentialStore.getInstance(activity),
				() -> new ResultTask(context, settings, config, path, body, screenMode).execute()), getSettings().getRealm())
				.show(activity.getSupportFragmentManager(), "authdialog");
		return true;
	}

	private void sendResponseEvent(final int statusCode, final String body) {
		final JSONObject json = new JSONObject();
		try {
			json.put("statuscode", statusCode);
			if (!TextUtils.isEmpty(body)) {
				try {
					// A body that parses as a JSON object is embedded as an object. Anything else,
					// a JSON array included, goes in as the raw string, and an empty body is left
					// out.
					json.put("body", new JSONObject(body));
				} catch (final JSONException e) {
					json.put("body", body);
				}
			}
			EventBus2.Companion.post(context, new Event(Scope.SCENE, "event:backend/" + requestId + "/response", json.toString(), true));
		} catch (final JSONException e) {
			Log.e(TAG, "Could not create response event", e);
		}
	}

	private void sendStatus(final String status) {
		EventBus2.Companion.post(context, new Event(Scope.SCENE, "event:backend/" + requestId + "/status", status, true));
	}

	protected HttpRequestBase buildRequest(String uri, String data) {
		return RequestBuilder.createRequest(context, config, uri, data);
	}

	@Override
	protected String doInBackground(final Void... data) {
		// The fresh cache entry was already delivered in onPreExecute, and onPostExecute ignores
		// this empty result.
		if (servedFromCache) {
			return "";
		}
		final String body = this.body;
		final HttpRequestBase httpRequest = buildRequest(settings.resolveUrl(context, path), body);

		SyncService.addDynappHeaders(httpRequest);
		settings.applyToRequest(context, httpRequest);
		if (UrlUtils.isDebuggable(context)) {
			Log.d(TAG, httpRequest.getMethod() + " " + httpRequest.getURI().toString());
			if (this.body != null) {
				Log.d(TAG, "Body: \n" + this.body);
			}
		}

		// Make the request
		InputStream in = null;
		try {
			String result = "";
			// statusCode is recorded before the body is read, so it is kept even if reading the
			// body fails.
			final HttpResponse response = DynappConfig.load(context).createRequestProcessor().execute(httpClient, httpRequest);
			statusCode = response.getStatusLine().getStatusCode();

			if (UrlUtils.isDebuggable(context)) {
				Log.d(TAG, "Response (" + statusCode + ")");
			}

			final HttpEntity entity = response.getEntity();

			if (entity != null) {
				// Read the whole response body as a string
				String encoding;
				try {
					encoding = EntityUtils.getContentCharSet(entity);
				} catch (final ParseException e) {
					encoding = null;
				}
				// A missing or unparsable charset falls back to UTF-8.
				if (encoding == null) {
					encoding = "UTF-8";
				}
				in = entity.getContent();
				try {
					// The "\\A" delimiter makes the whole stream a single token. An empty body
					// throws NoSuchElementException and leaves result as "".
					result = new Scanner(in, encoding).useDelimiter("\\A").next();
				} catch (final NoSuchElementException e) {
				}
				if (UrlUtils.isDebuggable(context)) {
					Log.d(TAG, "Body:\n" + result);
				}
			} else {
				// Without an entity nothing is cached and null is returned, though the finally
				// block still closes and shuts down.
				return null;
			}
			// Only 2xx bodies are offered to the cache, so an error response never replaces a
			// cached copy.
			if (statusCode >= 200 && statusCode < 300) {
				cacheResponse(response.getAllHeaders(), result);
			}
			return result;
		} catch (final IOException e) {
			exception = e;
			Log.e(TAG, "Could not complete request", e);
		} finally {
			IoUtils.closeQuietly(in);
			// After this the client cannot send again. The auth retry builds a new task instead.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	protected RequestSettings getSettings() {
		return settings;
	}

	public JSONObject getConfig() {
		return config;
	}

	public FragmentActivity getActivity() {
		return findActivity();
	}

	protected JSONObject findResponseAction(final int statusCode) throws JSONException {
		// getJSONArray throws when "responseaction" is absent, so callers check hasResponseActions
		// first.
		final JSONArray actions = config.getJSONArray("responseaction");
		JSONObject defaultAction = null;
		for (int i = 0; i < actions.length(); i++) {
			final JSONObject action = actions.getJSONObject(i);
			final int code = action.optInt("minstatuscode", 0);
			// A missing min defaults to 0 and a missing max to the min. So {"minstatuscode":404}
			// matches only 404, while {"minstatuscode":400,"maxstatuscode":499} matches 400 to
			// 499. The first matching entry wins.
			final int maxStatusCode = action.optInt("maxstatuscode", code);
			if (statusCode >= code && statusCode <= maxStatusCode) {
				return action;
			} else if (action.optBoolean("default", false)) {
				// A later entry flagged default overwrites an earlier one.
				defaultAction = action;
			}
		}
		// A status of 0 with no network gets a built-in dialog showing the localized no-connection
		// message. Otherwise the request settings may supply an action before the configured
		// default is used.
		if (statusCode == 0 && !UrlUtils.isNetworkAvailable(context)) {
			return new JSONObject().put("action", "show-dialog").put("parameter",
					LocalizationManager.getInstance().getString(StringIds.NO_CONNECTION_MESSAGE));
		} else {
			final JSONObject fallback = settings.findResponseAction(statusCode);
			if (fallback != null) {
				return fallback;
			}
		}
		Log.d(TAG, "No matching action for " + statusCode + ", using default");
		return defaultAction;
	}

	protected Object parseContent(final String content) {
		// Tries a JSON object first, then an array. Text that is neither yields null, and
		// performAction then passes the raw string as content.
		if (content == null) {
			return null;
		}
		try {
			return new JsonNode(content);
		} catch (final JSONException e) {
			try {
				final JSONArray json = new JSONArray(content);
				return new JsonArrayNode(json);
			} catch (final JSONException e1) {
				// Not a JSON object or array
			}
		}
		return null;
	}

	public int getStatusCode() {
		return statusCode;
	}

	protected void performAction(final JSONObject responseAction, String result) {
		// Read up front because the finally block applies it even when building or running the
		// action fails.
		final boolean removeCurrentView = responseAction.optBoolean("removecurrentview", false);
		final FragmentActivity activity = findActivity();
		if (activity == null) {
			Log.e(TAG, "Could not get hold of activity to handle action");
			return;
		}

		try {
			final Object content = parseContent(result);
			final Action action;
			if (content instanceof ContentNode) {
				final ContentNode contentNode = (ContentNode) content;
				final ActionBuilder builder = new ActionBuilder();
				builder.applyLegacyJson(activity, responseAction, contentNode);
				action = builder.build(activity);
			} else if (content instanceof ContentArray) {
				final ContentArray contentArray = (ContentArray) content;
				final ActionBuilder builder = new ActionBuilder();
				builder.applyLegacyJson(activity, responseAction, null);
				builder.setContentList(contentArray);
				action = builder.build(activity);
			} else {
				final ActionBuilder builder = new ActionBuilder();
				builder.applyLegacyJson(activity, responseAction, null);
				builder.setContent(result);
				action = builder.build(activity);
			}

			// An action the activity cannot run is treated like any other failure: it is only
			// logged.
			if (!action.isAvailable(activity)) {
				throw new Exception("Unsupported action: " + action);
			}
			action.execute(activity);
		} catch (final Exception e) {
			Log.e(TAG, "Failed to perform action", e);
		} finally {
			if (removeCurrentView) {
				// In a split layout showing a detail pane, the pane is closed by popping the back
				// stack, or through DynappActivity when there is nothing to pop. In any other case
				// the activity finishes.
				if (ViewUtils.isSplitLayout(activity, screenMode) && screenMode == ScreenMode.DETAIL) {
					final FragmentManager fm = activity.getSupportFragmentManager();
					if (fm.getBackStackEntryCount() > 0) {
						fm.popBackStack();
					} else if (activity instanceof DynappActivity) {
						((DynappActivity) activity).closeDetailView();
					}
				} else {
					activity.finish();
				}
			}
		}
	}

	protected void showProgress() {
		ProgressDialogManager.getInstance().release(findActivity(), progressKey);
	}

	public void timeout() {
		// Feeds a 408 with an empty JSON object body through the normal result path on the calling
		// thread. In event mode, with no IOException recorded, this posts a response event and the
		// status "error".
		statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
		this.onPostExecute("{}");
	}

	@Override
	protected void onPostExecute(final String result) {

		// The cached copy was already delivered in onPreExecute, so a network result for a stale
		// entry only refreshes the cache.
		if (servedFromCache || servedFromStale) {
			return;
		}

		if (hasResponseActions()) {
			showProgress();

			// Any non-2xx status, including 0 after an IOException, first tries an entry still
			// allowed as stale-on-error. This returns only if an action for 200 actually ran.
			if (statusCode < 200 || statusCode >= 300) {
				if (CacheStoreProvider.getStore(context).canServeStale(context, cacheFileName)) {
					if (useCachedResponse()) {
						return;
					}
				}
			}

			// Only when settings handle auth. Otherwise the 401 falls through to the matching
			// response action.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				if (showAuthDialog()) {
					return;
				}
			}
			try {
				final JSONObject responseAction = findResponseAction(getStatusCode());
				// The wait dialog was already released above, so nothing is left open.
				if (responseAction == null) {
					Log.e(TAG, "No default action");
					return;
				}
				performAction(responseAction, result);
			} catch (final JSONException e) {
				Log.e(TAG, "Could not resolve an action from configuration", e);
			}
		} else {
			// In event mode a 401 that opens the credentials dialog still emits the response and
			// "error" status.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				if (showAuthDialog()) {
					sendResponseEvent(statusCode, result);
					sendStatus("error");
					return;
				}
			}
			// Here the stale check comes after the auth check, the reverse of action mode, and a
			// served copy is reported as "cache".
			if (statusCode < 200 || statusCode >= 300) {
				if (CacheStoreProvider.getStore(context).canServeStale(context, cacheFileName)) {
					if (useCachedResponse()) {
						sendStatus("cache");
						return;
					}
				}
			}
			// A transport failure posts the exception message and no response event. Otherwise the
			// response event always goes out, followed by "success" for 2xx or "error".
			if (exception != null) {
				EventBus2.Companion.post(context, new Event(Scope.SCENE, "event:backend/" + requestId + "/error", exception.getLocalizedMessage(), true));
				sendStatus("error");
			} else {
				sendResponseEvent(statusCode, result);
				if (statusCode >= 200 && statusCode < 300) {
					sendStatus("success");
				} else {
					sendStatus("error");
				}				
			}
			try {
				// Event mode still runs an action for this status if the request settings define
				// one.
				final JSONObject responseAction = settings.findResponseAction(statusCode);
				if (responseAction != null) {
					performAction(responseAction, result);
				}
			} catch (final JSONException e) {
				Log.e(TAG, "Could not read fallback responseaction");
			}
		}
	}

	@Override
	protected void onPreExecute() {
		// If delivering a fresh or stale entry fails, neither flag is set and the request runs,
		// but without a wait dialog or "active" status.
		if (CacheStoreProvider.getStore(context).isFresh(context, cacheFileName)) {
			if (useCachedResponse()) {
				servedFromCache = true;
				if (!hasResponseActions()) {
					sendStatus("cache");
				}
			}
		} else if (CacheStoreProvider.getStore(context).isStale(context, cacheFileName)) {
			if (useCachedResponse()) {
				servedFromStale = true;
				if (!hasResponseActions()) {
					sendStatus("cache");
				}
			}
		} else {
			if (hasResponseActions()) {
				showWaitDialog();
			} else {
				sendStatus("active");
			}
		}
	}

	protected void storeResponse(final String body, final int seconds, final int errorSeconds,
			final int staleWhileRevalidate) {
		if (!"".equals(cacheFileName)) {
			// The store receives staleWhileRevalidate before errorSeconds, unlike this method's
			// parameter order.
			CacheStoreProvider.getStore(context).put(context, cacheFileName, new ByteArrayInputStream(body.getBytes()), seconds, staleWhileRevalidate, errorSeconds);
		}
	}

	protected boolean useCachedResponse() {
		final InputStream in = CacheStoreProvider.getStore(context).get(context, cacheFileName);
		if (in == null) {
			return false;
		}
		try {
			// True only if the cached body was handed on: to the action for 200 in action mode, or
			// as a 200 response event otherwise. A missing entry, a read error or no action for
			// 200 gives false.
			final String result = new String(IoUtils.readBytes(in));
			if (hasResponseActions()) {
				try {
					final JSONObject responseAction = findResponseAction(HttpStatus.SC_OK);
					if (responseAction != null) {
						performAction(responseAction, result);
						return true;
					}
				} catch (final JSONException e) {
				}
			} else {
				sendResponseEvent(HttpStatus.SC_OK, result);
				return true;
			}
		} catch (final IOException e) {
		}
		return false;
	}

	protected void showWaitDialog() {
		final FragmentActivity activity = findActivity();
		if (activity == null) {
			return;
		}
		final String waitMessage = config.optString("waitmessage");
		// A missing "waitmessage" reads as "" and is resolved through BindingResolver before the
		// dialog is acquired.
		final String m = BindingResolver.resolveTextFromString(activity, waitMessage, null);
		ProgressDialogManager.getInstance().acquire(activity, progressKey, m);
	}
}
