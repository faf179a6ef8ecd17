package se.lanteno.dynapp.actions;

import android.app.Activity;

import se.lanteno.dynapp.AppHost;

/** Opens the app's Actions submenu and taps one of its items. */
final class ActionsApp {

    private ActionsApp() {
    }

    /** Starts the app and opens the Actions submenu. */
    static Activity submenu() throws InterruptedException {
        return AppHost.tap(AppHost.start(), "Actions");
    }

    /** Taps the item with the given title on the Actions submenu; returns the activity it starts, or the same. */
    static Activity tap(Activity submenu, String title) throws InterruptedException {
        AppHost.scrollTo(submenu, title);
        return AppHost.tap(submenu, title);
    }
}
