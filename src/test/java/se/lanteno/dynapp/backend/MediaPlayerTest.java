/*
 * Robolectric tests of MediaPlayerService driven by the commands the Backend submenu sends. The
 * shadow application only records the intents the app asks to start, so the first test drains the
 * ones from start-up, taps an item, takes the intent it produced and feeds it to a
 * ServiceController; the same controller then takes later commands in order with rising start ids.
 * The second test builds the command intents itself.
 */
package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.mediaplayer.MediaPlayerService;

/** The Backend submenu's media player items, with the host starting the service they ask for. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    @Test
    public void queuedTrackPlaysAndReportsStatus() throws Exception {
        // Tells the shadow player this track lasts 3000 ms and prepares without delay, so the
        // status reports "3000" as its duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/backend/track.mp3"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Activity menu = AppHost.tap(AppHost.start(), "Backend");
        // Takes each pending started-service intent until none is left, so the next one taken
        // belongs to the tapped item.
        while (shadowOf(app).getNextStartedService() != null) {
            // Services the start asked for (sync) are not this test's.
        }

        AppHost.tap(menu, "Queue track");
        ServiceController<MediaPlayerService> player = Robolectric.buildService(MediaPlayerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AppHost.tap(menu, "Play");
        // The play intent goes to the same service instance with start id 2; idling lets the
        // player's prepare and start callbacks run.
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject status = player.get().getStatus();
        assertEquals("playing", status.getString("status"));
        assertEquals("3000", status.getJSONObject("current").getString("duration"));
    }

    @Test
    public void pauseWithNothingPlayingLeavesTheServiceStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaPlayerService> player = Robolectric.buildService(MediaPlayerService.class,
                command(app, "pause")).create().startCommand(0, 1);
        player.withIntent(command(app, "play")).startCommand(0, 2);
        assertEquals("stopped", player.get().getStatus().getString("status"));
    }

    /**
     * Builds the intent the service takes: action mediaplayerCommand with the command named in a
     * JSON "content" extra.
     */
    private static Intent command(Application app, String command) {
        return new Intent(app, MediaPlayerService.class).setAction("mediaplayerCommand")
                .putExtra("content", "{\"command\": \"" + command + "\"}");
    }
}
