/*
 * A push-to-talk recorder. Holding the button records microphone audio to an MPEG-4 AAC file in
 * the app cache, and releasing it stops the recording half a second later and uploads the file.
 * The list config supplies the upload settings: a backend name (default "default") and path and
 * user templates, which are resolved against the fragment's content object at upload time.
 * Recording begins only in the RECORD_AUDIO permission callback, and the held flag makes a grant
 * that arrives after release do nothing. The recording flag ties together touch handling, the
 * delayed stop and onDestroyView.
 */
package se.lanteno.dynapp.view;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.backend.BackendRegistry;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.DateFormats;
import se.lanteno.dynapp.extras.MediaUploader;
import se.lanteno.dynapp.permission.PermissionListenerBase;
import se.lanteno.dynapp.view.auth.RequestSettings;

public class VoiceRecordFragment extends BaseContentFragment implements View.OnTouchListener {
    private static final String TAG = VoiceRecordFragment.class.getSimpleName();
    private FrameLayout container;
    private TextView recordButton;
    /**
     * Created for each recording in the permission callback and released in stopRecording or after
     * a failed start.
     */
    private MediaRecorder recorder;
    private String backend;
    private String pathTemplate;
    private String userTemplate;
    /**
     * File of the current recording; it is deleted when a recording is replaced or fails to stop,
     * and otherwise passed to the uploader.
     */
    private File outputFile;

    private String button_text;
    private int normalColor;
    private int pressedColor;
    /**
     * True from a successful start until stopRecording finishes or fails.
     */
    private boolean recording = false;

    /**
     * Wall-clock time in milliseconds; it is set after each start attempt in the permission
     * callback.
     */
    private long record_start_time;
    /**
     * Whether the button is currently pressed; the permission callback reads it.
     */
    private boolean held = false;

