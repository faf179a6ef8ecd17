package se.lanteno.dynapp.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.resources.StringIds;
import timber.log.Timber;

/**
 * Provider class for storing and retrieving an FCM registration token. Also
 * provides methods for enabling FCM.
 */
public class FcmRegistration {
	/**
	 * In-memory copy of the "token" preference. Null means it is not loaded yet or none is stored.
	 */
	private static String cachedToken;

	private static void clearToken(Context context) {
		cachedToken = null;
		context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE)
				.edit()
				.remove("token")
				.apply();
	}

	/**
	 * Retrieve the currently stored FCM token.
	 *
	 * @param context Your application context.
	 * @return The registration token, or null if no token is available.
	 */
	@SuppressWarnings("unused")
	public static String getToken(Context context) {
		loadToken(context);
		return cachedToken;
	}

	/**
	 * Enable FCM auto-initialization.
	 *
	 * @param context Your application context.
	 * @return {@code true} if FCM is enabled, {@code false} if you must override
	 *         the {@code google_app_id} resource in order to enable it.
	 */
	@SuppressWarnings({ "unused", "WeakerAccess" })
	public static boolean enablePush(Context context) {
		// The placeholder resource value means no real app id is configured.
		if ("OVERRIDE ME".equals(context.getString(StringIds.stringStart))) {
			Timber.i("You need to override google_app_id in order to enable FCM.");
			return false;
		}
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		return true;
	}

	/**
	 * Determine whether FCM auto-initialization is enabled.
	 *
	 * @return {@code true} if it is enabled, {@code false} if not.
	 */
	@SuppressWarnings({ "unused", "WeakerAccess" })
	public static boolean isAutoInitEnabled() {
		return FirebaseMessaging.getInstance().isAutoInitEnabled();
	}

	/**
	 * Determine if the provided token differs from the currently stored one.
	 * @param context Your application context
	 * @param token The provided registration token
	 * @return {@code true} if it's a new token, {@code false} if it's null or already stored
	 */
	public static boolean isNewToken(Context context, String token) {
		loadToken(context);
		// A null token never counts as new.
		return token != null && !token.equals(cachedToken);
	}

	private static void loadToken(Context context) {
		// Reads the preferences only while the cache is null, so when no token is stored they are
		// read again on every call.
		if (cachedToken == null) {
			cachedToken = context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE)
					.getString("token", null);
		}
	}

	/** Stores whether the device is registered for push notifications. */
	public static void setRegistered(Context context, boolean registered) {
		context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("registered", registered)
				.apply();
	}

	/**
	 * Store a registration token. An empty token clears the stored one.
	 *
	 * @param context Your application context.
	 * @param token The registration token.
	 */
	public static void storeToken(Context context, String token) {
		if (TextUtils.isEmpty(token)) {
			clearToken(context);
			return;
		}
		// The cache may not be loaded here, in which case the token is written even if it equals
		// the stored one.
		if (!token.equals(cachedToken)) {
			saveToken(context, token);
		}
	}

	public static boolean isRegistered(Context context) {
		return context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE)
				.getBoolean("registered", false);
	}

	/**
	 * A registered device always counts as enabled. Otherwise "registerpush" in root.json decides,
	 * defaulting to true, and read or parse errors also give true.
	 */
	public static boolean isPushEnabled(Context context) {
		if (isRegistered(context)) {
			return true;
		}
		ResourceLoader resources = new ResourceLoader(context);
		try {
			JSONObject root = new JSONObject(resources.readVerifiedString("root.json"));
			return root.optBoolean("registerpush", true);
		} catch (JSONException e) {
			Timber.i(e, "Could not resolve root configuration.");
		} catch (IOException e) {
			Timber.e(e, "Failed to read root configuration.");
		}
		return true;
	}

	private static void saveToken(Context context, String token) {
		// The cache is set before apply(), so reads in this process see the new token before the
		// preference write completes.
		cachedToken = token;
		context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE)
				.edit()
				.putString("token", token)
				.apply();
	}
}
