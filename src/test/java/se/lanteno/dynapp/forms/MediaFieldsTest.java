/*
 * Covers media fields. The Media fields form shows each media field and loads its picture, and a
 * VideoField built from a spec keeps a bound clip and is not dirty. The SignatureView loads a
 * plain file path, and it reports strokes to its listener with no late reports once the listener
 * is cleared. The signature tests draw with synthetic touch events, poll the main looper and
 * collect the callbacks as strings in a list.
 */
package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.view.form.VideoField;
import se.lanteno.dynapp.views.SignatureView;

@RunWith(RobolectricTestRunner.class)
public class MediaFieldsTest {

    @Test
    public void mediaFieldsShow() throws Exception {
        Activity form = Forms.open("Media fields");
        List<String> texts = AppHost.visibleTexts(form);
        assertTrue(texts.toString(), texts.containsAll(List.of("Voice note", "Photo", "Signature", "Video", "Barcode", "Picture")));
        // the image field shows its image
        assertNotNull(Forms.first(Forms.field(form, "picture"), ImageView.class).getDrawable());
    }

    @Test
    public void aBoundClipWithoutDurationIsStillAdded() throws Exception {
        // the clip file carries no duration metadata
        JSONObject spec = new JSONObject("{\"type\": \"inputvideo\", \"key\": \"clip\", \"value\": \"file:///sdcard/clip.mp4\"}");
        VideoField field = new VideoField(RuntimeEnvironment.getApplication(), spec, null, null);
        // The value is the spec's value, unchanged.
        assertEquals("file:///sdcard/clip.mp4", field.getValue());
    }

    @Test
    public void aBoundClipLeftAsItIsIsNotDirty() throws Exception {
        JSONObject spec = new JSONObject("{\"type\": \"inputvideo\", \"key\": \"clip\", \"value\": \"file:///sdcard/clip.mp4\"}");
        // A field whose value came from the spec and was left as it is reports no change.
        assertFalse(new VideoField(RuntimeEnvironment.getApplication(), spec, null, null).isDirty());
    }

    @Test
    public void signatureLoadsAPlainFilePath() throws Exception {
        Activity form = Forms.open("Media fields");
        SignatureView signature = Forms.first(Forms.field(form, "signature"), SignatureView.class);
        // a plain path whose base64 letters leave one over, so it can not be read as base64
        String name = "signature.jpg";
        // Only characters from the base64 alphabet in the full path are counted, and s is
        // prepended until that count mod 4 is 1, a length no base64 text has; each s adds one, so
        // at most three are added.
        while ((form.getCacheDir() + "/" + name).replaceAll("[^A-Za-z0-9+/]", "").length() % 4 != 1) {
            name = "s" + name;
        }
        File saved = new File(form.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            // A real 30 by 20 JPEG is written, so the file decodes as an image.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Taking the blank signature first means the load must change what getSignature returns.
        String blank = signature.getSignature();
        signature.loadSignature(saved.getAbsolutePath(), true);
        assertNotEquals(blank, signature.getSignature());
    }

    @Test
    public void signatureWithoutANameReportsNoFileAndAClearedListenerHearsNothing() throws Exception {
        SignatureView signature = Forms.first(Forms.field(Forms.open("Media fields"), "signature"), SignatureView.class);
        List<String> heard = listen(signature);
        // With an empty name, the stroke's file report is expected to be a null uri.
        signature.setName("");
        stroke(signature);
        // One stroke gives two reports: encoded, then the saved file's uri.
        awaitHeard(heard, 2);
        assertTrue(heard.toString(), heard.contains("null"));

        // the listener goes (the view left its screen) while the drawing is still being saved
        signature.setName("later");
        stroke(signature);
        // The listener is cleared right after the stroke, while the drawing is still being saved.
        signature.setSignatureUpdatedListener(null);
        // The file name joins signature-, the view's name and .jpg in the cache dir, and its
        // existence marks the save as done.
        File later = new File(signature.getContext().getCacheDir(), "signature-later.jpg");
        for (long end = System.currentTimeMillis() + 10000; !later.exists() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Forms.idle();
        }
        // Ten more idle rounds with 20 ms sleeps give any late callback time to reach the main
        // looper.
        for (int i = 0; i < 10; i++, Thread.sleep(20)) {
            Forms.idle();
        }
        // Only the two reports from the first stroke are present.
        assertEquals(2, heard.size());
    }

    /** What the view reports after each stroke: "encoded", and the saved file's uri ("null" without one). */
    private static List<String> listen(SignatureView signature) {
        // Each callback appends one entry, and String.valueOf turns a null uri into the text null.
        List<String> heard = new ArrayList<>();
        signature.setSignatureUpdatedListener(new SignatureView.SignatureListener() {
            @Override
            public void onSignatureEncoded(String content) {
                heard.add("encoded");
            }

            @Override
            public void onSignatureFileSaved(Uri uri) {
                heard.add(String.valueOf(uri));
            }
        });
        return heard;
    }

    private static void stroke(SignatureView signature) {
        long now = SystemClock.uptimeMillis();
        // All three events share one time: down at 10,10, a move to 40,30, then up there, which
        // draws one short line.
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 30, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 30, 0));
    }

    private static void awaitHeard(List<String> heard, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; heard.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Forms.idle();
        }
        // The list is the assert message, so a wait that ends with too many or too few reports
        // shows what was heard.
        assertEquals(heard.toString(), count, heard.size());
    }
}
