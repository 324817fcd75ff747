/*
 * Fragment that hosts a WebView browser with its own navigation controls in the activity's action
 * bar: back, forward, a combined cancel/refresh button and open-externally. The view tree is
 * inflated once and cached, so a later onCreateView call reuses the same WebView with its page and
 * history and only rebuilds the action bar. Progress callbacks from the WebChromeClient drive the
 * progress bar, the cancel/refresh icon and whether back and forward are enabled. The URL to load
 * comes from the hosting activity's intent extras under the key "url".
 */
package com.aldero.toolkit.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.web.WebViewUtils;

import javax.inject.Inject;

/**
 * This Fragment implements a fully customized navigation web browser.
 *
 */
public class InAppBrowserFragment extends Fragment {
    /**
     * These are filled by the constructor's call into the application graph, before any lifecycle
     * callback runs.
     */
    @Inject WebViewUtils _webViewUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject WebViewClientFactory _webViewClientFactory;

    /**
     * A non-null value means the views already exist, and onCreateView returns this same tree
     * instead of inflating a new one.
     */
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null, _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;
    private String _url = null;

    public InAppBrowserFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy() {
        // The page is replaced with a blank one before the fragment is torn down, so its content
        // stops running.
        _webView.loadUrl("about:blank");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_containerView != null) {
            // A view can have only one parent, and Android throws when a view that still has one
            // is added elsewhere, so it is detached before being returned.
            if(_containerView.getParent() instanceof ViewGroup)
                ((ViewGroup)_containerView.getParent()).removeView(_containerView);
            updateActionBar(inflater);
            return _containerView;
        }

        // The layout is inflated with a null root, so the returned tree has no parent yet and the
        // container can attach it.
        _containerView = (ViewGroup) inflater.inflate(R.layout.webview_inappbrowser, null);
        _webView = (WebView) _containerView.findViewById(R.id.webView);
        _progressBar = (ProgressBar) _containerView.findViewById(R.id.progress);

        updateActionBar(inflater);
        
        // The shared viewer configuration is applied first, so the settings below take precedence
        // over it for this browser.
        _webViewUtils.applyViewerConfig(_webView);

        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        _webView.getSettings().setDisplayZoomControls(false);

        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        _webView.setWebChromeClient(_webChromeClient);

        // The URL is read from the activity's intent and not from fragment arguments, so the
        // intent must carry extras that include "url".
        Bundle arguments = getActivity().getIntent().getExtras();
        _url = arguments.getString("url");
        _webView.loadUrl(_url);

        return _containerView;
    }

    /**
     * Rebinds every button to the newly inflated custom view. It reads progress and history from
     * _webView, so it may only run once the WebView exists. updateNavigationButtons and
     * updateProgress run only after the buttons they change have been assigned.
     */
    private void updateActionBar(LayoutInflater inflater) {
        ActionBar bar = getActivity().getActionBar();
        // With a value of 0, setDisplayOptions clears only the flag named in the mask, so home and
        // title are hidden and the other options are left as they are.
        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        bar.setDisplayShowCustomEnabled(true);

        View ui = inflater.inflate(R.layout.actionbar_navigation, null);
        bar.setCustomView(ui);

        _backButton = (ImageButton) ui.findViewById(R.id.back);
        _backButton.setOnClickListener(_goBackClickListener);
        _forwardButton = (ImageButton) ui.findViewById(R.id.forward);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) ui.findViewById(R.id.cancel_refresh);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) ui.findViewById(R.id.external);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private void updateNavigationButtons() {
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    /**
     * The isAdded guard is needed because getResources requires an attached fragment. Example:
     * progress 40 with the bar hidden shows the bar and the cancel icon; a later 100 hides it and
     * shows refresh. A first report of 100 skips the show step and only hides the bar.
     */
    private void updateProgress(int newProgress) {
    	if (isAdded()) {
            // The visibility check makes the switch to the cancel icon happen once per load, not
            // on every progress report.
            if (newProgress < 100 && _progressBar.getVisibility() == ProgressBar.GONE) {
                _progressBar.setVisibility(ProgressBar.VISIBLE);
                _cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.cancel_navigation_button));
            }
            _progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                _progressBar.setVisibility(ProgressBar.GONE);
                _cancelRefreshButton.setImageResource(R.drawable.ic_action_refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.refresh_navigation_button));
            }
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView exists only after onCreateView, so the pause and resume calls are skipped
        // until then.
        if (_webView != null)
            _webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null)
            _webView.onResume();
    }

    private final OnClickListener _cancelRefreshClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's action matches the icon set by updateProgress: at 100 the page is
            // reloaded, otherwise the current load is stopped.
            if (_webView.getProgress() == 100)
                _webView.reload();
            else
                _webView.stopLoading();
        }
    };

    private final OnClickListener _goBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goBack();
            // The enabled state is refreshed right away. Progress callbacks from the new load
            // refresh it again.
            updateNavigationButtons();
        }
    };

    private final OnClickListener _goForwardClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final OnClickListener _openExternalClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the page currently shown, not the URL that was first loaded, to the external
            // handler.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            // History can change during a load, so each progress report also refreshes back and
            // forward.
            updateNavigationButtons();
        }
    };

}
