/*
 * Drives the Choice fields form: Send is held back while the size and terms choices are unset,
 * then the chosen and preset values are posted as JSON. A StepperField built straight from a spec
 * keeps a value that lies on a fractional step.
 */
package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.BackendHost;
import se.lanteno.dynapp.view.form.StepperField;

@RunWith(RobolectricTestRunner.class)
public class ChoiceFieldsTest extends BackendHost {

    @Test
    public void requiredChoicesBlockTheSendThenTheChosenValuesArePosted() throws Exception {
        Activity form = Forms.open("Choice fields");
        List<String> texts = AppHost.visibleTexts(form);
        assertTrue(texts.toString(), texts.containsAll(List.of("Colour", "Plan", "Small", "Large", "I agree", "Level", "When")));

        // With size and terms unset, nothing is stored at /forms/choice.
        AppHost.tap(form, "Send");
        assertNull(server.requests.get("/forms/choice"));

        AppHost.tap(form, "Large");
        // the box itself: its label "I agree" takes taps only when the field has an action
        Forms.first(Forms.field(form, "terms"), CheckBox.class).performClick();
        // Idling lets the click handlers run before Send reads the values.
        Forms.idle();
        AppHost.tap(form, "Send");
        JSONObject sent = new JSONObject(Forms.await(server, "/forms/choice").text());
        // Tapping the Large label posts its value l, not the label text.
        assertEquals("l", sent.getString("size"));
        // Plan was never tapped, so basic is its preset value.
        assertEquals("basic", sent.getString("plan"));
        assertTrue(sent.toString(), sent.getBoolean("terms"));
    }

    @Test
    public void aSliderValueOnAFractionalStepKeepsThatStep() throws Exception {
        JSONObject spec = new JSONObject("{\"type\": \"inputslider\", \"key\": \"level\", \"stepvalue\": 0.01, \"decimals\": 2, \"value\": \"0.29\"}");
        // In double arithmetic 0.29 / 0.01 comes out just under 29, so a truncated step count
        // would give 0.28; the field must keep 0.29 with two decimals.
        assertEquals("0.29", new StepperField(RuntimeEnvironment.getApplication(), spec, null).getValue());
    }
}
