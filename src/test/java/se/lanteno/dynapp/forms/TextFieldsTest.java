package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TextFieldsTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Forms.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void textFormIsValidatedThenPosted() throws Exception {
        Activity form = Forms.open("Text fields");
        assertTrue(AppHost.visibleTexts(form).toString(), AppHost.visibleTexts(form).contains("Fill in your name and phone"));

        Forms.type(form, "name", "Anna#1");
        Forms.type(form, "phone", "0701234567");
        Forms.type(form, "amount", "12.50");
        AppHost.tap(form, "Send");
        assertNull(server.requests.get("/forms/text"));
        assertEquals("Value is not a valid name.", String.valueOf(Forms.first(Forms.field(form, "name"), EditText.class).getError()));

        Forms.type(form, "name", "Anna Berg");
        AppHost.tap(form, "Send");
        JSONObject sent = new JSONObject(Forms.await(server, "/forms/text").text());
        assertEquals("Anna Berg", sent.getString("name"));
        assertEquals("0701234567", sent.getString("phone"));
    }
}
