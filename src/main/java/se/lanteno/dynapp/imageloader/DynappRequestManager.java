package se.lanteno.dynapp.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Manages Dynapp requests for loading images
 */

public class DynappRequestManager extends RequestManager {

    public DynappRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    @Override
    public <ResourceType> DynappRequestBuilder<ResourceType> as(
            Class<ResourceType> resourceClass) {
        // All builders from this manager are made here as DynappRequestBuilder. That is why asBitmap,
        // asDrawable and load can cast the parent's result. The inherited fields glide and context
        // are passed as they stand.
        return new DynappRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public DynappRequestBuilder<Bitmap> asBitmap() {
        return (DynappRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public DynappRequestBuilder<Drawable> asDrawable() {
        return (DynappRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public DynappRequestBuilder<Drawable> load(Object model) {
        return (DynappRequestBuilder<Drawable>) super.load(model);
    }


    /**
     * Options that are not DynappRequestOptions are first passed to apply of a new
     * DynappRequestOptions, so only DynappRequestOptions reach the parent setRequestOptions.
     */
    @Override
    protected void setRequestOptions(RequestOptions options) {
        if (options instanceof DynappRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new DynappRequestOptions().apply(options));
        }
    }
}
