package se.lanteno.dynapp.view.form.result;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Starts an activity for result through a headless fragment, so the result reaches a
 * ResultCallback instead of the activity.
 */
public class ActivityResultHelper {

    private static final String TAG = "a";

    /**
     * Added for one launch and removed after one result. Its fields are set only by
     * createFragment, so an instance the framework re-creates has a null callback and a null
     * intent.
     */
    public static class ResultFragment extends Fragment {

        private Intent intent;
        private int requestCode;
        private ResultCallback callback;

        private void removeSelf() {
            FragmentTransaction manager = getFragmentManager().beginTransaction();
            manager.remove(this);
            manager.commit();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            try {
                // Only the request code given at launch reaches the callback. Any other code goes
                // to the default handling.
                if (callback != null && requestCode == this.requestCode) {
                    callback.onResult(requestCode, resultCode, intent);
                } else {
                    //pass unexpected results on to the default handling
                    super.onActivityResult(requestCode, resultCode, intent);
                }
            } finally {
                // This runs in finally so the fragment is removed even if the callback throws.
                removeSelf();
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            //start the delegated activity once attached
            if (callback != null && intent != null) {
                super.startActivityForResult(intent, requestCode);
            } else {
                // With no callback or intent, as after re-creation, nothing is launched and the
                // fragment removes itself instead of lingering.
                removeSelf();
            }
        }
    }

    private static ResultFragment createFragment(Intent intent, int requestCode, ResultCallback callback) {
        ResultFragment df = new ResultFragment();
        df.intent = intent;
        df.requestCode = requestCode;
        df.callback = callback;
        return df;
    }

    /**
     * This will do a startActivityForResult but with the result callbacks in the same
     * calling scope as the method.
     */
    public static void launch(FragmentActivity activity, Intent intent, int requestCode, ResultCallback callback) {
        launchWithMode(activity, intent, requestCode, callback, false);
    }

    /**
     * Like launch but lets you define if the transaction should happen immediately or later.
     * @see #launch(FragmentActivity, Intent, int, ResultCallback)
     */
    public static void launchWithMode(FragmentActivity activity, Intent intent, int requestCode, ResultCallback callback, boolean immediately) {
        // A null activity, intent or callback only logs a warning, and the callback never runs.
        if (activity == null || intent == null || callback == null) {
            Log.w(TAG, "No point in continuing with insufficient parameters");
            return;
        }
        ResultFragment df = createFragment(intent, requestCode, callback);
        FragmentTransaction manager = activity.getSupportFragmentManager().beginTransaction();
        //attach the delegate fragment to the activity
        manager.add(df, "intentDelegate");
        // commit now or later, depending on the caller
        if (immediately) {
            manager.commitNow();
        } else {
            manager.commit();
        }
    }

    public interface ResultCallback {
        void onResult(int requestCode, int resultCode, Intent intent);
    }

}
