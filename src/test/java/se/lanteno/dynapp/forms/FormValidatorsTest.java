/*
 * Walks the Transfer form through its validators: Check amount rejects 500 with a dialog and
 * accepts 100 with a toast. Send transfer is held back while the two accounts differ, and the form
 * is posted once they match.
 */
package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.BackendHost;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorsTest extends BackendHost {

    @Test
    public void checkamountAndTransferStopBadFormsThenPost() throws Exception {
        Activity form = Forms.open("Transfer");
        Forms.type(form, "account", "1234-5678");
        Forms.type(form, "account2", "1234-5679");
        Forms.type(form, "amount", "500");

        AppHost.tap(form, "Check amount");
        assertTrue(Forms.dialogTexts().toString(), Forms.dialogTexts().contains("Not enough money"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        Forms.type(form, "amount", "100");
        AppHost.tap(form, "Check amount");
        assertEquals("Amount ok", ShadowToast.getTextOfLatestToast());

        AppHost.tap(form, "Send transfer");
        assertTrue(Forms.dialogTexts().toString(), Forms.dialogTexts().contains("The accounts differ"));
        // The differing accounts kept the form from reaching the server.
        assertNull(server.requests.get("/forms/transfer"));

        Forms.type(form, "account2", "1234-5678");
        AppHost.tap(form, "Send transfer");
        JSONObject sent = new JSONObject(Forms.await(server, "/forms/transfer").text());
        assertEquals("1234-5678", sent.getString("account"));
        // The amount is posted as the string last typed, 100, not the earlier 500.
        assertEquals("100", sent.getString("amount"));
    }
}
