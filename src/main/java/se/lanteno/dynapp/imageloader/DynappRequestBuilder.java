package se.lanteno.dynapp.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.j_2;
import com.bumptech.glide.k_2;
import com.bumptech.glide.load.m_2;
import com.bumptech.glide.load.q.d.l_2;

/**
 * Builds requests for dynapp images
 */
public class DynappRequestBuilder<TranscodeType> extends j_2<TranscodeType> implements Cloneable {

    /**
     * Package-private. DynappRequestManager.j creates these, so every builder from that manager
     * has this type.
     */
    DynappRequestBuilder(com.bumptech.glide.c_2 glide, k_2 requestManager,
                        Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Returns this rather than casting the parent's result, so the listener is set on this builder
     * and the chain keeps the subclass type.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> k0(com.bumptech.glide.r.e_2<TranscodeType> requestListener) {
        super.k0(requestListener);
        return this;
    }

    /**
     * The remaining overrides only narrow the return type. Each cast holds only while the parent
     * returns this builder or a copy of the same runtime class.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> b(com.bumptech.glide.r.a<?> requestOptions) {
        return (DynappRequestBuilder<TranscodeType>) super.b(requestOptions);
    }


    /**
     * The copy must keep the runtime class, or this cast fails.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> clone() {
        return (DynappRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public DynappRequestBuilder<TranscodeType> e(Class<?> resourceClass) {
        return (DynappRequestBuilder<TranscodeType>) super.e(resourceClass);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> f(com.bumptech.glide.load.o.j_2 diskCacheStrategy) {
        return (DynappRequestBuilder<TranscodeType>) super.f(diskCacheStrategy);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> i(l_2 strategy) {
        return (DynappRequestBuilder<TranscodeType>) super.i(strategy);
    }


    /**
     * Returns this, as k0 does, so the model is set on this builder and chaining keeps
     * DynappRequestBuilder.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> x0(Object model) {
        super.x0(model);
        return this;
    }

    /**
     * Same pattern as x0 for a string model.
     */
    @Override
    public DynappRequestBuilder<TranscodeType> y0(String string) {
        super.y0(string);
        return this;
    }


    @Override
    public DynappRequestBuilder<TranscodeType> Q() {
        return (DynappRequestBuilder<TranscodeType>) super.Q();
    }


    @Override
    public DynappRequestBuilder<TranscodeType> R() {
        return (DynappRequestBuilder<TranscodeType>) super.R();
    }


    @Override
    public DynappRequestBuilder<TranscodeType> S() {
        return (DynappRequestBuilder<TranscodeType>) super.S();
    }


    @Override
    public DynappRequestBuilder<TranscodeType> V(
            int width,
            int height) {
        return (DynappRequestBuilder<TranscodeType>) super.V(width, height);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> W(Drawable drawable) {
        return (DynappRequestBuilder<TranscodeType>) super.W(drawable);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> X(com.bumptech.glide.g_2 priority) {
        return (DynappRequestBuilder<TranscodeType>) super.X(priority);
    }


    @Override
    public <Y> DynappRequestBuilder<TranscodeType> b0(com.bumptech.glide.load.h_2<Y> option, Y value) {
        return (DynappRequestBuilder<TranscodeType>) super.b0(option, value);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> c0(com.bumptech.glide.load.g_2 signature) {
        return (DynappRequestBuilder<TranscodeType>) super.c0(signature);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> d0(float sizeMultiplier) {
        return (DynappRequestBuilder<TranscodeType>) super.d0(sizeMultiplier);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> e0(boolean skipMemoryCache) {
        return (DynappRequestBuilder<TranscodeType>) super.e0(skipMemoryCache);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> f0(m_2<Bitmap> transformation) {
        return (DynappRequestBuilder<TranscodeType>) super.f0(transformation);
    }


    @Override
    public DynappRequestBuilder<TranscodeType> j0(boolean useAnimationPool) {
        return (DynappRequestBuilder<TranscodeType>) super.j0(useAnimationPool);
    }
}
