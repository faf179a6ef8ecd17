/*
 * Parses a microphone request URI. The last path segment gives the action, "maxlength" gives the
 * automatic stop time in seconds, and "quality" selects channel count, sample rate and bit rate
 * through AudioConfig.
 */
package se.lanteno.dynapp.component.microphone;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.UriComponent;
import se.lanteno.dynapp.util.AudioConfig;
import se.lanteno.dynapp.util.CellConfig;

public class MicrophoneRequest extends UriComponent {

    private final RecordAction action;
    private final int maxLength;
    private final int channels;
    private final int sampleRate;
    private final int bitRate;

    private MicrophoneRequest(Uri request) {
        super(request);

        action = RecordAction.fromString(getLastSegment());
        // 0 when absent, which MicrophoneComponent treats as no automatic stop.
        maxLength = getInt("maxlength", 0);

        int quality = CellConfig.parseWeight(request.getQueryParameter("quality"));
        channels = AudioConfig.channelCountForQuality(quality);
        sampleRate = AudioConfig.sampleRateForQuality(quality);
        // The bit rate depends on the sample rate chosen above, so that assignment must come
        // first.
        bitRate = AudioConfig.getFrameSize(quality, sampleRate);
    }


    public static MicrophoneRequest parse(String request) throws ComponentStateException {
        if (TextUtils.isEmpty(request)) {
            // Null or empty text is rejected before any URI parsing.
            throw new ComponentStateException("Request is empty");
        } else {
            return new MicrophoneRequest(Uri.parse(request));
        }
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public RecordAction getAction() {
        return action;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
