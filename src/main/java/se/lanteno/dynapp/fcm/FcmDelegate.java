/*
 * Receives Firebase token updates and incoming push messages.
 */
package se.lanteno.dynapp.fcm;

import com.google.firebase.messaging.RemoteMessage;

public interface FcmDelegate {
	void onNewToken(String token);
	void onMessageReceived(RemoteMessage remoteMessage);
}
