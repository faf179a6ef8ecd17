package se.lanteno.dynapp.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.k_2;
import com.bumptech.glide.o.m_2;

/**
 * Manages Dynapp requests for loading images
 */

public class DynappRequestManager extends k_2 {

    public DynappRequestManager(com.bumptech.glide.c_2 glide, com.bumptech.glide.o.h_2 lifecycle, m_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    @Override
    public <ResourceType> DynappRequestBuilder<ResourceType> j(
            Class<ResourceType> resourceClass) {
        // All builders from this manager are made here as DynappRequestBuilder. That is why k, m
        // and s can cast the parent's result. The inherited fields e and f are passed as they
        // stand.
        return new DynappRequestBuilder<>(e, this, resourceClass, f);
    }

    @Override
    public DynappRequestBuilder<Bitmap> k() {
        return (DynappRequestBuilder<Bitmap>) super.k();
    }

    @Override
    public DynappRequestBuilder<Drawable> m() {
        return (DynappRequestBuilder<Drawable>) super.m();
    }

    @Override
    public DynappRequestBuilder<Drawable> s(Object model) {
        return (DynappRequestBuilder<Drawable>) super.s(model);
    }


    /**
     * Options that are not DynappRequestOptions are first passed to b of a new
     * DynappRequestOptions, so only DynappRequestOptions reach the parent x.
     */
    @Override
    protected void x(com.bumptech.glide.r.f_2 options) {
        if (options instanceof DynappRequestOptions) {
            super.x(options);
        } else {
            super.x(new DynappRequestOptions().b(options));
        }
    }
}
