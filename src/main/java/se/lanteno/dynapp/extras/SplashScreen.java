/*
 * Shows a full-screen splash image over the activity's decor view for a configured delay, then
 * animates it out, removes it and opens NotificationDialog. The config file is either a JSON
 * object with content, order, sound and delay, or a plain JSON array of image names. An optional
 * sound is prepared up front and starts when the exit animation starts; stopSound() releases it.
 * showSplash returns as soon as the splash is scheduled.
 */
package se.lanteno.dynapp.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AnimationRes;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.statistics.StatisticsTracker;
import se.lanteno.dynapp.util.MediaPlayerUtils;

public class SplashScreen {
    private static final String TAG = "g";
    private MediaPlayer mediaPlayer;
    private final androidx.appcompat.app.AppCompatActivity activity;

    public SplashScreen(androidx.appcompat.app.AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Cycles through the images with an index saved across launches. For example, a stored 4 with
     * 3 images saves 2 and returns 1; taking the modulo of the stored value also copes with a list
     * that has shrunk. With zero images the modulo throws ArithmeticException, which showSplash's
     * outer catch turns into false.
     */
    private int nextOrderedIndex(int images) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("splashpreferences", Context.MODE_PRIVATE);
        int index = sharedPreferences.getInt("index", 0);
        sharedPreferences.edit().putInt("index", (index + 1) % images).commit();
        return index % images;
    }

    /**
     * Does nothing when no sound was prepared or it was already released. Nulling the field keeps
     * the exit animation from starting a released player.
     */
    public void stopSound() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean showSplash(String filename) {
        String order = "random";
        final ImageView imageView = new ImageView(activity);
        // Consumes taps so the views underneath receive none while the splash is showing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing, just consume the event.
            }
        });
        // -1 is MATCH_PARENT in both dimensions.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ResourceLoader loader = new ResourceLoader(activity);
        int delay = 1000;
        JSONArray images;

        try {
            JSONObject json = new JSONObject(loader.readVerifiedString(filename));
            order = json.optString("order", "random");

            // The resolved content is first tried as the name of a file holding the array; if
            // reading fails with IOException, it is parsed as inline JSON array text.
            String content = BindingResolver.resolveTextFromString(activity, json.getString("content"), null);
            try {
                images = new JSONArray(loader.readVerifiedString(content));
            } catch (IOException e) {
                images = new JSONArray(content);
            }

            String sound = json.optString("sound");
            // The delay is given in seconds and defaults to 1, for example 2.5 becomes 2500 ms.
            delay = (int)(json.optDouble("delay", 1) * 1000);

            // Prepare the splash sound only when the ringer is in normal mode.
            if(sound != null && loader.existsLocally(sound) && MediaPlayerUtils.isRingerNormal(activity)) {
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mediaPlayer = new MediaPlayer();
                // The descriptor may be closed once setDataSource returns, so the stream is closed
                // right after prepare().
                FileInputStream fis = new FileInputStream(loader.getFile(sound));
                try {
                    FileDescriptor fd = fis.getFD();
                    mediaPlayer.setDataSource(fd);
                    mediaPlayer.prepare();
                } finally {
                    fis.close();
                }
            }
        } catch(JSONException e) {
            // The file may be a plain list of images.
            try {
                // Reached both for a plain array file and for an object that lacks "content"; the
                // latter fails as an array and returns false. In this path order stays "random".
                images = new JSONArray(loader.readVerifiedString(filename));
            } catch (Exception e2) {
                Log.e(TAG, "Could not load splash", e2);
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not load splash " + filename, e);
            return false;
        }

        try {
            final String splash;

            if("ordered".equals(order)) {
                splash = images.getString(nextOrderedIndex(images.length()));
            } else {
                // Used for any order other than "ordered"; an empty list makes nextInt(0) throw
                // IllegalArgumentException, which the catch below reports as false.
                splash = images.getString(new Random().nextInt(images.length()));
            }


            imageView.setImageURI(loader.getUri(splash));

            StatisticsTracker.INSTANCE.reportAction("show-splash", splash, "");

            // Adding to the decor view lets the image cover the whole window, including the action
            // bar.
            ViewGroup group = (ViewGroup) activity.getWindow().getDecorView();
            group.addView(imageView);

            // The Timer fires once on its own thread after the delay; cancel() ends that thread,
            // and all view work is posted to the UI thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Animation animation = AnimationUtils.loadAnimation(activity, AnimationRes.SPLASH_EXIT);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    ViewGroup group = (ViewGroup) activity.getWindow().getDecorView();
                                    group.removeView(imageView);

                                    // The notification opens only after the splash is removed, so
                                    // it is not hidden behind the image.
                                    NotificationDialog.showNotificationMessage(activity, new ResourceLoader(activity));
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The sound begins with the exit animation, not when the image
                                    // first appears.
                                    if(mediaPlayer != null) {
                                        mediaPlayer.start();
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            imageView.startAnimation(animation);
                        }
                    });
                }
            }, delay);
            // true means the splash was added and its removal scheduled, not that it has finished.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not load splash", e);
            return false;
        }
    }
}
