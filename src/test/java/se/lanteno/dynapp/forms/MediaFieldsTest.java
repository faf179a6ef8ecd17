package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.view.form.VideoField;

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
        assertEquals("file:///sdcard/clip.mp4", field.getValue());
    }
}
