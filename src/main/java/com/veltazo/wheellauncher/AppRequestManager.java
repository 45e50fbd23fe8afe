package com.veltazo.wheellauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.j_2;
import com.bumptech.glide.q.f_2;

public class AppRequestManager extends j_2 {

    public AppRequestManager(com.bumptech.glide.c_2 glide, com.bumptech.glide.n.h_2 lifecycle, com.bumptech.glide.n.m treeNode, Context context) {
        super(glide, lifecycle, treeNode,context);
    }

    /**
     * This is synchronized so that replacing the options cannot interleave with another call on
     * the same manager.
     */
    public synchronized AppRequestManager applyRequestOptions(f_2 requestOptions) {
        super.i(requestOptions);
        return this;
    }

    /**
     * The casts in k, l, loadUri and loadString hold only if the superclass creates its builders
     * through this method.
     */
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> j( Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(super.b, this, resourceClass, super.c);
    }

    @Override
    public AppRequestBuilder<Bitmap> k() {
        return (AppRequestBuilder<Bitmap>) super.k();
    }

    @Override
    public AppRequestBuilder<Drawable> l() {
        return (AppRequestBuilder<Drawable>) super.l();
    }

    public AppRequestBuilder<Drawable> loadUri( Uri uri) {
        return (AppRequestBuilder<Drawable>) super.q(uri);
    }

    public AppRequestBuilder<Drawable> loadString( String string) {
        return (AppRequestBuilder<Drawable>) super.r(string);
    }

    /**
     * Options that are not already AppRequestOptions are merged into a new AppRequestOptions
     * first, so the stored options keep the subtype that the casting overrides depend on.
     */
    @Override
    protected void w(f_2 requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.w(requestOptions);
        } else {
            super.w(new AppRequestOptions().a(requestOptions));
        }
    }
}
