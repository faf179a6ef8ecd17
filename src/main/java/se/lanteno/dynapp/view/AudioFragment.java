/*
 * Detail-screen fragment that plays one locally stored audio file with a single play/pause button.
 * onCreate prepares a MediaPlayer only when the content exists on the device. onCreateView then
 * wires the button to that player, or disables the button when player is null. Completion and
 * onPause reset the button to the play image, and onDestroy stops and releases the player. Because
 * the click handler uses the player and onCompletion uses the button, both depend on onCreate
 * running before onCreateView.
 */
package se.lanteno.dynapp.view;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;

public class AudioFragment extends BaseContentFragment implements MediaPlayer.OnCompletionListener
{
	private static final String TAG5 = AudioFragment.class.getSimpleName();
	
	private MediaPlayer player;
	private ImageView playButton;

	public AudioFragment()
	{

	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		playButton.setImageResource(DrawableIds.play);
	}

	/**
	 * Creates the fragment carrying its action and reports DETAIL as its screen mode.
	 */
	public static class Factory implements FragmentFactory2
	{
		@Override
		public ScreenMode getMode()
		{
			return ScreenMode.DETAIL;
		}

		@Override
		public AudioFragment createFragment(Action action)
		{
			AudioFragment f = new AudioFragment();
			BaseContentFragment.withAction(f,action);
			return f;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The stream is closed in finally once prepare is done; the player does not need this
		// descriptor kept open after setting its data source.
		FileInputStream fileStream = null;
		try
		{
			getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

			String id = resolveContentKey();
			// Content that is not on the device leaves player null, so the button is disabled
			// later.
			if (getBridge().existsLocally(id))
			{
				fileStream = new FileInputStream(getBridge().getFile(id));
				getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
				player = new MediaPlayer();
				player.setDataSource(fileStream.getFD());
				// A synchronous prepare that blocks until the file is ready, so the player can
				// start as soon as the button is tapped.
				player.prepare();
				player.setOnCompletionListener(this);
			}
		}
		catch (IOException e)
		{
			Log.e(TAG5, "Failed to load audio.", e);
			// A player that failed partway is released and cleared, which makes onCreateView
			// disable the button.
			if (player != null)
				player.release();
			player = null;
		}
		finally
		{
			if (fileStream != null)
			{
				try
				{
					fileStream.close();
				}
				catch (IOException e)
				{
					Log.e(TAG5, "Failed to close audio file.", e);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		View audioView = inflater.inflate(LayoutIds.audio, (ViewGroup) v.findViewById(ViewIds.content_container),
			true);
		getToolbarHelper().setBackground(getActivity(), audioView, "tint");

		playButton = (ImageView) audioView.findViewById(ViewIds.play_button);
		if (player != null)
		{
			playButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (player.isPlaying())
					{
						player.pause();
						playButton.setImageResource(DrawableIds.play);
					}
					else
					{
						// Each play restarts from the beginning, so pausing and tapping again does
						// not resume where playback stopped.
						player.seekTo(0);
						player.start();
						playButton.setImageResource(DrawableIds.pause);
					}
				}
			});
		}
		else
			playButton.setEnabled(false);

		setupContainer(v);
		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releasing here frees the native player when the fragment is destroyed.
		if (player != null)
		{
			player.stop();
			player.release();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Playback is paused when the fragment leaves the foreground, and the icon changes back so
		// it matches the player.
		if (player != null && player.isPlaying())
		{
			player.pause();
			playButton.setImageResource(DrawableIds.play);
		}
	}
	
}
