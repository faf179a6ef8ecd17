package se.lanteno.dynapp;

import androidx.appcompat.widget.Toolbar;

/**
 * An activity that hosts the toolbar of its views.
 */
public interface ToolbarHost {

    Toolbar getToolbar();

    /**
     * Re-applies the toolbar styling after a view changed its title.
     */
    void refresh();
}
