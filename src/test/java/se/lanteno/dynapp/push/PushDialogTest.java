package se.lanteno.dynapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.GMSLauncherActivity;
import se.lanteno.dynapp.fcm.FCMMessagingService;

@RunWith(RobolectricTestRunner.class)
public class PushDialogTest extends PushHost {

    @Test
    public void messageInFrontShowsADialogWhoseActionRuns() throws Exception {
        Activity screen = AppHost.follow(launch().get(), 30000);

        fcm().onMessageReceived(message("Your order is ready", "toast", "Ready"));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Your order is ready", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ready", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
