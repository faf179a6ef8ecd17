/*
 * Lazily creates one process-wide FcmDelegate. The class named by the app config's FCM delegate
 * setting is instantiated reflectively with the context, and GMSFCMDelegate is used when no name
 * is set. Any failure while loading the config or building the named class is rethrown as a
 * RuntimeException.
 */
package se.lanteno.dynapp.fcm;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.DynappConfig;

public class FcmDelegateProvider {
	private static FcmDelegate instance;

	private FcmDelegateProvider() { }

	private static FcmDelegate createDelegate(Context context) {
		try {
			DynappConfig config = DynappConfig.loadFromAssets(context);
			String delegateClassName = config.getFcmDelegate();
			if (!TextUtils.isEmpty(delegateClassName)) {
				Class<?> dynamicClass = Class.forName(delegateClassName);
				// The first public constructor returned must accept a single Context argument.
				Constructor<?> dynamicConstructor = dynamicClass.getConstructors()[0];
				Object[] args = new Object[] { context };
				return (FcmDelegate) dynamicConstructor.newInstance(args);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new GMSFCMDelegate(context);
	}

	public static FcmDelegate getDelegate(Context context) {
		if (instance == null) {
			synchronized (FcmDelegateProvider.class) {
				if (instance == null) {
					instance = createDelegate(context);
				}
			}
		}
		return instance;
	}
}
