/*
 * Dagger binding that builds WebViewUtils with its no-argument constructor. The true flag marks
 * the binding as a singleton, matching the class's @Singleton annotation, so the graph shares one
 * instance.
 */
package com.aldero.toolkit.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding for {@link WebViewUtils}.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
      
    /**
     * Default constructor.
     */
    public WebViewUtils$$InjectAdapter() {
        super("com.aldero.toolkit.web.WebViewUtils", "members/com.aldero.toolkit.web.WebViewUtils", true, WebViewUtils.class);
    }

	/*
	 * (non-Javadoc)
	 * @see javax.inject.Provider#get()
	 */
    @Override
    public WebViewUtils get() {
        WebViewUtils result = new WebViewUtils();
        return result;
    }
}
