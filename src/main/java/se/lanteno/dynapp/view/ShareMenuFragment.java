/*
 * Base for content fragments that show a share action in the toolbar. When there is a toolbar menu
 * and sharing is enabled, it requests the options menu, inflates and tints the share item, and
 * then calls onShareMenuReady so the subclass can hand over an intent through setShareIntent.
 * Choosing the item starts that intent, wrapped in a chooser.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.MenuIds;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.util.ViewUtils;

public abstract class ShareMenuFragment extends BaseContentFragment {

    private Intent shareIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hasToolbarMenu() && isShareEnabled()) {
            this.setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (hasToolbarMenu() && isShareEnabled()) {
            inflater.inflate(MenuIds.shareMenu, menu);

            MenuItem shareItem = menu.findItem(ViewIds.shareItem);

            ViewUtils.tintMenuItem(getToolbarHelper(), shareItem);
            onShareMenuReady();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until setShareIntent has been called, the share item is passed on to the base class.
        if (item.getItemId() == ViewIds.shareItem && shareIntent != null) {
            startActivity(shareIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setShareIntent(Intent shareIntent) {
        // The intent is wrapped once here, so every tap opens the chooser with the localized
        // title.
        this.shareIntent = Intent.createChooser(shareIntent, LocalizationManager.getInstance().getString(StringIds.shareChooserTitle));
    }

    /**
     * An override returning false hides sharing; this check runs in onCreate and again when the
     * menu is built.
     */
    protected boolean isShareEnabled() {
        return true;
    }

    protected abstract void onShareMenuReady();
}
