/*
 * Contract for finding the view binder and the attribute binder of a view, and for registering
 * both for a view class.
 */
package se.lanteno.dynapp.binder;

import android.view.View;

import se.lanteno.dynapp.binder.attribute.AttributeBinder;

public interface ViewBinderRegistry {
	ViewBinder getBinder(View view);

	AttributeBinder getCellBinder(View view);

	void register(Class viewClass, ViewBinder binder, AttributeBinder cellBinder);
}
