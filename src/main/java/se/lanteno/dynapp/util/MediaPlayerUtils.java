package se.lanteno.dynapp.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import se.lanteno.dynapp.view.form.MediaResources;

public class MediaPlayerUtils {

	/**
	 * False when the ringer is silent or on vibrate, so no sound should be played.
	 */
	public static boolean isRingerNormal(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * The app's one shared player, reset so a new data source can be set; a sound still playing
	 * from an earlier call stops.
	 */
	public static MediaPlayer getMediaPlayer(Context context) {
		MediaPlayer player = MediaResources.getPlayer(context.getApplicationContext());
		player.reset();
		return player;
	}
}
