/*
 * Wraps a non-empty request string as a URI-backed component request. Parsing is offered both
 * statically and through a single shared Companion instance.
 */
package se.lanteno.dynapp.component.measure;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.UriComponent;

public final class MeasureRequest extends UriComponent {
    public static final MeasureRequest.Companion Companion = new MeasureRequest.Companion();

    protected MeasureRequest(Uri request) {
        super(request);
    }

    /**
     * Delegates to the shared Companion, so both entry points apply the same empty check.
     */
    public static MeasureRequest parse(String request) throws ComponentStateException {
        return Companion.parse(request);
    }

    public static final class Companion {

        public final MeasureRequest parse(String request) throws ComponentStateException {
            // Null and empty strings are rejected here; any other text is accepted as a URI
            // without further checks.
            if (TextUtils.isEmpty(request)) {
                throw new ComponentStateException("Request is empty");
            } else {
                Uri uri = Uri.parse(request);
                return new MeasureRequest(uri);
            }
        }

        private Companion() {
        }
    }
}
