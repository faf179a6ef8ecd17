package se.lanteno.dynapp.backend;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Cancels a task that is still running when its backend's timeout (in seconds) has passed. A
 * cancelled ResultTask then gets timeout(), so it answers as a 408.
 */
public class TimeoutController {

	private final AsyncTask<?, ?, ?> task;

	public TimeoutController(AsyncTask<?, ?, ?> task) {
		this.task = task;
	}

	/**
	 * A timeout of 0 or less never cancels.
	 */
	public void cancelAfter(int seconds) {
		if (seconds <= 0) {
			return;
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (task.getStatus() != AsyncTask.Status.FINISHED && task.cancel(true)) {
					if (task instanceof ResultTask) {
						((ResultTask) task).timeout();
					}
				}
			}
		}, seconds * 1000L);
	}
}
