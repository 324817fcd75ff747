/*
 * Lets Dagger supply BitmapUtils: the superclass constructor registers its provider key, members
 * key, singleton flag and class, and get just calls the no-argument constructor because no fields
 * are injected.
 */
package com.aldero.toolkit.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides instances of BitmapUtils.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils>
{
    public BitmapUtils$$InjectAdapter()
    {
        super("com.aldero.toolkit.utils.BitmapUtils", "members/com.aldero.toolkit.utils.BitmapUtils", true, BitmapUtils.class);
    }

    @Override
    public BitmapUtils get()
    {
        BitmapUtils bitmapUtils = new BitmapUtils();
        return bitmapUtils;
    }
}
