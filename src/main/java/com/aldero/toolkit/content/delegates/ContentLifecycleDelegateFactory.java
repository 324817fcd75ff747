/*
 * Builds the lifecycle delegates for HTML asset views and web overlay views, passing each argument
 * straight to the delegate's package-private constructor. It is a Singleton with an @Inject
 * constructor and keeps no state of its own, so both methods return a new delegate on every call.
 */
package com.aldero.toolkit.content.delegates;

import com.aldero.toolkit.content.HtmlAssetView;
import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.content.overlays.web.WebOverlayView;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory {
	
	@Inject
	public ContentLifecycleDelegateFactory() {
	}
	
	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
																		LoadPriority.ContentType contentType,
																		SignalFactory signalFactory) {
		
		return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
	}
	
	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
																			boolean shouldAutoStart,
																			int autoStartDelay,
																			Executor executor, 
																			ActivityLifecycleService service,
																			SignalFactory signalFactory) {
		
		return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay, executor, service, signalFactory);
	}
}