    /**
     * Posted on the button for the delayed stop, so a new press or view teardown can remove it
     * first.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Basic wrapper container
        View v = super.onCreateView(inflater, container, savedInstanceState);

        this.container = (FrameLayout) v.findViewById(ViewIds.contentFrame);
        // Inflate the record button wrapper
        FrameLayout recordWrapper = (FrameLayout) inflater.inflate(LayoutIds.recordButtonLayout, this.container, true);
        // Get the record button
        recordButton = (TextView) recordWrapper.findViewById(ViewIds.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //this is unused.
            }
        });
        recordButton.setOnTouchListener(this);

        JSONObject config = this.getListConfig();

        if (config != null) {
            // Path and user default to "" when absent, and a null button text keeps the layout's
            // own text.
            backend = config.optString("backend", "default");
            pathTemplate = config.optString("path");
            userTemplate = config.optString("user");
            config.optString("name");
            button_text = config.optString("text", null);
        }

        //Set the button text and apply a style to it.
        applyStyle(recordWrapper);
        setupContainer(v);

        return v;
    }

    private void applyStyle(FrameLayout container) {
        ThemeManager helper = getToolbarHelper();
        if (button_text != null) {
            recordButton.setText(button_text);
        }
        recordButton.setTextColor(helper.getColor("pttButtonText"));
        helper.applyFont(recordButton, "pttButtonText");

        // Both colours are read once here; onTouch switches between them on press and release.
        normalColor = helper.getColor("pttButtonColor");
        pressedColor = helper.getColor("pttButtonColorPressed");

        recordButton.setBackgroundColor(normalColor);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (MotionEvent.ACTION_DOWN == motionEvent.getAction()) {
            Log.d(TAG, "Start recording");
            held = true;
            // A new press while the previous recording still waits for its delayed stop cancels
            // that stop and ends the recording now, so that file is uploaded before the next
            // recording begins.
            if (recording) {
                recordButton.removeCallbacks(stopRunnable);
                stopRecording();
            }
            // The actual start happens later, in the permission callback.
            startRecording();
            recordButton.setBackgroundColor(pressedColor);
        } else if (MotionEvent.ACTION_UP == motionEvent.getAction()
                || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
            Log.d(TAG, "Stop recording");
            held = false;
            // A release at time t stops the recording at t + 500 ms; a press before then takes the
            // branch above instead.
            if(recording) {
                //halfsecond delay.
                recordButton.postDelayed(stopRunnable, 500);
            }

            recordButton.setBackgroundColor(normalColor);
        }
        // Returning false passes each event on to the button itself, which is clickable and so
        // accepts the gesture; the UP or CANCEL events then still reach this listener.
        return false;
    }


    private void startRecording() {

        PermissionListenerBase listener = new PermissionListenerBase(getActivity(), Manifest.permission.RECORD_AUDIO) {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // The finger was lifted before the permission result arrived, so nothing is
                // recorded.
                if (!held) {
                    return;
                }
                // Discards a recording still in progress, along with its file, before starting a
                // new one.
                if (recording) {
                    if (recorder != null) {
                        recorder.reset();
                        recorder.release();
                        outputFile.delete();
                    }
                }
                recorder = new MediaRecorder();
                // Source, format and encoder are set in the order MediaRecorder requires, before
                // setOutputFile and prepare.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                outputFile = createOutputFile();
                try {
                    recorder.setOutputFile(outputFile.getCanonicalPath());

                    recorder.prepare();
                    recorder.start(); // Recording is now started
                    recording = true;
                } catch (IOException e) {
                    Log.e(TAG, "Failed to record to " + outputFile, e);
                    recorder.reset();
                    recorder.release();
                }
                record_start_time = System.currentTimeMillis();
            }
        };

        // Dexter runs the permission check and calls the listener; its granted callback is where
        // recording begins.
        Dexter.withContext(getContext()).withPermission(Manifest.permission.RECORD_AUDIO).withListener(listener).check();

    }

    private void stopRecording() {
        long time = System.currentTimeMillis();
        // For example, a press at 10000 ms and a stop at 12500 ms gives 2500 ms, which includes
        // the release delay.
        long duration = time - record_start_time;

        // A null recorder means the permission callback never created one, so only the flag is
        // cleared.
        if (recorder == null) {
            recording = false;
            return;
        }

        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, as
            // after a very short press; the catch then discards the file.
            recorder.stop();
            recorder.reset();
            recorder.release();

            // The backend settings and both templates are resolved now, so they reflect the
            // content object at stop time.
            final RequestSettings settings = BackendRegistry.getInstance(getActivity()).buildBackend(backend, null);
            final String uploadPath = BindingResolver.resolveTextFromString(getActivity(), pathTemplate, getContentObject());
            String uploadUser = BindingResolver.resolveTextFromString(getActivity(), userTemplate, getContentObject());
            recording = false;
            // The duration is sent as seconds in a float, for example 2500 ms becomes 2.5.
            MediaUploader.uploadMedia(getActivity(), outputFile, settings, uploadPath, uploadUser, (float) (duration / 1000.0f));
        } catch (RuntimeException stopException) {
            recorder.release();
            recording = false;
            outputFile.delete();
            Log.e(TAG, "No valid audio file recorded", stopException);
        }
    }


    @Override
    public void onDestroyView() {
        // A recording still held, or waiting for its delayed stop, ends with the view as a
        // release would, so the recorder and microphone are given back.
        if (recording) {
            recordButton.removeCallbacks(stopRunnable);
            stopRecording();
        }
        super.onDestroyView();
    }

    private File createOutputFile() {
        Date datenow = new Date();
        // The file is named after the local start time to the second plus ".m4a", matching the
        // MPEG-4 output format.
        String formatted = DateFormats.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(datenow) + ".m4a";

        Log.d(TAG, "File with filename: " + formatted);
        File file = new File(getActivity().getCacheDir(), formatted);

        // The file is removed when the VM exits normally, unless it was deleted earlier.
        file.deleteOnExit();
        return file;
    }


    public static class VoiceRecordFragmentFactory implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public VoiceRecordFragment createFragment(Action action) {
            return BaseContentFragment.withAction(new VoiceRecordFragment(), action);
        }

    }

}
