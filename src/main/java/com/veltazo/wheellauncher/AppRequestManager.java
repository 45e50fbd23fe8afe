/*
 * Glide request manager whose builders and stored default options use the app's own subclasses, so
 * callers can chain typed calls from either.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode,context);
    }

    /**
     * Merges the options into the manager's defaults and returns this manager for chaining. It is
     * synchronized so that concurrent callers do not interleave their updates.
     */
    public synchronized AppRequestManager applyRequestOptions(RequestOptions requestOptions) {
        super.applyDefaultRequestOptions(requestOptions);
        return this;
    }

    /**
     * The casts in asBitmap, asDrawable, loadUri and loadString hold only if the superclass creates
     * its builders through this method.
     */
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as( Class<ResourceType> resourceClass) {
        // Passes this manager so that requests started from the builder are tracked with this
        // manager's lifecycle.
        return new AppRequestBuilder<>(super.glide, this, resourceClass, super.context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * Loads as a Drawable, the type the superclass load uses.
     */
    public AppRequestBuilder<Drawable> loadUri( Uri uri) {
        return (AppRequestBuilder<Drawable>) super.load(uri);
    }

    public AppRequestBuilder<Drawable> loadString( String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    /**
     * Keeps the stored options of the app type. A plain RequestOptions is applied onto a fresh
     * AppRequestOptions, and one that is already the subclass is stored as it is.
     */
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }
}
