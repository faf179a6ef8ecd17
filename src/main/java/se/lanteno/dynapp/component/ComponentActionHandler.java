/*
 * Routes actions named "system-component-" followed by a component name to components from the
 * shared registry. The constructor builds the set of prefixed names from the registry's names;
 * that set answers getActionNames and canHandle. handleAction strips the prefix, obtains the
 * component and delegates to it, returning false when the name lacks the prefix or no component
 * can be obtained.
 */
package se.lanteno.dynapp.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.action.BaseActionHandler;

public class ComponentActionHandler extends BaseActionHandler {
    private static final String logTag = ComponentActionHandler.class.getSimpleName();

    /**
     * A copy made at construction, so names registered in the registry afterwards are not listed
     * here.
     */
    private final HashSet<String> systemComponentIds;

    public ComponentActionHandler(Context context) {
        Set<String> components = ComponentRegistryProvider.getRegistry(context).getComponentNames();

        systemComponentIds = new HashSet<>();

        for (String component : components) {
            systemComponentIds.add("system-component-" + component);
        }
    }

    private static String getComponentName(Action a) throws ComponentException {
        final String action = a.getAction();

        if (!TextUtils.isEmpty(action) && action.startsWith("system-component-")) {
            // For example "system-component-torch" yields "torch".
            return action.substring("system-component-".length());
        } else {
            Log.w(logTag, "Can not handle action: " + a);

            throw new ComponentException("The action " + a + " is not intended for component");
        }
    }

    @Override
    protected boolean handleAction(final Context context, final Action a) {
        try {
            // Both a bad action name and a registry lookup failure raise ComponentException, which
            // the catch turns into false.
            return ComponentRegistryProvider.getRegistry(context).getComponent(context, getComponentName(a)).handleAction(context, a);
        } catch (ComponentException e) {
            return false;
        }
    }

    @Override
    public Set<String> getActionNames() {
        return systemComponentIds;
    }

    @Override
    public boolean canHandle(Context context, String action) {
        return systemComponentIds.contains(action);
    }
}
