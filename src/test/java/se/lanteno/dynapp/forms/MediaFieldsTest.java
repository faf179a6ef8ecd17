package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;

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
}
