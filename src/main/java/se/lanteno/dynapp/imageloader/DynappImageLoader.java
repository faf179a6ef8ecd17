package se.lanteno.dynapp.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.ResetListener;
import timber.log.Timber;

/**
 * Loads images for Dynapp apps with Glide, adding the Dynapp headers to the requests when available.
 * 
 * 
 */
public class DynappImageLoader implements ResetListener {

    /** Headers */
    private Header apiKeyHeader;

    /** Extra header to for the current installation */
    private Header extraHeader;

    /** Singleton instance */
    private static DynappImageLoader instance;

    /** Object used for synchronization */
    private static final Object lock = new Object();

    private Context context;

    /**
     * Constructor of Image loader
     * 
     * 
     */
    private DynappImageLoader(Context context) {

        // The singleton outlives the activity that first asks for it, so only the application
        // context is kept.
        this.context = context.getApplicationContext();
        loadConfig(context);
        // After a config reset, onReset reloads both headers.
        DynappConfig.addResetListener(this);
    }

    /**
     * clears the given imageView of glide images
     * @param context
     * @param imageView
     */
    public static void clear(Context context, ImageView imageView) {
        Glide.with(context).clear(imageView);
    }

    /**
     * Gets a instance of the Dynapp Image Loader
     * 
     * 
     * @param context Android Context
     * @return Image loader
     */
    public static DynappImageLoader getInstance(Context context) {
        // The context from the first caller is the one whose application context is kept. Contexts
        // passed to later calls are ignored here.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DynappImageLoader(context);
                }
            }
        }
        return instance;
    }
    
    private void loadImage(Context context, ImageView imageView, Drawable defaultImage, DataObjectUrl model) {
        // Only this activity type is checked for being destroyed. Other contexts go straight to
        // the request manager.
        if (context instanceof androidx.appcompat.app.AppCompatActivity) {
            if(((androidx.appcompat.app.AppCompatActivity) context).isDestroyed()) {
                Timber.e("Activity is destroyed so loading images here is bad");
                return;
            }
        }

        RequestManager requestManager = Glide.with(context);
        BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
        if (defaultImage != null) {
            requestOptions.placeholder(defaultImage);
        }
        // defaultImage is passed to placeholder only when it is non-null. dontAnimate is applied every time.
        requestOptions.dontAnimate();
        requestManager.load(model).apply(requestOptions).into(imageView);

    }

    /**
     * On failure the previous headers are kept, so after a failed reset images still load with the
     * old headers. If the first load fails, apiKeyHeader stays null and loadWithAuth does nothing.
     */
    private void loadConfig(Context context) {
        try {

            DynappConfig config = DynappConfig.load(context);
            this.apiKeyHeader = config.getPreemptiveAuthHeader();
            this.extraHeader = config.getInstallationHeader();

        } catch (IOException e) {
            Timber.e(e, "Could not read Appconfig, url images from dataobjects can not be loaded");
        }
    }

    @Override
    public void onReset() {
        loadConfig(context);
    }

    /**
     * Display image with headers supplied from the Dynapp config. Does nothing if no auth header is available.
     * 
     * 
     * @param context Android Context
     * @param url URL of the image that should be loaded
     * @param imageView ImageView to display the image
     */
    public void loadWithAuth(Context context, String url, ImageView imageView, Drawable defualtImage, JSONObject dataObject) {
        // Without an auth header no request is made and the view is not cleared.
        if (apiKeyHeader == null) {
            return;
        }
        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
        headerBuilder.addHeader(apiKeyHeader.getName(), apiKeyHeader.getValue());

        // The installation header is optional; only the auth header is required.
        if (extraHeader != null) {
            headerBuilder.addHeader(extraHeader.getName(), extraHeader.getValue());
        }

        loadImage(context, imageView, defualtImage, new DataObjectUrl(url, headerBuilder.build(), dataObject));
    }

    /**
     * Display image without authentication headers
     * 
     * 
     * @param context Android Context
     * @param url URL of the image that should be loaded
     * @param imageView ImageView to display the image
     */
    public void loadPublic(Context context, String url, ImageView imageView, Drawable defaultImage, JSONObject dataObject) {
        // An empty header set is still built, so public images use the same DataObjectUrl model,
        // loader and fetcher as authenticated ones.
        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
        loadImage(context, imageView, defaultImage, new DataObjectUrl(url, headerBuilder.build(), dataObject));
    }


}
