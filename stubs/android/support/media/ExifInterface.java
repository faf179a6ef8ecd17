// Stand-in for android.support.media.ExifInterface of the Android support library
// (com.android.support:exifinterface, not served), which subsampling-scale-image-view 3.10 calls to read
// a file image's orientation; without Jetifier its calls are not rewritten to AndroidX, so this passes
// them to the AndroidX ExifInterface.
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final androidx.exifinterface.media.ExifInterface delegate;

    public ExifInterface(String filename) throws IOException {
        delegate = new androidx.exifinterface.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return delegate.getAttributeInt(tag, defaultValue);
    }
}
