package com.veltazo.wheellauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.i_2;
import com.bumptech.glide.j_2;
import com.bumptech.glide.load.f_2;
import com.bumptech.glide.load.h_2;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.resource.bitmap.l;
import com.bumptech.glide.q.e_2;

/**
 * Every override only narrows the return type so that a chain started from AppRequestManager stays
 * typed as AppRequestBuilder. Each cast holds only while the superclass returns this builder or an
 * object of the same runtime class.
 */
public class AppRequestBuilder<TranscodeType> extends i_2<TranscodeType> implements Cloneable {

    /**
     * The constructor is package-private, so builders are created only inside this package, as
     * AppRequestManager.j does.
     */
    AppRequestBuilder(c_2 glide, j_2 requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * The superclass result is ignored and this builder is returned, so the chain continues on the
     * same instance with no cast.
     */
    @Override
    public AppRequestBuilder<TranscodeType> h0(e_2<TranscodeType> transitionOptions) {
        super.h0(transitionOptions);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> L() {
        return (AppRequestBuilder<TranscodeType>) super.L();
    }

    @Override
    public AppRequestBuilder<TranscodeType> M() {
        return (AppRequestBuilder<TranscodeType>) super.M();
    }

    @Override
    public AppRequestBuilder<TranscodeType> N() {
        return (AppRequestBuilder<TranscodeType>) super.N();
    }

    @Override
    public AppRequestBuilder<TranscodeType> R(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.R(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> S(Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.S(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> T(g_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.T(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> X(h_2<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.X(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> Y(f_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.Y(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> Z(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.Z(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a0(boolean useUnlimitedSourceGeneratorsPool) {
        return (AppRequestBuilder<TranscodeType>) super.a0(useUnlimitedSourceGeneratorsPool);
    }

    @Override
    public AppRequestBuilder<TranscodeType> b0(m<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.b0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g0(boolean isTransformationRequired) {
        return (AppRequestBuilder<TranscodeType>) super.g0(isTransformationRequired);
    }

    /**
     * This is not an override: it forwards to u0 under a readable name and casts the result.
     */
    public AppRequestBuilder<TranscodeType> transition(e_2<TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.u0(transitionOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(
            com.bumptech.glide.q.a<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    /**
     * super.clone() keeps the runtime class of the receiver, which is what makes the cast to
     * AppRequestBuilder hold.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> e(
            Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.e(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f(com.bumptech.glide.load.engine.j_2 diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.f(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g(
            l downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.g(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h(Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.h(drawable);
    }

    /**
     * The superclass result is ignored and this builder is returned, so chaining stays on the same
     * instance.
     */
    @Override
    public AppRequestBuilder<TranscodeType> v0(Uri uri) {
        super.v0(uri);
        return this;
    }

    /**
     * This returns this builder after delegating, in the same way as v0.
     */
    @Override
    public AppRequestBuilder<TranscodeType> w0(Object o) {
        super.w0(o);
        return this;
    }

    /**
     * This returns this builder after delegating, in the same way as v0.
     */
    @Override
    public AppRequestBuilder<TranscodeType> x0(String s) {
        super.x0(s);
        return this;
    }
}
