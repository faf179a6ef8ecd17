/*
 * Checks that text typed into a form outlives the screen that showed it. One test destroys the
 * screen and builds a fresh one; the other recreates it as a rotation would, then pauses and
 * resumes it. Both tests drive DynappActivity through Robolectric controllers, built from the
 * intent of the screen Forms.open reached. Each then reads the field's first EditText after
 * Forms.idle has let posted work run.
 */
package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.lanteno.dynapp.DynappActivity;

@RunWith(RobolectricTestRunner.class)
public class SavedFormTest {

    @Test
    public void valuesAreKeptBetweenVisits() throws Exception {
        Activity first = Forms.open("Saved form");
        Forms.type(first, "city", "Lund");
        // The visit is built from the first screen's intent, so it opens the same form, and the
        // value typed into it, Malmö, is the one that must win over Lund.
        ActivityController<DynappActivity> visit = Robolectric.buildActivity(DynappActivity.class, first.getIntent()).setup();
        Forms.type(visit.get(), "city", "Malmö");
        // The visit is torn down completely, so the value can only come back from state that
        // outlives the activity instance.
        visit.pause().stop().destroy();

        ActivityController<DynappActivity> again = Robolectric.buildActivity(DynappActivity.class, first.getIntent()).setup();
        Forms.idle();
        assertEquals("Malmö", Forms.first(Forms.field(again.get(), "city"), EditText.class).getText().toString());
    }

    @Test
    public void editsAfterARotationSurviveAPause() throws Exception {
        Activity first = Forms.open("Text fields");
        ActivityController<DynappActivity> visit = Robolectric.buildActivity(DynappActivity.class, first.getIntent()).setup();
        Forms.type(visit.get(), "name", "Anna");
        // recreate plays the part of a rotation; "Anna" is restored into the new instance.
        visit.recreate();
        Forms.idle();
        // The edit made after the recreation must be the one the pause keeps, so "Berit", not the
        // restored "Anna", is expected.
        Forms.type(visit.get(), "name", "Berit");
        visit.pause().resume();
        Forms.idle();
        assertEquals("Berit", Forms.first(Forms.field(visit.get(), "name"), EditText.class).getText().toString());
    }
}
