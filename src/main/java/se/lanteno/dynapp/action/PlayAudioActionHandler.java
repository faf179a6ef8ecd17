/*
 * Plays an audio file named by the action's parameter through the shared media player, but only
 * when the ringer check passes. A data item stored locally is read through a file descriptor, and
 * a file URL is played from its path. Anything else, a missing player or any I/O failure reports
 * the action as not handled.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.MediaPlayerUtils;
import se.lanteno.dynapp.util.UrlUtils;
import timber.log.Timber;

public class PlayAudioActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("playaudio");

    /**
     * Prepares synchronously before starting; prepare blocks until the source is ready, so all of
     * this runs on the caller's thread.
     */
    private static boolean startPlayback(MediaPlayer player) throws IOException {
        player.prepare();
        player.start();
        return true;
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (TextUtils.isEmpty(action.getParameter())) {
            return false;
        }
        String source = action.getParameter();

        ResourceLoader loader = new ResourceLoader(context);
        // When the ringer check fails, playback is skipped and false is returned.
        if (MediaPlayerUtils.isRingerNormal(context)) {
            MediaPlayer player = MediaPlayerUtils.getMediaPlayer(context);
            if (player == null) {
                return false;
            }
            // Routes the hardware volume keys to the music stream while this activity is shown.
            if (context instanceof Activity) {
                ((Activity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            if (loader.existsLocally(source)) {
                // The stream is closed by try-with-resources once playback has started. Closing it
                // after setDataSource returns is allowed, since the player duplicates the
                // descriptor.
                try (FileInputStream stream = new FileInputStream(loader.getFile(source))) {
                    player.setDataSource(stream.getFD());
                    return startPlayback(player);
                } catch (IOException ex) {
                    Timber.e(ex, "Could not play data item: " + source);
                    return false;
                }
            } else if (UrlUtils.isFileUrl(source)) {
                try {
                    // Strip the "file://" prefix
                    player.setDataSource(source.substring(7));
                    return startPlayback(player);
                } catch (IOException ex) {
                    Timber.e(ex, "Could not play file: " + source);
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
