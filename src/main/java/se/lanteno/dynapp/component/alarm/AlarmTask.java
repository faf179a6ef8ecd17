/*
 * Decides at run time whether a delayed alarm is still relevant. At construction it captures a
 * token from the current activity, when that activity is a ValueProvider. run calls onFire only if
 * the same non-null token is current again, and calls onStale otherwise. Construction throws
 * unless the application context is a DynappApplication.
 */
package se.lanteno.dynapp.component.alarm;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.ValueProvider;

public abstract class AlarmTask implements Runnable {

	private final Application application;
	private final String token;

	public AlarmTask(Context stalenessNeedingContext) {
		this.application = (Application) stalenessNeedingContext.getApplicationContext();
		if (!(application instanceof DynappApplication)) {
			throw new RuntimeException(AlarmTask.class.getName() + " needs a " + DynappApplication.class.getSimpleName());
		}
		this.token = this.currentToken();
	}

	private String currentToken() {
		if (application instanceof DynappApplication) {
			DynappApplication appApp = (DynappApplication) application;
			FragmentActivity currentActivity = appApp.getCurrentActivity();
			if (currentActivity instanceof ValueProvider) {
				return ((ValueProvider)currentActivity).getValue();
			}
			return null;
		} else {
			throw new RuntimeException(AlarmTask.class.getName() + " needs a " + DynappApplication.class.getSimpleName());
		}
	}

	@Override
	public final void run() {
		// A null token always counts as stale, for example when there was no current activity or
		// it was not a ValueProvider.
		if (token != null && token.equals(currentToken())) {
			onFire();
		} else {
			onStale();
		}
	}

	public abstract void onStale();
	public abstract void onFire();

}
