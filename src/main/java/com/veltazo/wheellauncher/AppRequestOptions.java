package com.veltazo.wheellauncher;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Every override only narrows the return type so that chained calls keep the AppRequestOptions
 * type. Each cast holds only while the superclass returns the receiver, or an object of the same
 * runtime class.
 */
public final class AppRequestOptions extends com.bumptech.glide.q.f_2 implements Cloneable {

    @Override
    public AppRequestOptions T(com.bumptech.glide.g_2 priority) {
        return (AppRequestOptions) super.T(priority);
    }

    @Override
    public <Y> AppRequestOptions X(com.bumptech.glide.load.h_2<Y> option, Y value) {
        return (AppRequestOptions) super.X(option, value);
    }

    @Override
    public AppRequestOptions Y(com.bumptech.glide.load.f_2 key) {
        return (AppRequestOptions) super.Y(key);
    }

    @Override
    public AppRequestOptions Z(float sizeMultiplier) {
        return (AppRequestOptions) super.Z(sizeMultiplier);
    }

    @Override
    public AppRequestOptions a0(boolean useUnlimitedSourceGeneratorsPool) {
        return (AppRequestOptions) super.a0(useUnlimitedSourceGeneratorsPool);
    }

    @Override
    public AppRequestOptions b0(com.bumptech.glide.load.m<Bitmap> transformation) {
        return (AppRequestOptions) super.b0(transformation);
    }

    @Override
    @SafeVarargs
    public final AppRequestOptions f0(com.bumptech.glide.load.m<Bitmap>... transformations) {
        return (AppRequestOptions) super.f0(transformations);
    }

    @Override
    public AppRequestOptions g0(boolean isTransformationRequired) {
        return (AppRequestOptions) super.g0(isTransformationRequired);
    }

    @Override
    public AppRequestOptions a(com.bumptech.glide.q.a<?> requestOptions) {
        return (AppRequestOptions) super.a(requestOptions);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    @Override
    public AppRequestOptions c() {
        return (AppRequestOptions) super.c();
    }

    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions e(Class<?> resourceClass) {
        return (AppRequestOptions) super.e(resourceClass);
    }

    @Override
    public AppRequestOptions f(com.bumptech.glide.load.engine.j_2 diskCacheStrategy) {
        return (AppRequestOptions) super.f(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions g(com.bumptech.glide.load.resource.bitmap.l downsampleStrategy) {
        return (AppRequestOptions) super.g(downsampleStrategy);
    }

    @Override
    public AppRequestOptions h(Drawable drawable) {
        return (AppRequestOptions) super.h(drawable);
    }

    /**
     * Unlike the other overrides, the superclass result is ignored and this instance is returned,
     * so no cast is involved.
     */
    @Override
    public AppRequestOptions K() {
        super.K();
        return this;
    }

    @Override
    public AppRequestOptions L() {
        return (AppRequestOptions) super.L();
    }

    @Override
    public AppRequestOptions M() {
        return (AppRequestOptions) super.M();
    }

    @Override
    public AppRequestOptions N() {
        return (AppRequestOptions) super.N();
    }

    @Override
    public AppRequestOptions Q(int size) {
        return (AppRequestOptions) super.Q(size);
    }

    @Override
    public AppRequestOptions R(int width, int height) {
        return (AppRequestOptions) super.R(width, height);
    }

    @Override
    public AppRequestOptions S(Drawable drawable) {
        return (AppRequestOptions) super.S(drawable);
    }
}
