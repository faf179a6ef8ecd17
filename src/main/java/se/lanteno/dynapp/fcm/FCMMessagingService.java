/*
 * Forwards incoming Firebase messages and new registration tokens to the FcmDelegate chosen by
 * FcmDelegateProvider, which is fetched once in onCreate before either callback runs.
 */
package se.lanteno.dynapp.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {
	private FcmDelegate delegate;

	@Override
	public void onCreate() {
		super.onCreate();
		delegate = FcmDelegateProvider.getDelegate(getApplicationContext());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		delegate.onMessageReceived(remoteMessage);
	}

	@Override
	public void onNewToken(String token) {
		delegate.onNewToken(token);
	}
}
