/*
 * An audio input row that shows a record button, a recording panel with start and stop controls, a
 * running time label and a list of earlier recordings. Recording itself is done by the AudioField
 * passed in through setFieldState. This view starts and stops it, and the field calls back through
 * the listener methods to update the recordings list, the buttons, errors and duration. A Timer
 * refreshes the duration every 100 ms while recording, and it is cancelled when recording stops or
 * the view leaves its window. init stores the config that attachToForm later reads, so init must
 * run before styling.
 */
package se.lanteno.dynapp.view.form;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.permission.PermissionListenerBase;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.views.FormMediaInputList;

public class InputAudio extends LinearLayout
	implements FormFieldView,
	AudioField.AudioFieldListener,
	FormMediaInputList.RecordActionListener {
	private TextView labelView;
	private ImageView recordButton;
	private TextView clearButton;
	private ImageView playButton;
	private ImageView pauseButton;
	private TextView timeLabel;
	private ImageView playIcon;
	private View divider;
	private View recordingView;
	/**
	 * Whether the recording panel is shown. It tracks panel visibility, not whether audio is being
	 * captured.
	 */
	private boolean recording = false;

	/**
	 * From the "multiple" config flag. When false, starting a new recording while one exists asks
	 * the user first.
	 */
	private boolean multiple;
	private FormMediaInputList mediaList;

	/**
	 * Null until setFieldState runs. Each action that uses it checks for null first, so taps
	 * before that do nothing.
	 */
	private AudioField recorder;
	/**
	 * Only one timer runs at a time. A new recording start cancels the old timer before making
	 * another.
	 */
	private Timer timer;

	private JSONObject config;

	public InputAudio(android.content.Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(LayoutIds.input_audio, this);

		mediaList = findViewById(ViewIds.media_list);
		mediaList.setItemSelectedListener(this);
		mediaList.setPlaceholderRes(DrawableIds.audio_placeholder);

		recordButton = findViewById(ViewIds.record_button);
		playIcon = findViewById(ViewIds.play_icon);
		labelView = findViewById(ViewIds.label);
		divider = findViewById(ViewIds.divider);
		recordingView = findViewById(ViewIds.recording_view);
		playButton = findViewById(ViewIds.play_button);
		pauseButton = findViewById(ViewIds.pause_button);
		timeLabel = findViewById(ViewIds.time_label);
		clearButton = findViewById(ViewIds.clear_button);

		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the panel at once if the microphone permission is already held. Otherwise
				// it asks through Dexter and opens the panel only from the granted callback.
				int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
				if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					showRecordingView();
				} else {
					Dexter.withContext(getContext())
						.withPermission(Manifest.permission.RECORD_AUDIO)
						.withListener(new PermissionListenerBase(getContext(), Manifest.permission.RECORD_AUDIO) {

							@Override
							public void onPermissionGranted(PermissionGrantedResponse response) {
								showRecordingView();
							}
						})
						.check();
				}
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideRecordingView();
			}
		});

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayPauseClicked();
			}
		});

		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onStopClicked();
			}
		});
	}

	private void showRecordingView() {
		// Guards against opening the panel twice.
		if (recording) {
			return;
		}
		recording = true;
		recordingView.setVisibility(View.VISIBLE);
	}

	private void onPlayPauseClicked() {
		if (recorder != null) {
			// In single mode, an existing recording makes the user confirm replacing it. In
			// multiple mode each start adds another recording.
			if (!multiple && recorder.hasRecordings()) {
				showConfirmDialog(true);
			} else {
				recorder.startRecording();
			}
		}
	}

	private void onStopClicked() {
		if (recorder != null && recorder.isRecording()) {
			recorder.stopRecording();
		}
	}

	/**
	 * resumeAfter makes OK delete the current recording and then run the start check again.
	 * Recording begins only if the recorder then reports no recordings, otherwise the dialog
	 * appears again. Cancel changes nothing.
	 */
	private void showConfirmDialog(final boolean resumeAfter) {
		LocalizationManager localizationManager = LocalizationManager.getInstance();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(localizationManager.getString(StringIds.replace_recording_title));
		builder.setMessage(localizationManager.getString(StringIds.replace_recording_message));

		// Set up the buttons
		builder.setPositiveButton(localizationManager.getString(StringIds.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				recorder.deleteCurrent();
				if (resumeAfter) {
					onPlayPauseClicked();
				}
			}
		});

		builder.setNegativeButton(localizationManager.getString(StringIds.cancel), null);

		builder.show();
	}

	private void hideRecordingView() {
		if (!recording) {
			return;
		}

		recording = false;
		recordingView.setVisibility(View.GONE);
	}

	@Override
	public void updateRecordings(JSONArray array) {
		// An empty or null array hides both the list and its divider.
		if (array != null && array.length() > 0) {
			mediaList.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			mediaList.setRecords(array);
		} else {
			mediaList.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
	}

	@Override
	public void showError(String error) {
		labelView.setError(error);
	}

	@Override
	public void setSelectedIndex(int index) {
		mediaList.setSelectedPosition(index);
		if (recorder != null) {
			// Selecting a recording also updates the time label to the recorder's duration.
			setDuration(recorder.getFormattedDuration());
		}
	}

	@Override
	public void attachToForm(ThemeManager themeManager) {
		int labelColor = themeManager.getColor(config.optString("labelColor", "label"));
		labelView.setTextColor(labelColor);
		themeManager.applyFont(labelView, config.optString("labelFont", "label"));

		// "iconColor" and "borderColor" have no fallback theme key, unlike the label settings.
		int iconColor = themeManager.getColor(config.optString("iconColor"));
		int borderColor = themeManager.getColor(config.optString("borderColor"));

		// One drawable instance is the background of both the play icon and the record button, so
		// they always share one colour and shape.
		ShapeDrawable svgPlay = new ShapeDrawable(new OvalShape());
		svgPlay.getPaint().setColor(iconColor);

		playIcon.setBackground(svgPlay);
		recordButton.setBackground(svgPlay);

		int radiusPx = UiHelper.dpToPxRounded(getContext(), 5);
		// The eight values are x and y radii for the four corners, giving 5 dp rounded corners all
		// round.
		RoundRectShape rect = new RoundRectShape(new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx}, null, null);
		ShapeDrawable renderer = new ShapeDrawable(rect);
		Paint paint = renderer.getPaint();
		paint.setColor(borderColor);
		// A stroke-only style draws a 2 dp outline instead of a filled box.
		paint.setStrokeWidth(UiHelper.dpToPxRounded(getContext(), 2));
		paint.setStyle(Paint.Style.STROKE);

		LayerDrawable groundBg = new LayerDrawable(new Drawable[]{renderer});
		// Insets the outline layer 1 pixel from each edge of this view.
		groundBg.setLayerInset(0, 1, 1, 1, 1);

		setBackground(groundBg);

		divider.setBackgroundColor(iconColor);

		// The start and stop buttons get a fixed tint that does not follow the theme.
		pauseButton.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
		playButton.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);

		// The time label, clear button and list default to "itemLabel", while the field label
		// defaults to "label". A "labelColor" or "labelFont" in the config overrides both
		// defaults.
		String labelColorName = config.optString("labelColor", "itemLabel");
		String labelFontName = config.optString("labelFont", "itemLabel");
		int timeLabelColor = themeManager.getColor(labelColorName);
		timeLabel.setTextColor(timeLabelColor);
		themeManager.applyFont(timeLabel, labelFontName);

		int deleteColor = themeManager.getColor(labelColorName);
		clearButton.setTextColor(deleteColor);
		themeManager.applyFont(clearButton, labelFontName);

		mediaList.setThemeColors(themeManager, labelColorName, labelFontName, iconColor);
	}

	@Override
	public void onRecordingStarted() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Fires at once and then every 100 ms on the Timer's own thread. The label is therefore
		// updated through runOnUiThread, and only when the context is an Activity.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (getContext() instanceof Activity) {
					Activity activity = (Activity) getContext();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (recorder != null) {
								setDuration(recorder.getFormattedDuration());
							}
						}
					});
				}
			}
		}, 0, 100);
	}

	@Override
	public void onRemove(int index) {
		if (recorder != null) {
			recorder.deleteRecording(index);
		}
	}

	@Override
	public void onPreview(int index) {
		if (recorder != null) {
			recorder.playRecording(index);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the timer thread so ticks do not continue for a view that is off screen.
		super.onDetachedFromWindow();

		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void setDuration(String duration) {
		timeLabel.setText(duration);
	}

	@Override
	public void onRecordingStopped() {
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void init(FormListener formListener, JSONObject config, ContentNode dataContext) {
		// If the field state was attached before init and a recording is in progress, this
		// restarts the duration ticks for the new view.
		if (recorder != null && recorder.isRecording()) {
			onRecordingStarted();
		}

		labelView.setText(FieldBindingRegistry
			.resolveValue(getContext(), config.optString("label", ""), dataContext));


		clearButton.setText(LocalizationManager.getInstance().getString(StringIds.cancel));


		multiple = config.optBoolean("multiple", false);

		this.config = config;
	}

	@Override
	public void setFieldState(FormField field) {
		// The cast requires this field's state to be an AudioField, which the factory below
		// creates.
		recorder = (AudioField) field;
	}

	@Override
	public void onRecordingChanged() {
		// Only one of start and stop is visible at a time, chosen by the recorder's current state.
		if (recorder != null) {
			if (recorder.isRecording()) {
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public FieldListener getFieldStateListener() {
		// The field calls back into this view, so the view itself is the listener.
		return this;
	}

	public static class InputAudioFactory implements FieldType {
		@Override
		public View createView(ViewGroup container, LayoutInflater layoutInflater) {
			return layoutInflater.inflate(LayoutIds.form_input_audio, container, false);
		}

		@Override
		public FormField createField(Context context, JSONObject json, ContentNode dataContext, FormContext formContext) {
			return new AudioField(context, json, dataContext, formContext);
		}

		@Override
		public Set<String> getSupportedKeys() {
			return CollectionUtils.setOf(new String[]{"inputaudio"});
		}
	}
}
