/*
 * Injected singleton that creates a new OverScroller for the given context on every call, so
 * callers get scrollers through injection.
 */
package com.aldero.toolkit.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {

    @Inject
    public ScrollerFactory() {
    }

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
