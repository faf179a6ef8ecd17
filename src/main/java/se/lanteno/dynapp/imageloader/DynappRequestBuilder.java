/*
 * Subclass of Glide's RequestBuilder that narrows the return type of common chained options to
 * DynappRequestBuilder, so a chain started from DynappRequestManager keeps this type to the end.
 * Most overrides call the parent and cast its result. The cast holds because the parent returns
 * this builder or a clone of it, and clone keeps the runtime class. listener and load instead
 * return this after calling the parent.
 */
package se.lanteno.dynapp.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Builds requests for dynapp images
 */
public class DynappRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private. DynappRequestManager.as creates these, so every builder from that manager
     * has this type.
     */
    DynappRequestBuilder(Glide glide, RequestManager requestManager,
                        Class<TranscodeType> transcodeClass, Context context) {
        // All four arguments go to the parent unchanged; the transcode class fixes which resource
        // type the finished request delivers.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public DynappRequestBuilder<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        // The parent's result is discarded, so the listener is set on this builder and this
        // builder is what the caller gets back.
        super.listener(requestListener);
        return this;
    }

    @Override
    public DynappRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
        // The given options are copied into this builder's options, and options of any
        // BaseRequestOptions subtype are accepted.
        return (DynappRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> clone() {
        // The copy keeps the DynappRequestBuilder class because clone preserves the runtime class,
        // which is why this cast succeeds.
        return (DynappRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public DynappRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (DynappRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (DynappRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }


    /**
     * Controls how the decoded image is scaled down toward the target size.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (DynappRequestBuilder<TranscodeType>) super.downsample(strategy);
    }


    /**
     * Returns this, as listener does, so the model is set on this builder and chaining keeps
     * DynappRequestBuilder.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    /**
     * Same pattern as load(Object) for a string model.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> load(String string) {
        super.load(string);
        return this;
    }


    /**
     * The optional variants apply the crop or fit only to resource types that have a
     * transformation for it, and skip others without failing.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (DynappRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }


    @Override
    public DynappRequestBuilder<TranscodeType> optionalCenterInside() {
        return (DynappRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }


    @Override
    public DynappRequestBuilder<TranscodeType> optionalFitCenter() {
        return (DynappRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }


    /**
     * Sets a fixed target size in pixels for loading, used in place of the view's measured size.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> override(
            int width,
            int height) {
        return (DynappRequestBuilder<TranscodeType>) super.override(width, height);
    }


    /**
     * The drawable is shown until the load finishes.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return (DynappRequestBuilder<TranscodeType>) super.placeholder(drawable);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> priority(com.bumptech.glide.Priority priority) {
        return (DynappRequestBuilder<TranscodeType>) super.priority(priority);
    }


    /**
     * This is generic over the option's value type Y, so the value must match the type of the
     * option it is set for.
     */
    @Override
    public <Y> DynappRequestBuilder<TranscodeType> set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (DynappRequestBuilder<TranscodeType>) super.set(option, value);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key signature) {
        return (DynappRequestBuilder<TranscodeType>) super.signature(signature);
    }


    /**
     * Glide accepts values from 0 to 1; for example, 0.5 on a 200 by 100 view loads the image at
     * 100 by 50.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (DynappRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (DynappRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (DynappRequestBuilder<TranscodeType>) super.transform(transformation);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (DynappRequestBuilder<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }
}
