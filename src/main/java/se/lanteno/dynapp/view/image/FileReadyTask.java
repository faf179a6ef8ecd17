/*
 * Polls a file path in the background until the file is non-empty or about ten seconds pass, then
 * passes the same Uri to the ReadyListener on the main thread.
 */
package se.lanteno.dynapp.view.image;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

public class FileReadyTask extends AsyncTask<Uri, Void, Uri> {
    public interface ReadyListener {
        void onReady(Uri readyFileUri);
    }

    private ReadyListener listener;

    public FileReadyTask(ReadyListener listener_) {
        listener = listener_;
    }

    @Override
    protected Uri doInBackground(Uri... params) {
        Uri uri = params[0];

        // Waits up to ten seconds for the file to get content
    	File file = new File(uri.getPath());
        // Polls 100 times, 100ms apart. The Uri is returned whether or not the file ever received
        // content, so the listener cannot tell whether the wait timed out.
        for (int i=0; i < 100; i++) {
        	if (file.length() > 0) {
        		break;
        	}
        	try {
    			// An interrupt is swallowed and polling simply continues.
    			Thread.sleep(100);
			} catch (InterruptedException e) {
			}
        }

        return uri;
    }

    @Override
	protected void onPostExecute(Uri uri) {
		listener.onReady(uri);
	}
}
