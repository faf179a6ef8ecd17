package se.lanteno.dynapp.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.m_2;
import com.bumptech.glide.load.o.j_2;
import com.bumptech.glide.load.q.d.l_2;

/**
 * Class to handle request options for dynapp class
 */
public final class DynappRequestOptions extends com.bumptech.glide.r.f_2 implements Cloneable {

    /**
     * Each override only calls the parent and narrows the return type, so chained calls keep
     * returning DynappRequestOptions. Each cast holds only while the parent returns this object or
     * a copy of the same runtime class. Any new override must keep that.
     */
    @Override
    public DynappRequestOptions X(com.bumptech.glide.g_2 priority) {
        return (DynappRequestOptions) super.X(priority);
    }

    @Override
    public <Y> DynappRequestOptions b0(com.bumptech.glide.load.h_2<Y> option, Y value) {
        return (DynappRequestOptions) super.b0(option, value);
    }

    @Override
    public DynappRequestOptions c0(com.bumptech.glide.load.g_2 key) {
        return (DynappRequestOptions) super.c0(key);
    }

    @Override
    public DynappRequestOptions d0(float sizeMultiplier) {
        return (DynappRequestOptions) super.d0(sizeMultiplier);
    }

    @Override
    public DynappRequestOptions e0(boolean skipMemoryCache) {
        return (DynappRequestOptions) super.e0(skipMemoryCache);
    }

    @Override
    public DynappRequestOptions f0(m_2<Bitmap> transformation) {
        return (DynappRequestOptions) super.f0(transformation);
    }

    @Override
    public DynappRequestOptions j0(boolean useAnimationPool) {
        return (DynappRequestOptions) super.j0(useAnimationPool);
    }

    @Override
    public DynappRequestOptions b(com.bumptech.glide.r.a<?> o) {
        return (DynappRequestOptions) super.b(o);
    }

    @Override
    public DynappRequestOptions c() {
        return (DynappRequestOptions) super.c();
    }

    /**
     * The cast holds as long as the parent clone keeps the runtime class.
     */
    @Override
    public DynappRequestOptions clone() {
        return (DynappRequestOptions) super.clone();
    }

    @Override
    public DynappRequestOptions e(Class<?> resourceClass) {
        return (DynappRequestOptions) super.e(resourceClass);
    }


    @Override
    public DynappRequestOptions f(j_2 diskCacheStrategy) {
        return (DynappRequestOptions) super.f(diskCacheStrategy);
    }

    @Override
    public DynappRequestOptions g() {
        return (DynappRequestOptions) super.g();
    }

    @Override
    public DynappRequestOptions i(l_2 strategy) {
        return (DynappRequestOptions) super.i(strategy);
    }

    /**
     * Returns this instead of casting the parent's result, so the chain continues on this object
     * whatever the parent returns.
     */
    @Override
    public DynappRequestOptions P() {
        super.P();
        return this;
    }

    @Override
    public DynappRequestOptions Q() {
        return (DynappRequestOptions) super.Q();
    }

    @Override
    public DynappRequestOptions R() {
        return (DynappRequestOptions) super.R();
    }

    @Override
    public DynappRequestOptions S() {
        return (DynappRequestOptions) super.S();
    }

    @Override
    public DynappRequestOptions V(int width, int height) {
        return (DynappRequestOptions) super.V(width, height);
    }

    @Override
    public DynappRequestOptions W(Drawable drawable) {
        return (DynappRequestOptions) super.W(drawable);
    }
}
