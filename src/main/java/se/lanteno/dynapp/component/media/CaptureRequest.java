/*
 * Turns an action's parameter string into a parsed capture request. CaptureComponent reads it to
 * pick the action, and the capture handlers read its media type, size, length, quality and
 * configuration source. Every field is set once in the private constructor, so a request never
 * changes after parseRequest returns.
 */
package se.lanteno.dynapp.component.media;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.UriComponent;
import se.lanteno.dynapp.util.CellConfig;

public class CaptureRequest extends UriComponent {

    /**
     * Used when the request has no maxlength value; CameraCapture passes the length as the video
     * duration limit, which MediaStore reads in seconds.
     */
    private final static int DEFAULT_MAX_LENGTH = 600;

    private final RequestAction action;
    private final MediaType type;
    private final int quality;
    private final int maxLength;
    private final int maxSize;
    private final String source;

    private CaptureRequest(Uri uri, String source) {
        super(uri);
        this.action = RequestAction.parse(getLastSegment());
        this.type = MediaType.parse(uri.getQueryParameter("type"));
        this.maxSize = getInt("maxsize", 0);
        this.quality = CellConfig.parseWeight(uri.getQueryParameter("quality"));
        this.maxLength = getInt("maxlength", DEFAULT_MAX_LENGTH);
        this.source = source;
    }

    /**
     * An empty or null request throws ComponentStateException, which CaptureComponent.handleAction
     * catches and turns into a false return.
     */
    public static CaptureRequest parseRequest(String request, String source)
            throws ComponentStateException {

        if (TextUtils.isEmpty(request)) {
            throw new ComponentStateException("Request is empty");
        }
        return new CaptureRequest(Uri.parse(request), source);
    }

    public RequestAction getAction() {
        return action;
    }

    public String getSource() {
        return source;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getQuality() {
        return quality;
    }

    public MediaType getType() {
        return type;
    }

    public boolean isLowQuality() {
        // A quality below 40 counts as low quality.
        return quality < 40;
    }
}
