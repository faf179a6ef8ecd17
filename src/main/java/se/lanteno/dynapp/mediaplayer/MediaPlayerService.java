/*
 * Keeps a queue of JSON track descriptions and plays them one at a time with a single MediaPlayer.
 * Commands arrive through onStartCommand or as direct calls from a bound client. The scheme of a
 * track's "uri" decides how the player gets its data: a streamed URL with an auth header, a cache
 * file downloaded first and picked up by the inner receiver, a local resource file, or the URI as
 * is. The player callbacks move the state between stopped, playing and paused, advance the queue,
 * and drop the foreground notification. The backend base URLs come from a file named in root.json,
 * which is reloaded when the locale changes.
 */
package se.lanteno.dynapp.mediaplayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.extras.ActivityController;
import se.lanteno.dynapp.view.auth.RequestSettings;

public class MediaPlayerService extends Service implements OnPreparedListener, OnCompletionListener, OnErrorListener, LocaleListener {

	private static final String TAG = MediaPlayerService.class.getSimpleName();
	
	private enum PlayerState {
		NO_ACTIVE_AUDIO,
		ACTIVE_AUDIO,
		PAUSED_ACTIVE_AUDIO
	}
	
	/**
	 * DownloadTask sends a local broadcast with this action when a backend download finishes; only
	 * the receiver registered in play listens for it.
	 */
	public static final String AUDIO_LOADED_ACTION = MediaPlayerService.class.getCanonicalName() + "-audioloaded";
	
	private final TempFileReceiver receiver = new TempFileReceiver();
	
	public class TempFileReceiver extends BroadcastReceiver {
		
		/*
		 * Once the download task has written the temporary file, this receiver
		 * grabs the descriptor of that file and passes it on to the player.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			// Unregistering first means each registration made in play handles exactly one
			// download result.
			LocalBroadcastManager.getInstance(MediaPlayerService.this).unregisterReceiver(this);
			
			final boolean success = intent.getBooleanExtra("success", true);
			if (success) {
				if (playerInstance != null) {
					try {
						final FileInputStream inputStream = new FileInputStream(tempFilePath);
						try {
							// The player keeps its own reference to the descriptor, so closing the
							// stream right after this call does not cut off playback.
							playerInstance.setDataSource(inputStream.getFD());
						} finally {
							inputStream.close();
						}
						playerInstance.prepareAsync();
					} catch (final FileNotFoundException e) {
						Log.e(TAG, "Temporary file not found.", e);
					} catch (final IOException e) {
						Log.e(TAG, "Can't read temporary file.", e);
					}
				} else {
					Log.e(TAG, "No player.");
				}
			} else {
				// A failed download skips the track: releasing clears activeTrack and sets the
				// stopped state, so play polls the next queued track.
				releasePlayer();
				play();
			}
		}
		
	}

	/**
	 * Random for each service instance; it keys the sync entries recorded for root.json and the
	 * backends file, and onDestroy removes them.
	 */
	private final String sessionId = UUID.randomUUID().toString();
	
	private Queue<JSONObject> playlist;
	
	private JSONObject activeTrack;
	private MediaPlayer playerInstance;
	private PlayerState state;
	
	private boolean notification;
	
	private String tempFilePath;  // Needed by temporary file receiver.
	private String backendsName;
	private JSONObject backends;
	
	private void deleteTempFile() {
		if (tempFilePath != null) {
			new File(tempFilePath).delete();
			tempFilePath = null;
		}
	}
	
	/**
	 * Hands this service object to a client in the same process through the binder that onBind
	 * returns, as ServiceConnector does.
	 */
	public class LocalBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}
	
	private final IBinder binder = new LocalBinder();

	public MediaPlayerService() {
		playlist = new LinkedList<JSONObject>();
		playerInstance = null;
		tempFilePath = null;
		backendsName = null;
	}
	
	@Override
	public IBinder onBind(final Intent arg0) {
		return binder;
	}
	
	@Override
	public void onCompletion(final MediaPlayer mp) {
		// Triggers when the end of the file has been reached
		// Also triggers if playback stops due to error
		state = PlayerState.NO_ACTIVE_AUDIO;
		activeTrack = null;
		// Reset returns the player to idle so play can give it a new data source; play only polls
		// a new track because activeTrack was cleared just above.
		playerInstance.reset();
		
		if(playlist.isEmpty()) {
			// Invoke stopForeground() to make the service no longer foreground,
			// but stays stopped/running in the background
			releasePlayer();
		} else {
			play();
		}
	}

