/*
 * Final subclass of Glide's RequestOptions whose overrides return DynappRequestOptions, so chained
 * calls keep this type. DynappRequestManager wraps any other options in one of these through
 * apply. Each override except lock calls the parent and casts its result, relying on the parent
 * returning this object or a clone of it.
 */
package se.lanteno.dynapp.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Class to handle request options for dynapp class
 */
public final class DynappRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    @Override
    public DynappRequestOptions priority(com.bumptech.glide.Priority priority) {
        return (DynappRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> DynappRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (DynappRequestOptions) super.set(option, value);
    }

    @Override
    public DynappRequestOptions signature(com.bumptech.glide.load.Key key) {
        return (DynappRequestOptions) super.signature(key);
    }

    @Override
    public DynappRequestOptions sizeMultiplier(float sizeMultiplier) {
        // The value must lie between 0 and 1; for example, 0.25 on a 400 by 400 target loads at
        // 100 by 100.
        return (DynappRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public DynappRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (DynappRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public DynappRequestOptions transform(Transformation<Bitmap> transformation) {
        return (DynappRequestOptions) super.transform(transformation);
    }

    @Override
    public DynappRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (DynappRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    @Override
    public DynappRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> o) {
        // Settings are merged from the given options into this one, and any setting the other
        // options define replaces the one already here.
        return (DynappRequestOptions) super.apply(o);
    }

    @Override
    public DynappRequestOptions autoClone() {
        // After autoClone, each later change is made on a copy, so the cast relies on clone
        // keeping this class.
        return (DynappRequestOptions) super.autoClone();
    }

    @Override
    public DynappRequestOptions clone() {
        return (DynappRequestOptions) super.clone();
    }

    @Override
    public DynappRequestOptions decode(Class<?> resourceClass) {
        return (DynappRequestOptions) super.decode(resourceClass);
    }


    @Override
    public DynappRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (DynappRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public DynappRequestOptions dontAnimate() {
        // Turns off animations between the placeholder and the loaded image.
        return (DynappRequestOptions) super.dontAnimate();
    }

    @Override
    public DynappRequestOptions downsample(DownsampleStrategy strategy) {
        return (DynappRequestOptions) super.downsample(strategy);
    }

    @Override
    public DynappRequestOptions lock() {
        // The parent's result is ignored and this is returned. Once locked, further changes throw
        // unless autoClone was used, so call clone to get a copy that can be changed.
        super.lock();
        return this;
    }

    @Override
    public DynappRequestOptions optionalCenterCrop() {
        return (DynappRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public DynappRequestOptions optionalCenterInside() {
        return (DynappRequestOptions) super.optionalCenterInside();
    }

    @Override
    public DynappRequestOptions optionalFitCenter() {
        return (DynappRequestOptions) super.optionalFitCenter();
    }

    @Override
    public DynappRequestOptions override(int width, int height) {
        // Pixel size to load at instead of the target's measured size.
        return (DynappRequestOptions) super.override(width, height);
    }

    @Override
    public DynappRequestOptions placeholder(Drawable drawable) {
        return (DynappRequestOptions) super.placeholder(drawable);
    }
}
