/*
 * Tells a listener when one named form field, or every field, should refresh. create stores the
 * application context and the field name. register subscribes to an action made of the class name
 * plus the field name, and to a shared "-ALL" action; unregister undoes this. onReceive ignores
 * what the intent carries and always reports its own field name, even for the shared action.
 */
package se.lanteno.dynapp.view.form;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ContentChangeReceiver extends BroadcastReceiver {
    private String fieldName;
    private Context context;
    private boolean registered = false;
    private ContentChangeListener listener;

    public static ContentChangeReceiver create(Context context, String fieldName) {
        ContentChangeReceiver rr = new ContentChangeReceiver();
        // The application context lets the receiver outlive the screen that created it, and
        // register and unregister both use this same context.
        rr.context = context.getApplicationContext();
        rr.fieldName = fieldName;
        return rr;
    }

    public synchronized void register() {
        if(!registered) {
            IntentFilter filter = new IntentFilter(ContentChangeReceiver.class.getName() + "-" + fieldName);
            filter.addAction(ContentChangeReceiver.class.getName() + "-ALL");
            // Only the app sends these (reset-values); from Android 13 a runtime receiver must say
            // whether other apps may reach it, and target SDK 34 throws without the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
            // The flag, together with synchronized, turns a repeated register or unregister into a
            // no-op instead of registering twice or unregistering an unknown receiver.
            registered = true;
        }
    }

    public void setListener(ContentChangeListener listener) {
        this.listener = listener;
    }

    public synchronized void unregister() {
        if(registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent data) {
        // The listener is read once into a local, so a setListener call made during delivery
        // cannot slip in between the null check and the call.
        ContentChangeListener listener = this.listener;
        if(listener != null) {
            listener.onChange(fieldName);
        }
    }

    public interface ContentChangeListener {
        void onChange(String fieldName);
    }
}
