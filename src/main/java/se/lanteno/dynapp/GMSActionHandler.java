/*
 * Extends the base action handler with push registration and push unregistration handlers, added
 * after the base constructor has run.
 */
package se.lanteno.dynapp;

import android.content.Context;

import se.lanteno.dynapp.action.RegisterPushActionHandler;
import se.lanteno.dynapp.action.UnregisterPushActionHandler;

public class GMSActionHandler extends DynappActionHandler
{
    public GMSActionHandler(Context ctx)
    {
        super(ctx);
        registerHandler(new RegisterPushActionHandler());
        registerHandler(new UnregisterPushActionHandler());
    }
}
