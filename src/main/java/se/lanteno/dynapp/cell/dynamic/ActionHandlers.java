package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.DynappConfig;

/**
 * Class for getting the active action handler. This is used globally
 * by the app to get the cell to handle ui creation.
 */
public class ActionHandlers {

    private static final String TAG = "b";
    /**
     * Created on the first getHandler call and reused afterwards. The context passed first decides
     * which handler it is.
     */
    private static CellProvider handler;

    /**
     * Creates the action handler. Either the default or one that
     * was set in the {@link DynappConfig}. If the custom action
     * handler fails the default one is used.
     * @param context App context
     * @return The action handler
     */
    private static CellProvider createHandler(Context context) {
        try {
            DynappConfig config = DynappConfig.loadFromAssets(context);

            // A custom builder class needs a public constructor taking a Context and must
            // implement CellProvider. Otherwise, or on any exception, the default builder is
            // returned.
            if (!TextUtils.isEmpty(config.getCellBuilder())) {
                Class<?> clazz = Class.forName(config.getCellBuilder());

                Constructor<?> constructor = clazz.getConstructor(Context.class);

                Object instance = constructor.newInstance(context.getApplicationContext());

                if (instance instanceof CellProvider) {
                    return (CellProvider) instance;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create action handler", e);
        }
        return new DynappCellBuilder(context.getApplicationContext());
    }

    public static CellProvider getHandler(Context context) {
        if (handler == null) {
            handler = createHandler(context);
        }
        return handler;
    }


}
