/*
 * Turns an action parameter string into a TorchRequest URI wrapper through one shared parser
 * instance, which its private constructor keeps the only one.
 */
package se.lanteno.dynapp.component.torch;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.UriComponent;

public final class TorchRequest extends UriComponent {

    public static final TorchRequest.Parser parser = new TorchRequest.Parser();

    public static final class Parser {

        private Parser() {
        }

        /**
         * Null and empty strings both throw ComponentStateException; any other string is accepted,
         * because Uri.parse does not validate its input.
         */
        public TorchRequest parse(final String request) throws ComponentStateException {
            if (TextUtils.isEmpty(request)) {
                throw new ComponentStateException("Request is empty");
            }
            final Uri uri = Uri.parse(request);
            return new TorchRequest(uri);
        }
    }


    protected TorchRequest(final Uri request) {
        super(request);
        this.getInt("level", 100);
    }

}
