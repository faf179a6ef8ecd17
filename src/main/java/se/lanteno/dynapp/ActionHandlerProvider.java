package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;

/**
 * Gives the app's UI builder: the class named by dynapp.uibuilder, else DynappUIBuilder. A
 * configured class needs a public no-argument constructor; any failure to load it is rethrown as a
 * RuntimeException.
 */
public class ActionHandlerProvider
{
    private static ActionHandler handler = null;

    private static ActionHandler createHandler(Context context)
    {
        try
        {
            DynappConfig config = DynappConfig.loadFromAssets(context);
            if (!TextUtils.isEmpty(config.getUiBuilder()))
            {
                return (ActionHandler) Class.forName(config.getUiBuilder()).newInstance();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return new DynappUIBuilder();
    }

    /**
     * The builder is created once and kept.
     */
    public static synchronized ActionHandler getActionHandler(Context context)
    {
        if (handler == null)
        {
            handler = createHandler(context);
        }

        return handler;
    }

    public static ActionHandler getInstance(Context context)
    {
        return getActionHandler(context);
    }
}
