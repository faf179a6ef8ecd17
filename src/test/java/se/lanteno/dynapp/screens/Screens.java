package se.lanteno.dynapp.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import se.lanteno.dynapp.AppHost;

/** Opens an item of the Screens submenu of the running app. */
final class Screens {

    private Screens() {
    }

    /** Starts the app, opens Screens, then the group, then the item, and lets its content load. */
    static Activity open(String group, String title) throws InterruptedException {
        Activity root = AppHost.start();
        Activity groupMenu = AppHost.tap(AppHost.tap(root, "Screens"), group);
        Activity screen = AppHost.tap(groupMenu, title);
        settle();
        return screen;
    }

    /** Lets content load and the frame clock run, so lists and pagers lay out what arrived. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** The fragments the activity shows, top-level, in the order they were added. */
    static List<Fragment> fragments(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
    }

    /** The last top-level fragment shown: the screen, or the dialog over it. */
    static Fragment shown(Activity activity) {
        List<Fragment> fragments = fragments(activity);
        return fragments.get(fragments.size() - 1);
    }
}
