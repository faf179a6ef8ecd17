/*
 * Passes the launching URI to SchemeRouter, then starts the app's launch activity in a new task
 * and finishes itself.
 */
package se.lanteno.dynapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class URLSchemeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getBaseContext().getPackageManager().
				getLaunchIntentForPackage(getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Uri launchUri = getIntent().getData();
		SchemeRouter.handleUri(launchUri);

		// The URI is routed before the launch activity starts.
		startActivity(intent);
		finish();
	}
}
