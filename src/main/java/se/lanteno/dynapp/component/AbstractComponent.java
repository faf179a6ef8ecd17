/*
 * Base for action components that keeps only the application context of the context it is given,
 * exposed through getAppContext.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

public abstract class AbstractComponent implements ActionComponent {
    private final Context appContext;

    public AbstractComponent(Context context) {
        appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }

}
