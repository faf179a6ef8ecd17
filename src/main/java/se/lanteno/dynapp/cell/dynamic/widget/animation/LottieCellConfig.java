package se.lanteno.dynapp.cell.dynamic.widget.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class LottieCellConfig extends ViewConfig implements View.OnAttachStateChangeListener {

    private final boolean autoplay;
    private final boolean loop;
    private final int repeatMode;
    private final float speed;

    /**
     * Creates a new LottieCellConfig.
     *
     * @param context       a context
     * @param configuration a subview json object
     */
    public LottieCellConfig(Context context, JSONObject configuration) {
        super(context, configuration);
        this.autoplay = configuration.optBoolean("autoplay", false);
        this.loop = configuration.optBoolean("loop", false);
        // autoreverse picks REVERSE, otherwise RESTART; the mode only takes effect when looping is
        // on.
        this.repeatMode = configuration.optBoolean("autoreverse", false) ? ValueAnimator.REVERSE : ValueAnimator.RESTART;
        // Fractional values are kept, so a speed of 1.5 stays 1.5.
        this.speed = (float) configuration.optDouble("speed", 1);
    }

    /**
     * Applies the configuration to the view.
     *
     * @param view         the view to apply config to
     * @param layoutParams layout params to apply config to, may be {@code null}
     * @param themeManager theme manager to resolve theme from
     */
    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager themeManager) {
        super.apply(view, layoutParams, themeManager);

        if (!(view instanceof LottieAnimationView)) {
            throw new RuntimeException("Trying to apply " + LottieCellConfig.class.getSimpleName() + " to " + view);
        }

        LottieAnimationView lv = (LottieAnimationView) view;
        lv.setRepeatCount(loop ? ValueAnimator.INFINITE : 0); // default is no loop
        lv.setRepeatMode(repeatMode);
        lv.setSpeed(speed);

        // The listener calls r() on every later attach and h() on detach. A view that already has
        // a window token is attached now and gets no attach callback for it, so r() is called here
        // as well.
        if (autoplay) {
            lv.addOnAttachStateChangeListener(this);
            if (view.getWindowToken() != null) {
                lv.playAnimation();
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        if (view instanceof LottieAnimationView) {
            ((LottieAnimationView) view).playAnimation();
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (view instanceof LottieAnimationView) {
            ((LottieAnimationView) view).cancelAnimation();
        }
    }
}
