/*
 * Supplies a MenuHandler whose three callbacks all return false, so no options menu is created,
 * the menu is reported disabled and no item selection is handled.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

public class DefaultMenuCallbacks implements MenuHandler {

    @Override
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        return false;
    }

    @Override
    public boolean isMenuEnabled(Activity activity) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        return false;
    }

}
