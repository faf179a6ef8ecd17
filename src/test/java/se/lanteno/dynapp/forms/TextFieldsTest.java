package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.BackendHost;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.view.form.FieldBindingRegistry;
import se.lanteno.dynapp.view.form.FormAdapter;
import se.lanteno.dynapp.view.form.FormFieldManager;

@RunWith(RobolectricTestRunner.class)
public class TextFieldsTest extends BackendHost {

    @Test
    public void textFormIsValidatedThenPosted() throws Exception {
        Activity form = Forms.open("Text fields");
        assertTrue(AppHost.visibleTexts(form).toString(), AppHost.visibleTexts(form).contains("Fill in your name and phone"));

        Forms.type(form, "name", "Anna#1");
        Forms.type(form, "phone", "0701234567");
        Forms.type(form, "amount", "12.50");
        AppHost.tap(form, "Send");
        // "Anna#1" fails name validation, so nothing has reached /forms/text yet, although phone
        // and amount are valid.
        assertNull(server.requests.get("/forms/text"));
        assertEquals("Value is not a valid name.", String.valueOf(Forms.first(Forms.field(form, "name"), EditText.class).getError()));

        Forms.type(form, "name", "Anna Berg");
        AppHost.tap(form, "Send");
        // Forms.await waits for the post to arrive; its body parses as one JSON object holding
        // each field's value under its key.
        JSONObject sent = new JSONObject(Forms.await(server, "/forms/text").text());
        assertEquals("Anna Berg", sent.getString("name"));
        assertEquals("0701234567", sent.getString("phone"));
    }

    @Test
    public void aScrollFieldOfAnUnknownTypeLeavesTheOtherFieldsShowing() throws Exception {
        Activity form = Forms.open("Text fields");
        // a field type this app version has no factory for, as FormFragment lists its scroll fields
        JSONArray fields = new JSONArray("[{\"type\": \"rating\", \"key\": \"stars\"}, {\"type\": \"inputtext\", \"key\": \"note\", \"label\": \"Note\"}]");
        // The manager is initialised with the same two-field array the adapter then renders.
        FormFieldManager scrollForm = new FormFieldManager(ScreenMode.DETAIL, null, new FieldBindingRegistry());
        scrollForm.init(form, fields, null);
        RecyclerView list = new RecyclerView(form);
        list.setLayoutManager(new LinearLayoutManager(form));
        list.setAdapter(new FormAdapter(form, scrollForm, ThemeManager2.getTheme(form), fields, null));
        // Making the list the content view and idling lets the RecyclerView lay out and bind its
        // rows, so the label of the inputtext field after the "rating" one becomes visible.
        form.setContentView(list);
        Forms.idle();
        assertTrue(AppHost.visibleTexts(list).toString(), AppHost.visibleTexts(list).contains("Note"));
    }
}
