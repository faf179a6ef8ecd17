/*
 * Callbacks from ParallaxLayout about content offset and header zoom animation.
 */
package se.lanteno.dynapp.parallax;

public interface ParallaxListener {

    void onAnimationFinished();
    void onOffsetChanged(int offset);
    void onZoomStarted();
}
