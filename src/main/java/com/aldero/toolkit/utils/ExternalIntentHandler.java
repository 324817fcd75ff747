/*
 * Opens URIs and intents in other apps' activities, launching them from whichever activity the
 * application reports as current. handleUriWithAnalytics records HTTP clicks through the injected
 * tracker and then calls handleUri, which builds VIEW intents and passes them to handleIntent.
 * handleIntent fetches the current activity, and the private overload asks the package manager
 * whether any activity resolves the intent before starting it. canHandleUri runs a similar
 * resolution check without launching anything. A missing activity or context is logged and
 * reported as false.
 */
package com.aldero.toolkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.analytics.UrlDestination;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for interactions with external programs. Any calls that
 * launch an external activity (ie: a PDF, an email, etc) should be handled by this class.
 *
 */
@Singleton
public class ExternalIntentHandler {

    @Inject
    TrackerService _trackerService;

    public ExternalIntentHandler() {
        // Injects its own fields from the application graph, so _trackerService is set even when
        // the object is built with new rather than by the injector.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public boolean handleUriWithAnalytics(Uri uri, String articleId, OverlayType overlayType) {
        if (UriUtils.isHttpUri(uri)) {
            // Tracking needs a current activity; without one the URI is still passed on, and
            // handleIntent will then find no context and return false.
            if (MainApplication.getCurrentActivity() != null) {
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, articleId, overlayType);
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }
        return handleUri(uri);
    }

    public boolean handleUri(Uri uri) {
        boolean handled = false;
        String mimeType = UriUtils.getMimeType(uri);
        // Local files whose MIME type mentions html, compared case-insensitively (e.g.
        // "text/html"), go to specific browser activities named by class instead of any VIEW
        // handler.
        if (UriUtils.isFileUri(uri) && mimeType != null
                && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            Intent googleIntent = new Intent(Intent.ACTION_VIEW);
            googleIntent.setDataAndType(uri, mimeType);
            googleIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent defaultIntent = new Intent(Intent.ACTION_VIEW);
            defaultIntent.setDataAndType(uri, mimeType);
            defaultIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            // The || short-circuits, so the second browser is tried only when the first does not
            // resolve, and at most one is started.
            handled = handleIntent(googleIntent) || handleIntent(defaultIntent);
        } else {
            // Every other URI gets one generic VIEW intent with the URI and its derived MIME type,
            // letting the system choose any matching activity.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            handled = handleIntent(intent);
        }

        if (!handled) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return handled;
    }

    /**
     * Checks if the URI can be handled by an external intent. This is checked by using
     * {@link android.content.pm.PackageManager#queryIntentActivities}.
     */
    public boolean canHandleUri(Uri uri) {
        boolean canHandle = false;
        if (uri != null) {
            Context context = MainApplication.getCurrentActivity();
            if (context != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Resolves with flags 0 and with only the URI, no MIME type, so the answer can
                // differ from what handleUri would launch for the same URI.
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                canHandle = list != null && !list.isEmpty();
            }
        }

        return canHandle;
    }

    public boolean handleIntent(Intent intent) {
        boolean wasHandled = false;

        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: "
                    + intent.getDataString());
        } else {
            wasHandled = handleIntent(intent, currentActivity);
        }

        return wasHandled;
    }

    private boolean handleIntent(Intent intent, Context context) {
        boolean wasHandled = false;

        // Checking resolution first handles the usual no-handler case by logging and returning
        // false, without relying on the exception from startActivity.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list == null || list.isEmpty()) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                    "No activities available that can perform intent: " + intent.getDataString());
        } else {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }

            wasHandled = true;
        }

        return wasHandled;
    }
}
