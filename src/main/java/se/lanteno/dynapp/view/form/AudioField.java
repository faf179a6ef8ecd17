/*
 * Records audio from the microphone into temporary files and keeps them as a JSON array of entries
 * with a file URI path, a label, a size and a duration, which a form reads back through getValue.
 * The MediaRecorder, the MediaPlayer and the recording start time are kept in MediaResources under
 * this field's random sessionId, and isRecording reads that shared state. A configured "value" is
 * resolved on a pool thread by ValueLoader and then passed to setValue. ValueDecodeTask then turns
 * a file URI, a JSON array or base64 text into a new entry array and swaps it in on the main
 * thread. Before each edit, the serialized entries are handed to valueTracker so that isDirty can
 * compare against them, and every change is pushed to the AudioFieldListener.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.AudioConfig;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.FormatUtils;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.auth.FormFragment;
import timber.log.Timber;

public class AudioField implements FormField, DirtyCheck, Detachable, Stoppable {

    private static final String TAG = "u";
    /**
     * Durations in milliseconds are wrapped in a Date and printed as minutes, seconds and
     * milliseconds, so 83500 ms prints as 01:23.500.
     */
    private static final DateFormat DURATION_FORMAT = new SimpleDateFormat("mm:ss.S", Locale.ENGLISH);

    /**
     * Formats an entry's label from the file's last-modified time.
     */
    private SimpleDateFormat labelFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    /**
     * Each element is an object with keys path, label, size and duration. The whole array is
     * replaced by ValueDecodeTask and by JsonUtils.removeAt rather than being edited in place.
     */
    private JSONArray recordings;
    private AudioFieldListener listener;

    /**
     * Keys every MediaResources lookup, so each field instance gets its own player, recorder and
     * recording state.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * Result of the last updatePosition call, in milliseconds: the play position, the time since
     * recording started, or the selected file's duration.
     */
    private long positionMillis;
    private long recordStartMillis;
    private Context context;

    /**
     * Index into recordings of the entry that durations and deletions act on. It is kept at 0 when
     * the list is empty.
     */
    private int selectedIndex;
    private boolean required;

    private int maxLength;
    private int channels;
    private int sampleRate;
    private boolean multiple;
    private int bitRate;
    private boolean encodeAsBase64;
    /**
     * File URI string of the file being recorded to. startRecording sets it and stopRecording
     * clears it.
     */
    private String outputPath;
    private ValueSlot valueTracker;


        /**
         * Reads required, maxlength, quality and multiple from the config. Channel count, sample
         * rate and bit rate are all derived from the one quality weight through AudioConfig.
         */
        public AudioField(Context context, JSONObject config, ContentNode contentNode, FormContext formContext) {

        this.context = context;

        this.valueTracker = new ValueSlot();

        // The binding is resolved off the main thread. Its text reaches setValue only later, in
        // ValueLoader.onPostExecute.
        if(config.has("value")) {
            new ValueLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config, contentNode);
        }

        this.required = config.optBoolean("required", false);
        this.maxLength = config.optInt("maxlength", 0);
        int quality = CellConfig.parseWeight(config.optString("quality"));

        this.channels = AudioConfig.channelCountForQuality(quality);
        this.sampleRate = AudioConfig.sampleRateForQuality(quality);
        this.bitRate = AudioConfig.getFrameSize(quality, sampleRate);

        this.multiple = config.optBoolean("multiple", false);
        // When the form context is editable and multiple is off, getValue returns the first file's
        // bytes as base64 instead of a path.
        this.encodeAsBase64 = formContext.isEditable();
        this.selectedIndex = 0;
        this.recordings = new JSONArray();
    }

    /**
     * Works out positionMillis in three cases. While playing, it uses the player position. While
     * recording, it uses wall-clock time since the start. Otherwise it uses the duration metadata
     * of outputPath or of the selected entry's file. Any failure is logged and leaves the previous
     * positionMillis in place.
     */
    private synchronized void updatePosition() {

        if(isPlaying2()) {
            positionMillis = getPlayer().getCurrentPosition();
        } else if(isRecording()) {
            positionMillis = System.currentTimeMillis() - recordStartMillis;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // With no entry at selectedIndex the position becomes 0, even if outputPath is set.
            JSONObject recording = recordings.optJSONObject(selectedIndex);
            if (recording == null) {
                positionMillis = 0;
                return;
            }
            String path = outputPath != null ? outputPath : recording.optString("path", "");
            try {
                // new URI rejects a malformed string, and File(URI) throws
                // IllegalArgumentException for a URI that is not an absolute file URI. Both cases
                // are caught below.
                File file = new File(new URI(path));
                retriever.setDataSource(file.toString());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    // When the file has no duration metadata, duration is null and parseLong
                    // throws NumberFormatException, which is logged here.
                    positionMillis = Long.parseLong(duration);
                } catch (NumberFormatException e) {
                    Timber.e(e, "Invalid duration " + duration + " for file: " + path);
                }
            } catch (IllegalArgumentException e) {
                Timber.e(e, "File is not playable: " + path);
            } catch (URISyntaxException e) {
                Timber.e(e, "Could not get file from Uri: " + path);
            } finally {
                releaseRetriever(retriever);
            }
        }
    }

    /**
     * release() declares IOException from SDK 33; a failed release is only logged.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Timber.e(e, "Could not release MediaMetadataRetriever");
        }
    }

    /**
     * Passes the flag and the current time to MediaResources under sessionId. isRecording and
     * deleteCurrent read this back through hasDuration and getDuration.
     */
    private void setRecording(boolean b) {
        if(b){
            MediaResources.setDuration(sessionId, true, System.currentTimeMillis());
        }else {
            MediaResources.setDuration(sessionId, false, System.currentTimeMillis());
        }
    }

    /**
     * Sends the listener the whole entry array and then the selection, so the view can rebuild its
     * list before it highlights an item.
     */
    private void notifyListener() {
        AudioFieldListener listener = this.listener;
        if (null == listener) {
            return;
        }
        listener.updateRecordings(recordings);
        listener.setSelectedIndex(this.selectedIndex);
    }

    /**
     * Appends an entry for the path and selects it. If the entry cannot be built, the selection
     * stays as it was.
     */
    private void addRecording(String path) {
        int index = addRecording(recordings, path);
        if (index >= 0) {
            selectedIndex = index;
        }
    }

    /**
     * Builds an entry for path and appends it to target, returning its new index or -1. The object
     * is added only after every field has been computed. For example, a file with no duration
     * metadata makes parseLong throw, and that RuntimeException leaves target unchanged.
     */
    private int addRecording(JSONArray target, String path) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("path", path);
            File file = new File(new URI(path));
            long time = file.lastModified();
            // The formatters are copied because this also runs on ValueDecodeTask's pool thread.
            obj.put("label", ((DateFormat) labelFormat.clone()).format(new Date(time)));
            obj.put("size", FormatUtils.formatFileSize(file.length()));

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            String durationStr;
            try {
                // Reads the metadata from the plain file path inside the file URI.
                mmr.setDataSource(Uri.parse(path).getPath());
                durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                releaseRetriever(mmr);
            }

            // A duration metadata value of "83500" is stored as "01:23.500". Clones of the shared
            // formatters are used because this also runs on ValueDecodeTask's pool thread.
            obj.put("duration", ((DateFormat) DURATION_FORMAT.clone()).format(new Date(Long.parseLong(durationStr))));

            int index = target.length();
            target.put(obj);
            return index;

        } catch (JSONException e) {
            Log.e(TAG, "Could not write to object", e);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Not a valid URI", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not read recording: " + path, e);
        }
        return -1;
    }

    private MediaPlayer getPlayer() {
        return MediaResources.getPlayer(sessionId);
    }

    private MediaRecorder getRecorder() {
        return MediaResources.getRecorder(sessionId);
    }

    /**
     * Returns 0 when nothing is being recorded to and no entry is selected. Otherwise it
     * recalculates positionMillis.
     */
    private long getElapsedMillis() {
        if (outputPath != null || hasRecordings()) {
            updatePosition();
        } else {
            positionMillis = 0;
        }
        return positionMillis;
    }

    public boolean isRecording() {
        return MediaResources.hasDuration(sessionId);
    }

    /**
     * Playback goes through a "playaudio" Action with the entry's path, not through this session's
     * MediaPlayer. index must address an existing entry.
     */
    public void playRecording(int index) {
        Action.ActionBuilder ab = new Action.ActionBuilder();
        ab.setAction("playaudio");

        JSONObject obj = recordings.optJSONObject(index);
        String path = obj.optString("path");

        ab.setParameter(path);
        ab.execute(context);
    }

    /**
     * Hands the current value to valueTracker before anything changes. It then configures the
     * recorder in the order MediaRecorder requires: the source, then the output format, then the
     * channel, encoder, rate and bit rate settings, then the output file, and finally prepare and
     * start.
     */
    public void startRecording() {
        
        valueTracker.setOnce(getValueOrNull());
        
        MediaRecorder recorder = getRecorder();

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioChannels(channels);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(sampleRate);
        recorder.setAudioEncodingBitRate(bitRate);

        if (maxLength > 0) {
            // maxlength is in seconds, so a value of 30 sets a 30000 ms limit. When the limit is
            // hit, MaxLengthListener broadcasts the stop request.
            recorder.setMaxDuration(maxLength * 1000);
            recorder.setOnInfoListener(new MaxLengthListener(context));
        }

        recorder.setOnErrorListener(new RecordErrorListener());

        try {
            // If the temporary file cannot be created, the recorder is reset and the method
            // returns before any listener callback runs.
            File file = AudioConfig.createTempAudioFile(context);
            recorder.setOutputFile(file.toString());
            outputPath = Uri.fromFile(file).toString();
        } catch (IOException e) {
            Timber.e(e, "Failed to create output file.");
            recorder.reset();
            return;
        }

        try {
            recorder.prepare();
            recorder.start();
            // The recording flag and start time are set only after start succeeds, so a failed
            // prepare leaves isRecording false.
            setRecording(true);
            recordStartMillis = System.currentTimeMillis();
            AudioFieldListener listener = this.listener;
            if(listener != null) {
                listener.onRecordingStarted();
            }
        } catch (IOException e) {
            Timber.e(e, "Failed to prepare MediaRecorder.");
            recorder.reset();
        }

        // onRecordingChanged is sent whether or not prepare succeeded, so the view can refresh
        // either way.
        AudioFieldListener listener = this.listener;
        if(listener != null) {
            listener.onRecordingChanged();
        }
    }

    /**
     * Does nothing unless this session is recording. On success it resets the recorder and clears
     * the flag. It then adds and selects the new entry, clears outputPath, and reports the new
     * entry's duration. The flag and outputPath are cleared before getElapsedMillis runs, so
     * updatePosition reads the saved file's metadata instead of the elapsed wall-clock time.
     */
    public void stopRecording() {

        MediaRecorder recorder = getRecorder();

        if(isRecording()) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() fails when no audio was captured yet; no entry is added then.
                Timber.e(e, "Recording stopped before any audio was captured.");
                recorder.reset();
                setRecording(false);
                // The file from the aborted recording is dropped from this field's state.
                outputPath = null;
                if (listener != null) {
                    listener.onRecordingStopped();
                    listener.onRecordingChanged();
                }
                return;
            }
            // Returns the recorder to its idle state so that the next startRecording can configure
            // it again.
            recorder.reset();
            setRecording(false);
            addRecording(outputPath);
            outputPath = null;
        } else {
            return;
        }
        AudioFieldListener listener = this.listener;
        if(listener != null) {
            listener.onRecordingStopped();
            listener.onRecordingChanged();
            long duration = getElapsedMillis();
            listener.setDuration(DURATION_FORMAT.format(new Date(duration)));
            listener.updateRecordings(recordings);
            listener.setSelectedIndex(selectedIndex);
        }
    }

    @Override
    public boolean isDirty() {
        // Compares the current serialized entries with the snapshot handed to valueTracker by
        // startRecording, deleteCurrent or deleteRecording.
        return !valueTracker.matches(getValueOrNull());
    }

    @Override
    public boolean isValid() {

        // A required field needs at least one entry. Otherwise any earlier error is cleared by
        // passing null to showError.
        if (required && (recordings == null || recordings.length() == 0)) {
            AudioFieldListener listener = this.listener;
            if(null != listener) {
                listener.showError("This field is required.");
            }
            return false;
        }

        AudioFieldListener listener = this.listener;
        if(null != listener) {
            listener.showError(null);
        }

        return true;
        
    }

    @Override
    public void detach() {
        // stopRecording is a no-op when nothing is being recorded. The session's shared media
        // objects are then released.
        this.stopRecording();
        MediaResources.release(sessionId);
    }

    @Override
    public void refresh() {
        notifyListener();
    }

    @Override
    public Object getValueOrNull() {
        // Returns the full entry array as JSON text, used for dirty checks. This differs from
        // getValue, which returns what the form submits.
        Object val = recordings != null ? recordings.toString() : null;
        return val;
    }

    @Override
    public void setListener(FieldListener listener) {
        // The listener must implement AudioFieldListener; any other FieldListener fails this cast.
        this.listener = (AudioFieldListener) listener;
    }

    private class ValueLoader extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... objects) {
            JSONObject config = (JSONObject) objects[0];
            ContentNode contentNode = (ContentNode) objects[1];
            return BindingResolver.resolveTextFromString(context, config.optString("value", null), contentNode);
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            // The resolved value is applied only if no recording exists yet, so it cannot
            // overwrite one made while the binding was resolving.
            if(recordings == null || recordings.length() == 0) {
                AudioField.this.setValue(value);
            }
        }
    }

    @Override
    public Object getValue() {
        if (!encodeAsBase64 || multiple) {
            if (!multiple) {
                // Without a recording there is no path to give.
                JSONObject first = recordings.optJSONObject(0);
                return first != null ? first.optString("path", "") : null;
            } else {
                StringBuilder json = new StringBuilder("[");
                for (int i = 0; i < recordings.length(); i++) {
                    if (i > 0) {
                        json.append(",");
                    }
                    json.append("\"")
                        .append(recordings.optJSONObject(i).optString("path"))
                        .append("\"");
                }
                json.append("]");
                return json.toString();
            }
        } else if (recordings == null || recordings.length() == 0) {
            return null;
        } else {
            // Always encodes entry 0, not the selected entry.
            String path = recordings.optJSONObject(0).optString("path", "");
            try {
                String base64 = Base64.encodeToString(IoUtils.readBytes(
                        context.getContentResolver().openInputStream(Uri.parse(path))),
                        Base64.NO_WRAP);
                return base64;
            } catch(FileNotFoundException e) {
                Timber.e(e, "Could not find file: " + path);
                return null;
            } catch(IOException e) {
                Timber.e(e, "Could not read file: " + path);
                return null;
            }
        }
    }


    /**
     * Hands the current value to valueTracker, removes the selected entry and tries to delete its
     * file. A failed file delete is only logged, and the entry is still removed. The selection is
     * clamped: removing index 2 of three entries leaves two entries and selects 1, and removing
     * the only entry selects 0. The listener then gets a duration, which is the time since the
     * recording started while recording, or the new selection's length otherwise.
     */
    public void deleteCurrent() {
        
        valueTracker.setOnce(getValueOrNull());

        JSONObject object = recordings.optJSONObject(selectedIndex);

        if(object != null) {
            try {
                // A path that is not a valid URI keeps the entry in the list.
                File file = new File(new URI(object.optString("path", "")));
                if (!file.exists() || !file.delete()) {
                    Timber.e("Could not delete recording: " + file.toString());
                }

                recordings = JsonUtils.removeAt(recordings, selectedIndex);
                if (selectedIndex >= recordings.length()) {
                    selectedIndex = (recordings.length() > 0) ? recordings.length() - 1 : 0;
                }

                notifyListener();
            } catch(URISyntaxException e) {
                Log.e(TAG, "Could not find file", e);
            }
        }

        if(listener != null) {
            long duration;
            if(this.isRecording()) {
                duration = System.currentTimeMillis() - MediaResources.getDuration(sessionId);
            } else {
                duration = getElapsedMillis();
            }
            listener.setDuration(DURATION_FORMAT.format(new Date(duration)));
        }

    }

    /**
     * Removes the entry at index and deletes its file, then always selects entry 0. Unlike
     * deleteCurrent, it sends the listener no new duration. An index with no entry leaves
     * everything unchanged.
     */
    public void deleteRecording(int index) {

        valueTracker.setOnce(getValueOrNull());

        JSONObject object = recordings.optJSONObject(index);

        if(object == null) {
            return;
        }

        String path = object.optString("path", "");
        File file = new File(Uri.parse(path).getPath());
        if (!file.exists() || !file.delete()) {
            Timber.e("Could not delete recording: " + file.toString());
        }

        recordings = JsonUtils.removeAt(recordings, index);
        selectedIndex = 0;
        notifyListener();
    }

    public String getFormattedDuration() {
        long duration = getElapsedMillis();
        // Logs positionMillis, which getElapsedMillis has just refreshed or set to 0.
        Log.d(TAG, "Recording length: " + positionMillis);
        return DURATION_FORMAT.format(new Date(duration));
    }

    public boolean hasRecordings() {
        // True when selectedIndex addresses an entry, which with the selection rules above means
        // the list is not empty.
        return recordings.optJSONObject(selectedIndex) != null;
    }

    public boolean isPlaying2() {
        return MediaResources.getPlayer(sessionId).isPlaying();
    }

    /**
     * Decodes a value into a new entry array on a pool thread and swaps it in on the main thread.
     * The previous entries are replaced, not merged.
     */
    private class ValueDecodeTask extends AsyncTask<String, Void, Void> {

        private JSONArray decoded;
        private int decodedIndex;

        private void addDecoded(String path) {
            int index = addRecording(decoded, path);
            if (index >= 0) {
                decodedIndex = index;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... objects) {

            String value = objects[0];
            // Built on the background thread; recordings and the listener are only updated in onPostExecute.
            decoded = new JSONArray();
            decodedIndex = 0;

            if(TextUtils.isEmpty(value)) {
                return null;
            }

            File file = null;
            try {
                file = new File(new URI(value));
            } catch (URISyntaxException | IllegalArgumentException | NullPointerException e) {
                // File is either base64 or json, ignore error..
            }

            if (file != null && file.exists()) {
                addDecoded(value);
            } else if (value.startsWith("[")) {
                try {
                    JSONArray array = new JSONArray(value);
                    // An array whose first element is an object, such as getValueOrNull's output,
                    // is taken as the entry array as it stands, and selection stays 0.
                    if (array.optJSONObject(0) != null) {
                        decoded = array;
                    } else if (array.optString(0, null) != null) {
                        for (int i = 0; i < array.length(); i++) {
                            addDecoded(array.optString(i));
                        }
                    }
                } catch (JSONException e) {
                    Timber.e(e, "Could not read value");
                }
            } else {
                try {
                    File outputFile = AudioConfig.createTempAudioFile(context);
                    FileOutputStream output = new FileOutputStream(outputFile);
                    try {
                        // Any other text is treated as base64 without line wraps. Invalid input
                        // throws IllegalArgumentException, which is logged, and no entry is added.
                        output.write(Base64.decode(value, Base64.NO_WRAP));
                        addDecoded(Uri.fromFile(outputFile).toString());
                    } catch (IOException e) {
                        Timber.e(e, "Could not write to file: " + outputFile.toString());
                    } catch (IllegalArgumentException e) {
                        Timber.e(value + " is invalid base64!");
                    } finally {
                        IoUtils.closeQuietly(output);
                    }
                } catch (IOException e) {
                    Timber.e(e, "Failed to create output file.");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread, so the entries, selection and listener change together.
            // updatePosition then loads the selected entry's duration for setDuration.
            recordings = decoded;
            selectedIndex = decodedIndex;

            updatePosition();

            if(listener != null) {
                listener.setDuration(DURATION_FORMAT.format(new Date(positionMillis)));
            }

            notifyListener();
        }
    }

    @Override
    public void setValue(String value) {

        // Empty text removes only the selected entry, through deleteCurrent. Any other value is
        // decoded asynchronously and replaces all entries.
        if (TextUtils.isEmpty(value)) {
           deleteCurrent();
            return;
        }

        new ValueDecodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, value);
    }

    @Override
    public void stop() {
        stopRecording();
    }


    /**
     * Callbacks through which the field pushes its entries, selection, duration text, recording
     * state and validation error to its view.
     */
    public interface AudioFieldListener extends FieldListener {

        void updateRecordings(JSONArray recordings);
        void setDuration(String formattedDuration);
        void setSelectedIndex(int selectedIndex);
        void onRecordingChanged();
        void onRecordingStopped();
        void onRecordingStarted();

        void showError(String error);
    }

    private static class RecordErrorListener implements MediaRecorder.OnErrorListener {

        @Override
        public void onError(MediaRecorder mediaRecorder, int what, int extra) {
            // Only logs the failure; it does not reset the recorder or clear the recording flag.
            Timber.e("Recording audio failed with error type: "
                    + (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED ? "SERVER_DIED" : "UNKNOWN")
                    + ", and code: " + extra);
        }
    }

    private static class MaxLengthListener implements MediaRecorder.OnInfoListener {

        private final Context appContext;

        MaxLengthListener(Context context) {
            // Holds the application context, not the one passed in.
            appContext = context.getApplicationContext();
        }

        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
            // The recorder is not stopped here. A FormFragment.STOP_ACTION local broadcast is sent
            // instead, and whoever receives it does the stopping.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                Timber.d("maxlength reached, stopping...");
                Intent intent = new Intent(FormFragment.STOP_ACTION);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }
    }
}