	@Override
	public void onCreate() {
		activeTrack = null;
		state = PlayerState.NO_ACTIVE_AUDIO;
		notification = false;

		ResourceLoader.recordSyncFile(this, MediaPlayerService.this, sessionId);
		ResourceLoader.recordSyncEntry(this, sessionId, "root.json");
		loadConfiguration();
	}

	@Override
	public void onDestroy() {
		// Covers a backend download whose result has not arrived yet; LocalBroadcastManager
		// ignores a receiver that is not registered.
		LocalBroadcastManager.getInstance(MediaPlayerService.this).unregisterReceiver(receiver);
		if (state == PlayerState.ACTIVE_AUDIO) {
			try {
				playerInstance.stop();
			} catch (final IllegalStateException e) {
				Log.e(TAG, "Media player in illegal state for stop", e);
			}
		}
		if (playerInstance != null) {
			playerInstance.release();
		}
		activeTrack = null;
		state = PlayerState.NO_ACTIVE_AUDIO;
		notification = false;
		deleteTempFile();
		ResourceLoader.removeSyncEntry(this, sessionId);
		backendsName = null;
	}
	
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		
		// A dead media server leaves the player unusable, so it is dropped, and play creates a new
		// one for the next queued track; the track that was playing is lost.
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			// The media server process has died
			mp.release();
			playerInstance = null;
			activeTrack = null;
			state = PlayerState.NO_ACTIVE_AUDIO;
			Log.e(TAG, "Media player server died");
			play();
			return true;
		} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			// Unspecified media player error causing one or more of the below additional reasons
			if (extra == MediaPlayer.MEDIA_ERROR_IO) {
				Log.e(TAG, "Media file couldn't be played");
			} else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
				Log.e(TAG, "Media file is malformed");
			} else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
				Log.e(TAG, "Media file feature is unsupported");
			} else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
				Log.e(TAG, "Media player timed out error");
			}
			// For other unknown errors the current track is skipped through the completion path;
			// returning true keeps the framework from calling onCompletion a second time.
			onCompletion(playerInstance); // Skip to next in playlist
			return true;
		}
		return false;
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		
		if (playerInstance != null) {
			playerInstance.start();
			
			// Set duration of media played
			final int duration = playerInstance.getDuration();

			try {
				// The duration in milliseconds is stored on the track as a string, so getStatus
				// shows it under "current"; for example "215000" for a track of 3 min 35 s.
				activeTrack.put("duration", Integer.toString(duration));
			} catch (final JSONException e) {
				Log.e(TAG, "Couldn't set duration in JSON", e);
			}
			
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		/*
		 * Commands arrive as a stringified JSONObject in the "content" extra.
		 */
		
		if (intent == null) {
			// The system restarts a sticky service with a null intent, which carries no command to
			// run.
			return START_STICKY;
		}

		final String action = intent.getAction();
	    if ("mediaplayerCommand".equals(action)) {
	        try {
	        	// The "content" extra holds the whole command, for example
	        	// {"command":"seekto","seektomsec":5000}.
	        	final JSONObject queue = new JSONObject(intent.getStringExtra("content"));
	        	final String command = queue.getString("command");

	    		if ("queue".equals(command)) {
	    			enqueue(queue);
	    		} else if (("play").equals(command)) {
	    			play();
	    		} else if (("pause").equals(command)) {
	    			pause();
	    		} else if (("stop").equals(command)) {
	    			stop();
	    		} else if (("emptyqueue").equals(command)) {
	    			// This clears only the waiting tracks; the active track keeps playing.
	    			playlist = new LinkedList<JSONObject>();
	    		} else if (("queueatposition").equals(command)) {
	    			// Drops that many tracks from the head of the queue, then restarts with the
	    			// next one. For example, with five tracks queued and position 2, the third of
	    			// them plays. A position past the end empties the queue and leaves playback
	    			// stopped.
	    			final int trueQueuePosition = queue.getInt("position");
	    			for (int i = 0; i < trueQueuePosition; i++) {
	    				if (!(playlist.isEmpty())) {
	    					playlist.poll();  // Remove first element
	    				} else {
	    					break;
	    				}
	    			}
	    			stop();
	    			if (!(playlist.isEmpty())) {
	    				play();
	    			}
	    		} else if (("seekto").equals(command)) {
	    			final int goToTimeInMs = queue.getInt("seektomsec");
	    			try {
	    				if (playerInstance != null && !(state == PlayerState.NO_ACTIVE_AUDIO)) {
	    					playerInstance.seekTo(goToTimeInMs);
	    				}
	    			} catch (final IllegalStateException e) {
	    				Log.e(TAG, "MediaPlayer in illegal state for seekTo", e);
	    			}
	    		} else if (("setvolume").equals(command)) {
	    			if (playerInstance != null) {
	    				final float volume = (float)queue.getDouble("volume");
		    			playerInstance.setVolume(volume, volume);
	    			}
	    		}
	        	
			} catch (final JSONException e) {
				Log.e(TAG, "Couldn't reconvert string to JSON", e);
			}
	    }
	    return START_STICKY;
	}
	
	/*
	 * Service methods
	 */
	
	public void enqueue(final JSONObject content) {
		playlist.add(content);
	}
	
	public void pause() {
		// Pause only takes effect while playing; the track and the player are kept so play can
		// resume them.
		if (state != PlayerState.ACTIVE_AUDIO) {
			return;
		}
		if (playerInstance != null) {
			playerInstance.pause();
		}
		state = PlayerState.PAUSED_ACTIVE_AUDIO;
		
		if (notification == true) {
			// Make service stopped but not actually killed
			stopForeground(true);
			notification = false;
		}
	}
	
	public void play() {
		// A new track starts only when the queue is non-empty and the state is stopped; calling
		// play while already playing does nothing.
		if (!playlist.isEmpty() && state == PlayerState.NO_ACTIVE_AUDIO) {
			// Start playback
			if (playerInstance == null) {
				playerInstance = new MediaPlayer();
			}
			if (activeTrack == null) {
				// Only get new element if not in pause mode.
				final JSONObject rootElement = playlist.poll();
				try {
					// The listeners are set for every track because a player created after a
					// release has none.
					playerInstance.setAudioStreamType(AudioManager.STREAM_MUSIC);
					playerInstance.setOnCompletionListener(this);
					playerInstance.setOnPreparedListener(this);
					playerInstance.setOnErrorListener(this);
					
					final Uri audiofile = Uri.parse(rootElement.getString("uri"));
					final String scheme = audiofile.getScheme();
					// For data objects, the config turns the URI path into a full URL, and the
					// player streams it with the preemptive auth header.
					if ("data-objects".equals(scheme)) {
						final DynappConfig config = DynappConfig.load(this); 
						final String urlAbsolutePath = audiofile.getPath();
						final String urlTemp = config.getDataObjectUrl(urlAbsolutePath);
						final Uri audioUri = Uri.parse(urlTemp);
						
						final Map<String, String> headers = new HashMap<String, String>();
						final Header authHeader = config.getPreemptiveAuthHeader();
						headers.put(authHeader.getName(), authHeader.getValue());

						playerInstance.setDataSource(getBaseContext(), audioUri, headers);
						playerInstance.prepareAsync();
	
						activeTrack = rootElement;
					} else if ("backend".equals(scheme)) {
						final String url = audiofile.getPath();
						
						// Every backend track is written to this same cache file, which the
						// receiver reads once the download broadcast arrives.
						tempFilePath = getCacheDir().getCanonicalPath() + "/" + "tmpaudio";

						// The URI authority names the backend, and its base URL is looked up in
						// the backends config. A missing key lands in the JSONException catch
						// below, and a missing config lands in the NullPointerException catch.
						final RequestSettings backendRequestSettings = new RequestSettings(backends.getString(audiofile.getAuthority()), null);
						final BackendRequestSource source = new BackendRequestSource(tempFilePath, backendRequestSettings, url, MediaPlayerService.this);

						// Create a broadcast to inform the background task if loading the temporary file worked
						final Intent doneintent = new Intent(AUDIO_LOADED_ACTION);
						doneintent.putExtra("audioloaded", tempFilePath);
						final IntentFilter audioLoadedIntentFilter = new IntentFilter(AUDIO_LOADED_ACTION);
						// The receiver is registered before the task starts, so the result
						// broadcast cannot arrive unheard.
						LocalBroadcastManager.getInstance(MediaPlayerService.this).registerReceiver(receiver, audioLoadedIntentFilter);
						
						final DownloadTask downloadtask = new DownloadTask(doneintent, MediaPlayerService.this);
						downloadtask.execute(source);
						// The receiver calls prepareAsync after the download; until then the track
						// counts as active but the player has no data source.
						activeTrack = rootElement;
					} else if ("data-items".equals(scheme)) {
						final String filepath = audiofile.getPath();
						final ResourceLoader rl = new ResourceLoader(this);
						final FileInputStream fis = new FileInputStream(rl.getFile(filepath));
						try {
							playerInstance.setDataSource(fis.getFD());
						} finally {
							fis.close();
						}
						playerInstance.prepareAsync();
						activeTrack = rootElement;
					} else {
						playerInstance.setDataSource(this, audiofile);
						playerInstance.prepareAsync();
						activeTrack = rootElement;
					}

				} catch (final NullPointerException e) {
					// If something has happened in the initialization in DynappConfig
					Log.e(TAG, "Incomplete audiodata", e);
					// Every failure logs and returns before the state changes, so the player stays
					// stopped and the polled track is dropped.
					return;
				} catch (final JSONException e) {
					Log.e(TAG, "Could not parse JSON data for audio resource", e);
					return;
				} catch (final IOException e) {
					Log.e(TAG, "Could not play audio resource", e);
					return;
				} catch (final IllegalStateException e) {
					Log.e(TAG, "Media player in illegal state", e);
					return;
				} catch (final IllegalArgumentException e) {
					Log.e(TAG, "Illegal argument when trying to use media player", e);
					return;
				} catch (final SecurityException e) {
					Log.e(TAG, "Security exception when setting audio resource", e);
					return;
				}
			}

			// Set as soon as loading starts, before onPrepared starts the player, so a second play
			// call does not poll another track.
			state = PlayerState.ACTIVE_AUDIO;
			
			startForegroundNotification();

		} else if (state == PlayerState.PAUSED_ACTIVE_AUDIO) {
			// Resume playback
			playerInstance.start();
			state = PlayerState.ACTIVE_AUDIO;
			startForegroundNotification();
		}
	}
	
	/**
	 * The queue is kept, so a later play starts the next queued track with a new player.
	 */
	public void stop() {
		
		if (playerInstance != null) {
			try {
				playerInstance.stop();
			} catch (final IllegalStateException e) {
				Log.e(TAG, "Media player in illegal state for stop", e);
			}
		}
		releasePlayer();
	}
	
	private void releasePlayer() {
		if (playerInstance != null) {
			playerInstance.release();
			playerInstance = null;
		}
		activeTrack = null;
		state = PlayerState.NO_ACTIVE_AUDIO;
		
		if (notification == true) {
			// Make service stopped but not actually killed
			stopForeground(true);
			notification = false;
		}
	}

	private void startForegroundNotification() {
		if (notification == false) {
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
			builder.setSmallIcon(DrawableIds.icon);
			builder.setContentTitle(getText(StringIds.notificationTitle));
			
			final Intent notificationIntent = ActivityController.createActivityIntent(this);
			notificationIntent.addCategory(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingIntent);
	        startForeground(1195372, builder.build()); // Do not put a "0" at the start of this, even though 1195372 doesn't actually mean anything
			notification = true;
		}
	}
	
	/**
	 * Returns a snapshot such as {"status":"paused","progress":"42000",...}; progress is "0" when
	 * stopped.
	 */
	public JSONObject getStatus() {
		
		final JSONObject status = new JSONObject();

		String playbackstate = null;
		switch(state) {
			case NO_ACTIVE_AUDIO:
				playbackstate = "stopped";
				break;
			case ACTIVE_AUDIO:
				playbackstate = "playing";
				break;
			case PAUSED_ACTIVE_AUDIO:
				playbackstate = "paused";
				break;
			default:
				playbackstate = "unknown";
		}
		
		try {
			status.put("status", playbackstate);
			status.put("current", activeTrack);
			status.put("playlist", new JSONArray(playlist));
			status.put("progress", Integer.toString((state == PlayerState.ACTIVE_AUDIO || state == PlayerState.PAUSED_ACTIVE_AUDIO) ? playerInstance.getCurrentPosition() : 0));
		} catch (final JSONException e) {
			Log.e(TAG, "Error writing media player status to JSONObject.", e);
		}
		return status;
	}

	@Override
	public void onLocaleChanged(final String locale) {
		loadConfiguration();
	}

	private void loadConfiguration() {
		// Cleared first, so after a failed reload backend tracks end in the null pointer catch in
		// play instead of using stale URLs.
		backends = null;
		try {
			final ResourceLoader resources = new ResourceLoader(this, sessionId);
			
			final JSONObject appconfig = new JSONObject(resources.readVerifiedString("root.json"));
			// The backends file name is recorded only once per service; later reloads read the
			// name again but keep the entry recorded first.
			if (backendsName == null) {
				backendsName = appconfig.getString("backends");
				ResourceLoader.recordSyncEntry(MediaPlayerService.this, sessionId, backendsName);
			}
			backends = new JSONObject(resources.readVerifiedString(appconfig.getString("backends")));
		} catch (final JSONException e) {
			Log.e(TAG, "Couldn't read appconfiguration.", e);
		} catch (final IOException e) {
			Log.e(TAG, "Couldn't read appconfiguration.", e);
		}
	}
}
