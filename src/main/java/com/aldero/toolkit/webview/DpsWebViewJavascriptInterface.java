package com.aldero.toolkit.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.folioview.controller.NavigationController;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.UriUtils;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Methods exposed to JavaScript running in the web view. They can be called on any thread.
 */
public class DpsWebViewJavascriptInterface {

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    NavigationController _navigationController;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Never null after construction, because the constructor rejects null.
     */
    private JavascriptEventHandler _handler;

    /**
     * Passed unchanged to analytics for external links. It may be null.
     */
    private String _webOverlayId;

    /**
     * Constructs the Android JavaScript Interface
     *
     * @param handler receives the JavaScript events; must not be null
     * @param webOverlayId id of the web overlay, used for analytics
     */
    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        // Fields are injected before the argument check, so they are set even if construction then
        // throws.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }

        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    /**
     * Opens the url passed in, through navigation or an external intent.
     *
     * @param url
     */
    @JavascriptInterface
    public void openInNewWindow(String url) {

        // Null or empty URLs are ignored without logging.
        if (!Strings.isNullOrEmpty(url)) {

            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", url);

            final Uri uri = Uri.parse(url);

            // Schemes are matched case-insensitively. navto and goto are checked before the file
            // and http branches.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // Navigation runs on the UI thread
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });

            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                // Navigation runs on the UI thread
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // Unlike navto and goto, this call runs on the calling thread. true asks
                // navigation to parse a new overlay.
                _navigationController.handleUri(uri, true /*parseNewDossierOverlay*/);
            } else if(!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)){
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
            }
        }
    }

    /**
     * JavaScript event handler
     *
     * @param type
     * @param touchX
     * @param touchY
     */
    @JavascriptInterface
    public void jsEvent(String type, int touchX, int touchY, int moveX, int moveY, boolean consume) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, touchX, touchY, consume);

        // Forwarded on the calling thread, so the handler must accept calls off the UI thread.
        _handler.onJSEvent(type, touchX, touchY, moveX, moveY, consume);
    }

    /**
     * Asks the handler whether the content of the web view can take the scroll request.
     *
     * @param deltaX x delta
     * @param deltaY y delta
     * @return the handler's answer
     */
    @JavascriptInterface
    public boolean api15CanScroll(int x, int y, int deltaX, int deltaY) {
        // The JavaScript caller waits for this boolean, so the handler should answer quickly.
        return _handler.canScroll(x, y, deltaX, deltaY);
    }

}
