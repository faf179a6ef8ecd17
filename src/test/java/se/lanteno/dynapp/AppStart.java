package se.lanteno.dynapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its launcher on the shipped app definition,
 * lets its splash end, prints the screen it reaches and draws it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        Activity screen = AppHost.start();
        // lets the shipped splash (shell-splash.json: 6 s, then a 0.5 s fade) end, as a person
        // waits for it: its timer runs on the wall clock, its fade on the looper's
        for (int i = 0; i < 140; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Robolectric runs the fade outside a frame, so the removed splash stays among the
        // window's disappearing views; a device's next frame drops it
        ((ViewGroup) screen.getWindow().getDecorView()).clearDisappearingChildren();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        File png = new File("target/first-screen.png");
        AppHost.screenshot(screen, png);
        System.out.println("Drawn to " + png);
    }
}
