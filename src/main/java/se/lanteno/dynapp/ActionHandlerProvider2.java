/*
 * Supplies the app's ActionFilter: a class named by the config's action handler setting is built
 * by reflection, otherwise a DynappActionHandler is used, and the first result is cached for every
 * later call.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;

public class ActionHandlerProvider2
{
    private static ActionFilter handler = null;

    private static ActionFilter createHandler(Context context)
    {
        try
        {
            DynappConfig config = DynappConfig.loadFromAssets(context);
            if (!TextUtils.isEmpty(config.getActionHandler()))
            {
                Class<?> handlerClass = Class.forName(config.getActionHandler());
                Object[] params = new Object[] { context };
                // The first public constructor reported is called with the Context as its only
                // argument.
                return (ActionFilter) handlerClass.getConstructors()[0].newInstance(params);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return new DynappActionHandler(context);
    }

    public static ActionFilter getHandler(Context context)
    {
        if (handler == null)
        {
            handler = createHandler(context);
        }

        return handler;
    }
}
