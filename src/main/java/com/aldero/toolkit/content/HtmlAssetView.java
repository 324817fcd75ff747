/*
 * Displays an HTML asset in a web view subclass and reports reading activity to an optional
 * analytics tracker. The constructor checks the asset and its size, sets base-class options (asset
 * uri, scale to fit, opaque background, user interaction), and builds the lifecycle delegate from
 * the injected factory. The view starts with itself as a visibility blocker. Once a tracker is
 * attached, each scroll change sends it the vertical offset, and invalidate sends at most one
 * content-height report until the tracker is set again. navToNamedAnchor jumps to an anchor by
 * running script on the UI thread.
 */
package com.aldero.toolkit.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.aldero.toolkit.analytics.AnalyticsFolioController;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegateFactory;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.concurrent.CalledFromWrongThreadException;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;
import com.aldero.toolkit.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {
    
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;
    
    private final LoadPriority.ContentType _contentType;
    private final Asset _asset;
    /**
     * Null when no tracker is attached; set together with the flag below by
     * setAnalyticsContentTracker and cleared with it by detachAnalyticsContentTracker.
     */
    private AnalyticsFolioController _analyticsContentTracker;
    /**
     * One-shot flag, cleared after the first height report.
     */
    private boolean _shouldNotifyContentHeightChanges;
    
    public HtmlAssetView(Context context, Asset asset, LoadPriority.ContentType contentType, String namedAnchor, 
            boolean readingApiEnabled, final SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService) {
        super(context, "HTMLArticle", activityLifecycleService);
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        _asset = asset;
        if (_asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }
        _contentType = contentType;
        _namedAnchor.set(namedAnchor);
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // The view is added as its own visibility blocker, so the delegate stays blocked until
        // something removes it.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
        _lifecycleDelegate.addVisibilityBlocker(this);
        setReadingApiEnabled(readingApiEnabled);
    }

    /**
     * Ignores the viewport update.
     */
    @Override
    public void setViewportWhenScaled(Rect physicalViewportRect, boolean force) {
        // not supported
    }
    
    /**
     * Must run on the UI thread. Backslashes are escaped first so later escapes are not doubled;
     * for example, the anchor a"b becomes a\"b, giving the script window.location.hash="a\"b";.
     */
    @SuppressLint("NewApi")
    public void navToNamedAnchor(String anchorName) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // escape the anchor so it stays inside the JavaScript string literal
        final String escapedAnchorName = anchorName == null ? null : anchorName
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");

        final StringBuilder js = new StringBuilder();
        js.append("window.location.hash=\"");
        js.append(escapedAnchorName);
        js.append("\";");
        // Below KitKat the script runs through a javascript: URL; from KitKat on,
        // evaluateJavascript runs it with no result callback.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:" + js.toString());
        } else {
            evaluateJavascript(js.toString(), null);
        }
    }

    public void setAnalyticsContentTracker(AnalyticsFolioController analyticsContentTracker,
            boolean shouldNotifyContentHeightChanges) {
        _analyticsContentTracker = analyticsContentTracker;
        _shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
    }
    
    /**
     * Sends the heights on the first invalidate where reporting is on and both values are above 0;
     * for example, content 3000 px and view 800 px are sent, and clearing the flag stops further
     * reports.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges) {
            int contentHeightPx = getContentHeight();
            int viewHeightPx = getHeight();
            if (contentHeightPx > 0 && viewHeightPx > 0) {
                _shouldNotifyContentHeightChanges = false;
                _analyticsContentTracker.htmlContentHeightUpdated(contentHeightPx, viewHeightPx);
            }
        }
    }
    
    /**
     * Passes the new vertical scroll offset to the tracker on every scroll change.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_analyticsContentTracker != null) {
            _analyticsContentTracker.markPageViewedForHtmlContent(t);
        }
    }

    public void detachAnalyticsContentTracker() {
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
}
