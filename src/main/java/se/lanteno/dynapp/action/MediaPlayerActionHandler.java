/*
 * Hands each matching action, unchanged, to PlayerCommands.sendCommand and reports it handled
 * without checking what the player does with it.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.mediaplayer.PlayerCommands;
import se.lanteno.dynapp.util.CollectionUtils;

/**
 * Passes "mediaplayer" actions on to the media player as commands.
 */
public class MediaPlayerActionHandler extends BaseActionHandler {

	private static final Set<String> actionNames = CollectionUtils.setOf("mediaplayer");

	@Override
	protected boolean handleAction(Context context, Action action) {
		PlayerCommands.sendCommand(context, action);
		return true;
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}
}
