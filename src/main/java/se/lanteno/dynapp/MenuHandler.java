/*
 * Contract for options-menu callbacks, each receiving the owning Activity and returning a boolean
 * result.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

public interface MenuHandler {
    boolean onOptionsItemSelected(Activity activity, MenuItem item);
    boolean onCreateOptionsMenu(Activity activity, Menu menu);

    boolean isMenuEnabled(Activity activity);
}
