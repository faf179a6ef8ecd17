/*
 * Starts the media player service with a "mediaplayerCommand" intent whose "content" extra is the
 * action's parameter string.
 */
package se.lanteno.dynapp.mediaplayer;

import android.content.Context;
import android.content.Intent;

import se.lanteno.dynapp.Action;

public class PlayerCommands {

	public static void sendCommand(final Context context, final Action action) {
		final Intent i = new Intent(context, MediaPlayerService.class);
		i.setAction("mediaplayerCommand");
		i.putExtra("content", action.getParameter());
		context.startService(i);
	}

}
