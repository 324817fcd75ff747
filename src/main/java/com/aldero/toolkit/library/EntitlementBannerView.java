/*
 * A WebView that shows a bundled HTML banner. The constructor fills _webViewUtils from the
 * application graph and applies the viewer settings. onFinishInflate exposes a LibraryApiMediator
 * bridge to the page, loads it, and turns off scrollbars and long-press. onTouchEvent blocks
 * dragging.
 */
package com.aldero.toolkit.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.jsapi.LibraryApiMediator;
import com.aldero.toolkit.web.DpsWebChromeClient;
import com.aldero.toolkit.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView
{
	@Inject WebViewUtils _webViewUtils;
	
	public EntitlementBannerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		// Injection must run first; until then _webViewUtils is null.
		_webViewUtils.applyViewerConfig(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onFinishInflate() 
	{
		// The bridge is registered before loadUrl, so the page can reach it while loading.
		addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
		loadUrl("file:///android_asset/banner/index.html");
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setOnLongClickListener(new View.OnLongClickListener()
		{
            public boolean onLongClick(View v) 
            {
                // Returning true consumes the long-press, so the WebView takes no action of its
                // own for it.
                return true;
            }
         });
		setLongClickable(false);
		setWebChromeClient(new DpsWebChromeClient());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Move and scroll events are consumed here without being passed on.
		if (event.getAction() != MotionEvent.ACTION_MOVE
				&& event.getAction() != MotionEvent.ACTION_SCROLL) {
			super.onTouchEvent(event);
		}
		// Every event is reported as handled, including the move and scroll events that are never
		// forwarded.
		return true; 
	}
}
