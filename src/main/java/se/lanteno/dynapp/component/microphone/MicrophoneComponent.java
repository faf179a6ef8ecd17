/*
 * Records microphone audio into a temporary MPEG-4/AAC file in response to start and stop actions,
 * once RECORD_AUDIO permission is granted. Each recording reports through a status store keyed by
 * its request id: active once recording starts, then success with the file URI when stopped, or
 * error on failure. Only one recording runs at a time. The request field marks the running one,
 * and a new start first stops it. An optional maximum length stops a recording automatically.
 */
package se.lanteno.dynapp.component.microphone;

import android.Manifest;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.io.IOException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.StatusStore;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.permission.PermissionListenerBase;
import se.lanteno.dynapp.util.AudioConfig;
import timber.log.Timber;

public class MicrophoneComponent extends AbstractComponent {

    private StatusStore eventSender;
    private MediaRecorder recorder;
    /**
     * Non-null only while a recording runs; it is set after start succeeds and cleared by
     * stopRecording.
     */
    private MicrophoneRequest request;
    private String outputPath;

    public MicrophoneComponent(Context appContext) {
        super(appContext);
    }

    private void startRecording(final MicrophoneRequest request) {
        if (this.request != null) {
            // Finishes the running recording, which reports success for the previous request,
            // before the fields are reused.
            stopRecording();
        }

        eventSender = new StatusStore(getAppContext(), Scope.APPLICATION, "event:microphone/" + request.getRequestId());

        recorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, all before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioChannels(request.getChannels());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(request.getSampleRate());
        recorder.setAudioEncodingBitRate(request.getBitRate());

        try {
            outputPath = AudioConfig.createTempAudioFile(getAppContext()).toString();
            recorder.setOutputFile(outputPath);
        } catch (IOException e) {
            Timber.e(e, "Failed to create output file.");
            // The recorder is released and request stays null, so a later stop reports nothing for
            // this request.
            recorder.release();
            recorder = null;
            eventSender.setStatus("error");
            return;
        }

        try {
            recorder.prepare();
            recorder.start();
            eventSender.setStatus("active");
            // Set only after start succeeds, so a failed start leaves no request for a timer or a
            // new start to stop.
            this.request = request;

            if (request.getMaxLength() > 0) {
                // The delayed stop uses the looper of the thread that calls startRecording.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The timer may fire after this recording was stopped or replaced;
                        // comparing by identity keeps it from stopping a later one. For example,
                        // maxlength=30 schedules the stop 30000 ms after start.
                        if (MicrophoneComponent.this.request == request) {
                            stopRecording();
                        }
                    }
                }, request.getMaxLength() * 1000);
            }
        } catch (IOException e) {
            Timber.e(e, "Failed to prepare MediaRecorder.");
            recorder.reset();
            recorder.release();
            recorder = null;

            eventSender.setStatus("error");
            eventSender = null;
        }
    }

    private void stopRecording() {
        // Without a running recorder nothing is reported, but request is still cleared.
        if (recorder != null) {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;

            eventSender.setValue("file://" + outputPath);
            eventSender.setStatus("success");
            eventSender = null;
        }

        request = null;
    }

    @Override
    public boolean handleAction(final Context context, final Action action) {
        // Parsing and dispatch happen only in the granted callback. The method returns true
        // whether or not permission is granted or the request parses.
        Dexter.withContext(context)
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new PermissionListenerBase(context, Manifest.permission.RECORD_AUDIO) {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        MicrophoneRequest request;

                        try {
                            request = MicrophoneRequest.parse(action.getParameter());
                        } catch (ComponentStateException e) {
                            Timber.e("Could not parse request from parameter: " + action.getParameter());
                            return;
                        }

                        switch (request.getAction()) {
                            case START:
                                startRecording(request);
                                break;
                            case STOP:
                                stopRecording();
                                break;
                            default:
                                // Reached for UNKNOWN, which RecordAction returns for a missing or
                                // unrecognized last segment.
                                Timber.w("Unsupported method " + request.getAction() + " for request " + request);
                        }
                    }
                })
                .check();

        return true;
    }

    public static class MicrophoneComponentFactory implements ComponentFactory<ActionComponent> {
        @Override
        public ActionComponent create(Context context) {
            return new MicrophoneComponent(context);
        }

        @Override
        public String name() {
            return "microphone";
        }
    }
}
