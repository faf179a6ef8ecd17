package se.lanteno.dynapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

public class UrlUtils {

	/**
	 * True for sources of the form "file://path"; callers take the path after those 7 characters.
	 */
	public static boolean isFileUrl(String source) {
		return source != null && source.startsWith("file://");
	}

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * True for a debuggable build of the app.
	 */
	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	/**
	 * The activity the view's context is or wraps, or null.
	 */
	public static Activity findActivity(View view) {
		return unwrap(view.getContext(), Activity.class);
	}

	/**
	 * The lifecycle owner (e.g. a FragmentActivity) the view's context is or wraps, or null.
	 */
	public static LifecycleOwner findLifecycleOwner(View view) {
		return unwrap(view.getContext(), LifecycleOwner.class);
	}

	private static <T> T unwrap(Context context, Class<T> type) {
		while (context != null) {
			if (type.isInstance(context)) {
				return type.cast(context);
			}
			if (!(context instanceof ContextWrapper)) {
				return null;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
