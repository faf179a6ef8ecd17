/*
 * Plays one video named by the content key, taken from a local file through the bridge or else
 * parsed as a URI. The VideoView is kept across configuration changes by retaining the fragment.
 * onCreateView either reattaches the surviving VideoView or creates one and calls startPlayback.
 * onPrepared then hides the progress bar, seeks to a saved position, and either starts playback or
 * shows the controls depending on the autoplay setting. A buffering listener shows and hides the
 * progress bar, and showError swaps the video for a configurable error text.
 */
package se.lanteno.dynapp.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.binder.BindingResolver;

public class VideoFragment extends BaseContentFragment implements MediaPlayer.OnPreparedListener {

	private static final String TAG = VideoFragment.class.getSimpleName();
	private VideoView videoView;
	private int savedPosition = -1;
	private ProgressBar progressBar2;
	private TextView errorView;

	private String errorMessage()
	{
		// The default text is used only when there are no settings. Otherwise the "errormessage"
		// value, which defaults to the same text, is resolved as a binding against the content
		// object.
		JSONObject settings = getListConfig();
		
		String result = "Failed to load video";
		if(settings != null)
		{
			String messageBinding = settings.optString("errormessage", "Failed to load video");
			result = BindingResolver.resolveTextFromString(getActivity(), messageBinding, getContentObject());
		}
		
		return result;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Retain instance to prevent reloading videoview on orientation changes. 
		try {
			// If retaining is refused, the failure is ignored and the video view is rebuilt along
			// with the fragment.
			setRetainInstance(true);
		} catch (IllegalStateException ignored) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup frame = (ViewGroup) result.findViewById(ViewIds.content_frame);
		View layout = inflater.inflate(LayoutIds.video_layout, frame, true);
		
		boolean resume = false;

		// A non-null view means the retained fragment is building a new layout, so the view is
		// detached from its old frame before being added to the new one.
		if(videoView != null)
		{
			//Remove from view
			ViewParent parent = videoView.getParent();
			((FrameLayout)parent).removeView(videoView);
			// The existing view already has its video, so startPlayback is skipped below.
			resume = true;
		}
		else{
			videoView = new VideoView(getActivity());
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			videoView.setLayoutParams(layoutParams);
		}
		
		//Add video view to layout
		FrameLayout videoFrame = (FrameLayout) layout.findViewById(ViewIds.video_frame);
		// Index 0 places the video first in the frame, so the progress bar and error text in the
		// same frame are drawn over it.
		videoFrame.addView(videoView,0);
		
		//Setup progress bar and error view
		progressBar2 = (ProgressBar) layout.findViewById(ViewIds.progress_bar);		
		errorView = (TextView)layout.findViewById(ViewIds.error_text);
		ViewStyler styler = new ViewStyler(getActivity(), getToolbarHelper(), layout);
        styler.styleText(ViewIds.error_text,"error");

        errorView.setText(errorMessage());

		// Buffering info events are only listened for from API 17.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				
				@Override
				public boolean onInfo(MediaPlayer player, int what, int extra) {
					switch(what)
					{
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			    		progressBar2.setVisibility(View.VISIBLE);
			    		return true;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			    		progressBar2.setVisibility(View.GONE);
			    		return true;
					}
					// Other info events are left to default handling.
					return false;
				}
			});
		
		if(savedInstanceState != null){
			// Position in milliseconds, written by onSaveInstanceState; -1 when absent.
			savedPosition  = savedInstanceState.getInt("currentTime", -1);
			if(savedPosition != -1)
			{
				videoView.seekTo(savedPosition);
			}
		}
		if(!resume)
		{
			startPlayback();
		}
		setupContainer(result);
		return result;

	}

	@Override
	public void onPrepared(MediaPlayer player) {
		progressBar2.setVisibility(View.GONE);
		boolean autoPlay = true;
		
		// A saved position always resumes playing. Autoplay is read only for a fresh start and
		// defaults to true.
		if(savedPosition != -1)
		{
			//Play from saved position
			player.seekTo(savedPosition);
		}
		else if(getListConfig() != null){
			//Load autoplay from plugin settings
			autoPlay = getListConfig().optBoolean("autoplay", true);
		}
		if(autoPlay)
			player.start();
		MediaController controller = new MediaController(getActivity());
		controller.setKeepScreenOn(true);
		videoView.setMediaController(controller);
		controller.setAnchorView(videoView);
		// Without autoplay the controls are shown so the user can start the video.
		if(!autoPlay)
			controller.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The current position is stored so that a recreated view can seek back to it.
		super.onSaveInstanceState(outState);

		//Retain media position
		outState.putInt("currentTime", videoView.getCurrentPosition());

	}
	
	protected void startPlayback(){
		// Any earlier error is hidden before a new attempt.
		showError(false);
		
		String contentString = resolveContentKey();
		
		// With a null or empty content key, nothing is loaded and no error is shown.
		if(TextUtils.isEmpty(contentString)){
			Log.w(TAG, "No content");
			return;
		}
		
		videoView.setOnPreparedListener(this);

		Uri videoUri = null;

		
		// Keys found locally are turned into a URI by the bridge; any other key is parsed directly
		// as a URI.
		if (getBridge().existsLocally(contentString)){
			try {
				videoUri = getBridge().getUri(contentString);
			} catch (IOException e) {
				// videoUri stays null here, so the error is shown again below.
				showError(true);
				Log.e(TAG, "Could not load video", e);
			}
		} else {
			videoUri = Uri.parse(contentString);
		}
		
		// The progress bar is shown only on versions where the info listener can hide it during
		// buffering; onPrepared hides it in any case.
		if(videoUri != null)
		{
			videoView.setVideoURI(videoUri);
	    	//Only supported from JellyBean 4.2
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	            progressBar2.setVisibility(View.VISIBLE);
		}
		else 
			showError(true);
		
	}
	
	protected void showError(boolean show) {
		if(show)
		{
			errorView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
		}
		else
		{
			errorView.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
		}
	}

	 public static class VideoFactory implements FragmentFactory2 {

	        @Override
	        public ScreenMode getMode() {
	            // Registers the video screen for the DETAIL screen mode.
	            return ScreenMode.DETAIL;
	        }

	        @Override
	        public VideoFragment createFragment(Action details) {
	            VideoFragment fragment = new VideoFragment();
	            VideoFragment.withAction(fragment, details);
	            return fragment;
	        }
	    }

}
