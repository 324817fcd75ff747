/*
 * Turns reading, download, purchase, overlay and activity events into hits for the measurement
 * library. Each public track method builds a TrackEvent through createEvent, createFolioEvent or
 * createOverlayEvent. These add per-hit values and values read once per run, and copy the reading
 * position kept in _folioEvent. For that position to be filled, setFolio must come first, then
 * setArticleInformation, then content views. Overlay starts and stops pass through the overlay
 * monitor, which sends stops back through _monitorHandler, just as the app start/close monitor
 * does for events fed to it by the activity callbacks.
 */
package com.aldero.toolkit.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.google.common.base.Strings;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.PreferencesService;

import java.util.Currency;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * App-wide usage tracking. Every track call builds a TrackEvent; app start/close comes from the
 * AnalyticsAppStartCloseMonitor, overlay stops from the AnalyticsOverlayTrackingMonitor, and each
 * resulting event is handed to CustomAppMeasurement, but only while the user has opted in
 * (R.string.pref_key_analytics_tracking_enable, off until set). Opted out, the monitors keep
 * their state and nothing is sent.
 *
 * All tracking runs under this object's lock: the monitors are not thread safe and the
 * measurement variables of one hit must not mix with another's.
 */
@Singleton
public class TrackerService
{
    /**
     * Set on the measurement at construction and also copied into every event's charSet, which
     * send writes back on each hit.
     */
    private static final String CHAR_SET = "UTF-8";

    private final MainApplication _application;
    private final PreferencesService _preferencesService;
    private final SettingsService _settingsService;
    private final DeviceUtils _deviceUtils;
    private final NetworkUtils _networkUtils;
    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final AnalyticsOverlayTrackingMonitor _overlayMonitor;
    private final CustomAppMeasurement _measurement;
    /**
     * Dispatched from the preference listener with the value read after the change.
     */
    private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;

    /** Held here because shared preferences keep their listeners only weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener;
    /**
     * The single handler that both monitors send through, so their events reach send under the
     * same lock and opt-in check.
     */
    private final Signal.Handler<TrackEvent> _monitorHandler;

    /** Folio and article of the reading position; type FOLIO_LOADED, null when no folio is open. */
    private TrackEvent _folioEvent;
    /**
     * Reading-position details besides _folioEvent; setFolio resets them, setArticleInformation
     * fills them, and they are cleared when the folio activity really finishes.
     */
    private SupportedOrientations _folioSupportedOrientations;
    private LayoutType _folioLayoutType;
    private boolean _isAdvertisement;
    /**
     * Written from isChangingConfigurations on pause, stop and destroy of the folio activity, and
     * reset to false when it starts again.
     */
    private boolean _folioActivityChangingConfigurations;

    // Values that do not change while the app runs, read on first use.
    private boolean _staticPropertiesRead;
    /**
     * Filled once by readStaticProperties and copied into every event by setBasicProperties.
     */
    private String _publicationId;
    private String _visitorId;
    private String _applicationVersion;
    private AnalyticsMarketPlace _distributionChannel;
    private AnalyticsMarketPlace _marketplace;
    private ViewerType _viewerType;
    private String _defaultCurrencyCode;

    @Inject
    public TrackerService(MainApplication application, SignalFactory signalFactory,
                          PreferencesService preferencesService, SettingsService settingsService,
                          DeviceUtils deviceUtils, NetworkUtils networkUtils,
                          AnalyticsAppStartCloseMonitor appStartCloseMonitor,
                          AnalyticsOverlayTrackingMonitor overlayMonitor)
    {
        _application = application;
        _preferencesService = preferencesService;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _appStartCloseMonitor = appStartCloseMonitor;
        _overlayMonitor = overlayMonitor;
        _measurement = new CustomAppMeasurement(application);
        _measurement.setCharSet(CHAR_SET);
        _measurement.setOfflineTrackingEnabled(true);
        _trackerEnabledSignal = signalFactory.createSignal();

        _monitorHandler = new Signal.Handler<TrackEvent>()
        {
            @Override
            public void onDispatch(TrackEvent event)
            {
                onMonitorEvent(event);
            }
        };
        // The monitors get their handler before any lifecycle callback can reach them. When a
        // monitor calls back from inside a synchronized track method, onMonitorEvent takes the
        // same lock again, which Java monitors allow on the same thread.
        _appStartCloseMonitor.initWithHandler(_monitorHandler);
        _overlayMonitor.initWithHandler(_monitorHandler);

        // The key text is resolved once, because the listener compares the raw key strings of
        // every preference change.
        final String preferenceKey = application.getString(R.string.pref_key_analytics_tracking_enable);
        _preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                if (preferenceKey.equals(key))
                {
                    boolean enabled = getTrackerEnabled();
                    DpsLog.i(DpsLogCategory.ANALYTICS, "Usage tracking %s", enabled ? "enabled" : "disabled");
                    _trackerEnabledSignal.dispatch(enabled);
                }
            }
        };
        // The listener fires for every preference, so it filters on the tracking key itself.
        _preferencesService.registerOnChangedListener(_preferenceListener);

        // Registered for the application's lifetime; only lifecycle events after this point reach
        // the monitors.
        application.registerActivityLifecycleCallbacks(new ActivityCallbacks());
    }

    /*
     * Opt-in
     */

    public boolean getTrackerEnabled()
    {
        // Defaults to false, so nothing is sent until the preference is set to true.
        return _preferencesService.getBoolean(R.string.pref_key_analytics_tracking_enable, false);
    }

    /**
     * Dispatches the new value whenever the user's choice changes.
     */
    public Signal<Boolean> getTrackerEnabledSignal()
    {
        return _trackerEnabledSignal;
    }

    /*
     * Purchases and custom events
     */

    public synchronized void trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType,
                                                String productId, String folioId, String issueId,
                                                String price, String priceAmountMicros,
                                                String priceCurrencyCode)
    {
        TrackEvent event = createEvent(eventType);
        setFolioIdentity(event, folioId, issueId);
        setPurchase(event, purchaseType, productId, price, priceAmountMicros, priceCurrencyCode);
        send(event);
    }

    public synchronized void trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType,
                                                     String productId, String folioId,
                                                     String folioManifestId, String price,
                                                     String priceAmountMicros, String priceCurrencyCode,
                                                     String screenId, String stackId, String stackTitle,
                                                     String custom1, String custom2, String custom3,
                                                     String custom4, String custom5, String custom6,
                                                     String custom7, String custom8, String custom9,
                                                     String custom10)
    {
        TrackEvent event = createEvent(eventType);
        // For example, folioId "" with manifest id "m1" gives "m1", and both empty gives null, so
        // the variable is sent empty.
        event.folioFulfillmentId = Strings.isNullOrEmpty(folioId)
                ? Strings.emptyToNull(folioManifestId) : folioId;
        setPurchase(event, purchaseType, productId, price, priceAmountMicros, priceCurrencyCode);
        setScreenAndCustomVariables(event, screenId, stackId, stackTitle, custom1, custom2, custom3,
                custom4, custom5, custom6, custom7, custom8, custom9, custom10);
        send(event);
    }

    public synchronized void trackCustom(TrackEventType eventType, String productId,
                                         String folioManifestId, String purchasePrice,
                                         String screenId, String stackId, String stackTitle,
                                         String custom1, String custom2, String custom3,
                                         String custom4, String custom5, String custom6,
                                         String custom7, String custom8, String custom9,
                                         String custom10)
    {
        TrackEvent event = createEvent(eventType);
        // Empty inputs become null, so the matching variables go out empty instead of as empty
        // strings.
        event.productId = Strings.emptyToNull(productId);
        event.folioFulfillmentId = Strings.emptyToNull(folioManifestId);
        // The price is taken out of the formatted display price.
        event.price = Strings.emptyToNull(AnalyticsEventHelper.getPriceFromFormattedPrice(purchasePrice));
        setScreenAndCustomVariables(event, screenId, stackId, stackTitle, custom1, custom2, custom3,
                custom4, custom5, custom6, custom7, custom8, custom9, custom10);
        send(event);
    }

    /*
     * Downloads
     */

    public synchronized void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType,
                                                       String subscriberId, String subscriberType)
    {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId,
                purchaseType, subscriberId, subscriberType);
        // Each download event also marks its step in the download path through downloadState.
        event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
        send(event);
    }

    public synchronized void trackFolioDownloadResume(String folioId)
    {
        // Only the folio id is known here, so setFolioIdentity falls back to it for the folio
        // name.
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME, folioId, null,
                null, null, null);
        event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
        send(event);
    }

    public synchronized void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType,
                                                         String subscriberId, String subscriberType)
    {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId,
                purchaseType, subscriberId, subscriberType);
        event.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;
        send(event);
    }

    public synchronized void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType)
    {
        // Identity, purchase type and subscriber data come from the folio itself.
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio);
        event.errorType = errorType;
        event.downloadState = AnalyticsFolioDownloadPathingState.FAILED;
        send(event);
    }

    public synchronized void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType)
    {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio);
        event.errorType = errorType;
        // The error states of the pathing carry the same labels as the error types.
        event.downloadState = AnalyticsFolioDownloadPathingState.fromString(errorType.toString());
        send(event);
    }

    public synchronized void trackFolioDownloadCancelled(Folio folio)
    {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio);
        event.downloadState = AnalyticsFolioDownloadPathingState.CANCELLED;
        send(event);
    }

    public synchronized void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState state)
    {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE, folio);
        // The caller chooses which pause step of the path this is.
        event.downloadState = state;
        send(event);
    }

    /*
     * Reading position (AnalyticsFolioController)
     */

    public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType,
                                      String subscriberId, String subscriberType,
                                      SupportedOrientations supportedOrientations)
    {
        // The template is built without basic properties; createFolioEvent adds fresh per-hit
        // values such as orientation and network state to each copy.
        TrackEvent folioEvent = new TrackEvent(TrackEventType.FOLIO_LOADED);
        setFolioIdentity(folioEvent, folioId, issueId);
        folioEvent.purchaseType = purchaseType;
        folioEvent.subscriberId = subscriberId;
        folioEvent.subscriberType = subscriberType;
        // A new folio replaces the whole position, and the article details stay empty until
        // setArticleInformation.
        _folioEvent = folioEvent;
        _folioSupportedOrientations = supportedOrientations;
        _folioLayoutType = null;
        _isAdvertisement = false;
    }

    public synchronized void setArticleInformation(String title, boolean isAdvertisement, int stackIndex,
                                                   LayoutType layoutType)
    {
        // Without a folio there is no template to hold the article, so the call only logs.
        if (_folioEvent == null)
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "Article information set without a folio, ignored");
            return;
        }
        // The stack index is kept as text, because createOverlayEvent and trackFolioOverlayView
        // compare it with String.valueOf of their own stack index.
        _folioEvent.stackId = String.valueOf(stackIndex);
        _folioEvent.stackTitle = title;
        _folioEvent.adTitle = isAdvertisement ? title : null;
        _folioEvent.contentType = isAdvertisement ? "ad" : "article";
        // The new article has no screen yet; trackFolioContentView fills one in, so the previous
        // article's screen is not carried over.
        _folioEvent.screenId = null;
        _isAdvertisement = isAdvertisement;
        _folioLayoutType = layoutType;
    }

    public synchronized void trackFolioContentView(int screenIndex)
    {
        if (_folioEvent != null)
        {
            // Stored in the template, so that later overlay, URL and end-of-article events carry
            // this screen.
            _folioEvent.screenId = String.valueOf(screenIndex);
        }
        TrackEvent event = createFolioEvent(TrackEventType.FOLIO_CONTENT_VIEW);
        if (_isAdvertisement)
        {
            // The content view stays the first type, which decides page view versus link; the ad
            // view rides along as an extra event type. For example, an ad article yields types
            // [FOLIO_CONTENT_VIEW, FOLIO_AD_VIEW].
            event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
        }
        // Overlays still running on the screen left behind are stopped before the new view.
        monitorContentView(event);
        send(event);
    }

    public synchronized void trackFolioEndOfArticleReached()
    {
        send(createFolioEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED));
    }

    /**
     * True while the folio activity is going away only to be recreated (rotation and other
     * configuration changes), so the reading position must be kept.
     */
    public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration()
    {
        return _folioActivityChangingConfigurations;
    }

    /*
     * Overlays
     */

    /**
     * An overlay of the focused stack came into view: no hit of its own, but it moves the position
     * of the overlay monitor to the overlay's screen, which stops the overlays of a horizontal
     * screen left behind. Overlays of neighbouring stacks (seen while swiping) move nothing.
     */
    public synchronized void trackFolioOverlayView(String overlayName, OverlayType overlayType,
                                                   int stackIndex, int screenIndex)
    {
        // The ids are compared as text. An overlay on stack 3 counts only when
        // setArticleInformation was last given stackIndex 3.
        if (_folioEvent != null && String.valueOf(stackIndex).equals(_folioEvent.stackId))
        {
            TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_CONTENT_VIEW, overlayName, overlayType,
                    stackIndex, screenIndex);
            monitorContentView(event);
        }
    }

    public synchronized void trackFolioOverlayStarted(String overlayName, OverlayType overlayType,
                                                      int stackIndex, int screenIndex,
                                                      EngagementType engagementType,
                                                      String triggeringOverlayName,
                                                      OverlayType triggeringType)
    {
        TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType,
                stackIndex, screenIndex);
        event.engagementType = engagementType;
        event.triggeringOverlayId = triggeringOverlayName;
        event.triggeringOverlayType = triggeringType;
        // Only a start with a triggering overlay can take over that overlay's engagement, and only
        // when the monitor finds one for it.
        if (triggeringType != null)
        {
            // A start triggered by an inner overlay is engaged the way that overlay was.
            EngagementType triggeringEngagement = _overlayMonitor.getEngagementTypeOfTriggeringOverlay(event);
            if (triggeringEngagement != null)
            {
                event.engagementType = triggeringEngagement;
            }
        }
        startOverlay(event);
    }

    public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType)
    {
        // Takes stack and screen from the current reading position, not from arguments.
        TrackEvent event = createFolioEvent(TrackEventType.FOLIO_OVERLAY_START);
        event.overlayName = overlayId;
        event.overlayType = overlayType;
        // Fixed as user-initiated, because no trigger is known at the current position.
        event.engagementType = EngagementType.USER_INITIATED;
        startOverlay(event);
    }

    public synchronized void trackFolioOverlayStopped(String overlayName, OverlayType overlayType)
    {
        TrackEvent event = createFolioEvent(TrackEventType.FOLIO_OVERLAY_STOP);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        stopOverlay(event);
    }

    public synchronized void trackURLClicks(String url, UrlDestination urlDestination,
                                            String overlayOrArticleId, OverlayType overlayType)
    {
        TrackEvent event;
        // A folio URL click needs both an id and an open folio; otherwise it is an app-level click
        // with no reading position.
        if (overlayOrArticleId != null && _folioEvent != null)
        {
            event = createFolioEvent(TrackEventType.FOLIO_URL_CLICK);
            event.overlayName = overlayOrArticleId;
            event.overlayType = overlayType;
        }
        else
        {
            event = createEvent(TrackEventType.APP_URL_CLICK);
        }
        event.url = url;
        event.urlDestination = urlDestination;
        send(event);
    }

    /*
     * Video overlays
     */

    public synchronized void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex,
                                                           int videoLengthMs, int videoOffsetMs)
    {
        TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO,
                stackIndex, screenIndex);
        event.videoName = overlayName;
        event.videoLength = videoLengthMs;
        event.videoOffset = videoOffsetMs;
        // The hit sent is the event returned by the video overlay monitor for this start.
        send(_overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event));
    }

    public synchronized void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex,
                                                           int videoOffsetMs)
    {
        TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, OverlayType.VIDEO,
                stackIndex, screenIndex);
        event.videoName = overlayName;
        event.videoOffset = videoOffsetMs;
        // The video stop hit goes out first; the overlay stop that follows is handled by
        // stopOverlay.
        send(_overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event));
        // Video overlays are only stopped here: the video stop ends the overlay started with it.
        stopOverlay(event);
    }

    public synchronized void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex,
                                                          int videoOffsetMs)
    {
        trackVideoMilestone(overlayName, TrackEventType.FOLIO_VIDEO_PAUSE, videoOffsetMs);
    }

    public synchronized void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex,
                                                           int videoOffsetMs)
    {
        trackVideoMilestone(overlayName, TrackEventType.FOLIO_VIDEO_RESUME, videoOffsetMs);
    }

    private void trackVideoMilestone(String overlayName, TrackEventType eventType, int videoOffsetMs)
    {
        // Built from the video's cached start, so it carries the start's position and engagement.
        TrackEvent event = _overlayMonitor.getVideoOverlayMonitor().getMilestoneVideoEvent(overlayName, eventType);
        // Null means no start is cached for this overlay, so nothing is sent.
        if (event != null)
        {
            event.videoName = overlayName;
            event.videoOffset = videoOffsetMs;
            send(event);
        }
    }

    /*
     * Building events
     */

    private void startOverlay(TrackEvent event)
    {
        // A start of an overlay that is already running is a repeat and is not sent again.
        if (!_overlayMonitor.isOverlayMonitored(event))
        {
            // Sent before it is recorded, so the monitor caches the start exactly as it went out.
            send(event);
            _overlayMonitor.monitorOverlayStarted(event);
        }
    }

    private void stopOverlay(TrackEvent event)
    {
        if (_overlayMonitor.isOverlayMonitored(event))
        {
            // The monitor sends the cached start, turned into the stop, through _monitorHandler.
            _overlayMonitor.monitorOverlayStopped(event);
        }
        else if (_overlayMonitor.shouldSendOverlayStop(event))
        {
            // Types the monitor does not follow are stopped directly; a stop of a followed type
            // that was never started is dropped.
            event.eventTypes.clear();
            event.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            send(event);
        }
    }

    private void monitorContentView(TrackEvent event)
    {
        // The monitor compares folio, stack and screen ids, so it needs all three.
        if (event.folioFulfillmentId != null && event.stackId != null && event.screenId != null)
        {
            // This moves the monitor's position; overlays not on the new screen are then stopped
            // through _monitorHandler.
            _overlayMonitor.monitorContentView(event);
        }
    }

    private void onMonitorEvent(TrackEvent event)
    {
        // The lock keeps this hit's measurement variables from mixing with another's, whichever
        // thread the monitor calls from.
        synchronized (this)
        {
            // The first event type is the main one and is assumed to be present.
            if (event.eventTypes.get(0) == TrackEventType.APP_CLOSE)
            {
                // Overlays still running are stopped before the close goes out.
                _overlayMonitor.monitorAppClose(event);
            }
            send(event);
        }
    }

    private TrackEvent createEvent(TrackEventType eventType)
    {
        TrackEvent event = new TrackEvent(eventType);
        setBasicProperties(event);
        return event;
    }

    /**
     * An event at the current reading position (folio, stack, screen); without an open folio it
     * carries the basic properties only.
     */
    private TrackEvent createFolioEvent(TrackEventType eventType)
    {
        // The copy takes the position's identity and article fields, with the new type.
        TrackEvent event = _folioEvent != null
                ? TrackEvent.duplicateEventWithAllProperties(_folioEvent, eventType)
                : new TrackEvent(eventType);
        // Basic properties are written after the copy, so each hit carries current values.
        setBasicProperties(event);
        if (_folioEvent != null)
        {
            event.folioLayoutType = _folioLayoutType;
            event.folioSupportedOrientations = _folioSupportedOrientations;
            if (_folioSupportedOrientations != null)
            {
                // The reported orientation is derived from the folio's supported orientations
                // together with the device orientation just read.
                event.orientation = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations,
                        event.orientation);
            }
        }
        return event;
    }

    private TrackEvent createOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType,
                                          int stackIndex, int screenIndex)
    {
        TrackEvent event = createFolioEvent(eventType);
        String stackId = String.valueOf(stackIndex);
        // For example, when the focused stack is "2" and the overlay is on stack 3, stack title,
        // ad title and content type are cleared before the stack id becomes "3".
        if (!stackId.equals(event.stackId))
        {
            // The overlay is on another stack than the focused one, whose titles do not apply.
            event.stackTitle = null;
            event.adTitle = null;
            event.contentType = null;
        }
        event.stackId = stackId;
        event.screenId = String.valueOf(screenIndex);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType eventType, String folioId, String issueId,
                                           PurchaseType purchaseType, String subscriberId,
                                           String subscriberType)
    {
        TrackEvent event = createEvent(eventType);
        setFolioIdentity(event, folioId, issueId);
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType eventType, Folio folio)
    {
        return createDownloadEvent(eventType, folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                folio.getSubscriberId(), folio.getSubscriberType());
    }

    /**
     * The folio name shown in page names is the issue id, shared by the renditions of an issue.
     */
    private static void setFolioIdentity(TrackEvent event, String folioId, String issueId)
    {
        event.folioFulfillmentId = folioId;
        // For example, issueId "" with folioId "f7" gives folio name "f7".
        event.folioName = Strings.isNullOrEmpty(issueId) ? folioId : issueId;
    }

    private void setPurchase(TrackEvent event, PurchaseType purchaseType, String productId, String price,
                             String priceAmountMicros, String priceCurrencyCode)
    {
        event.purchaseType = purchaseType;
        event.productId = Strings.emptyToNull(productId);
        event.price = null;
        // The price in micros is preferred; if it is missing or not a number, the price falls back
        // to the one parsed from the formatted text.
        if (!Strings.isNullOrEmpty(priceAmountMicros))
        {
            try
            {
                event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
            }
            catch (NumberFormatException e)
            {
                DpsLog.w(DpsLogCategory.ANALYTICS, "Price in micros is not a number: %s", priceAmountMicros);
            }
        }
        if (event.price == null)
        {
            event.price = Strings.emptyToNull(AnalyticsEventHelper.getPriceFromFormattedPrice(price));
        }

        // The currency comes from the explicit code, else from the formatted price. Failing both,
        // it stays at the device-locale default that createEvent already set.
        if (!Strings.isNullOrEmpty(priceCurrencyCode))
        {
            event.currencyCode = priceCurrencyCode;
        }
        else if (!Strings.isNullOrEmpty(price))
        {
            event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
        }
    }

    private static void setScreenAndCustomVariables(TrackEvent event, String screenId, String stackId,
                                                    String stackTitle, String custom1, String custom2,
                                                    String custom3, String custom4, String custom5,
                                                    String custom6, String custom7, String custom8,
                                                    String custom9, String custom10)
    {
        event.screenId = Strings.emptyToNull(screenId);
        event.stackId = Strings.emptyToNull(stackId);
        event.stackTitle = Strings.emptyToNull(stackTitle);
        event.custom1 = Strings.emptyToNull(custom1);
        event.custom2 = Strings.emptyToNull(custom2);
        event.custom3 = Strings.emptyToNull(custom3);
        event.custom4 = Strings.emptyToNull(custom4);
        event.custom5 = Strings.emptyToNull(custom5);
        event.custom6 = Strings.emptyToNull(custom6);
        event.custom7 = Strings.emptyToNull(custom7);
        event.custom8 = Strings.emptyToNull(custom8);
        event.custom9 = Strings.emptyToNull(custom9);
        event.custom10 = Strings.emptyToNull(custom10);
    }

    private void setBasicProperties(TrackEvent event)
    {
        // Reads the static values once, on the first event of the run.
        readStaticProperties();
        event.publicationId = _publicationId;
        event.visitorId = _visitorId;
        event.viewerVersion = MainApplication.VIEWER_VERSION.toString();
        event.applicationVersion = _applicationVersion;
        event.osVersion = Build.VERSION.RELEASE;
        // Orientation and network state are read anew for every event.
        event.orientation = getCurrentOrientation();
        event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
        event.distributionChannel = _distributionChannel;
        event.marketplace = _marketplace;
        event.viewerType = _viewerType;
        // This is only a default; setPurchase can replace it.
        event.currencyCode = _defaultCurrencyCode;
        event.charSet = CHAR_SET;
    }

    private void readStaticProperties()
    {
        if (_staticPropertiesRead)
            return;

        // An empty account id is sent as no publication id.
        _publicationId = Strings.emptyToNull(_settingsService.getString("AccountId"));
        _visitorId = _deviceUtils.getDeviceId();
        _applicationVersion = _deviceUtils.getMarketingVersion();
        _marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());

        String installer = null;
        try
        {
            // The platform throws IllegalArgumentException when the package is not installed; the
            // installer then stays null and is still mapped below.
            installer = _application.getPackageManager().getInstallerPackageName(_application.getPackageName());
        }
        catch (IllegalArgumentException e)
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "Installer of the app unknown");
        }
        _distributionChannel = AnalyticsMarketPlace.getDistributionChannel(installer);

        // A debuggable build counts as development, any other build as distribution.
        _viewerType = (_application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? ViewerType.DEVELOPMENT : ViewerType.DISTRIBUTION;

        try
        {
            _defaultCurrencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        }
        catch (IllegalArgumentException e)
        {
            // The default locale names no country, so it has no currency.
            _defaultCurrencyCode = null;
        }
        // Set last, so a read that fails with an exception not caught here is tried again on the
        // next event.
        _staticPropertiesRead = true;
    }

    private AnalyticsOrientation getCurrentOrientation()
    {
        Orientation orientation = _deviceUtils.getCurrentOrientation();
        int rotation = _deviceUtils.getCurrentRotation();
        // For example, landscape at ROTATION_270 gives LANDSCAPE_FLIPPED, and portrait at
        // ROTATION_0 gives PORTRAIT.
        boolean flipped = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        if (orientation == Orientation.LANDSCAPE)
            return flipped ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
        if (orientation == Orientation.PORTRAIT)
            return flipped ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
        return AnalyticsOrientation.OTHER;
    }

    /*
     * Sending
     */

    /**
     * Hands the event to the measurement library, or drops it when the user has not opted in.
     * Screen views go out as page views (track), everything else as link events (trackLink).
     */
    private void send(TrackEvent event)
    {
        // The opt-in is checked on every hit, so turning tracking off drops the very next event,
        // including monitor events.
        if (!getTrackerEnabled())
        {
            DpsLog.v(DpsLogCategory.ANALYTICS, "Usage tracking off, dropped: %s", event.getName());
            return;
        }

        // Stored on the event before the variables are written, so variable 29 carries it.
        event.eventContext = AnalyticsEventHelper.getEventContext(event);
        String pageName = AnalyticsEventHelper.getOmniturePageName(event);

        // Every measurement setting is overwritten on each hit, so nothing from the previous hit
        // leaks into this one.
        _measurement.setVisitorId(event.visitorId);
        _measurement.setCharSet(event.charSet);
        _measurement.setCurrencyCode(event.currencyCode);
        _measurement.setAppState(pageName);
        _measurement.setEvents(getEventsString(event));
        _measurement.setProducts(AnalyticsEventHelper.getProductsString(event));
        setVariables(event);

        // The first type decides how the hit goes out.
        TrackEventType eventType = event.eventTypes.get(0);
        if (isPageView(eventType))
        {
            _measurement.track();
        }
        else if (eventType == TrackEventType.APP_URL_CLICK || eventType == TrackEventType.FOLIO_URL_CLICK)
        {
            // URL clicks pass the clicked URL as the link; other link events pass none.
            _measurement.trackLink(event.url, "e", pageName, null, null);
        }
        else
        {
            _measurement.trackLink(null, "o", pageName, null, null);
        }
        DpsLog.d(DpsLogCategory.ANALYTICS, "Tracked: %s", pageName);
    }

    private static boolean isPageView(TrackEventType eventType)
    {
        switch (eventType)
        {
            case FOLIO_CONTENT_VIEW:
            case FOLIO_CONTENT_BROWSE:
            case FOLIO_AD_VIEW:
            case FOLIO_EDIT_VIEW:
            // Pathing helpers only mark a step in the path of a download.
            case FOLIO_DOWNLOAD_RESUME:
            case FOLIO_DOWNLOAD_PAUSE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Helper types all share "event0", which counts nothing; an event made of helpers only sends
     * no events.
     */
    private static String getEventsString(TrackEvent event)
    {
        // For example, a list whose types all have key "event0" returns null, while one non-helper
        // type makes the whole events string be sent.
        for (TrackEventType eventType : event.eventTypes)
        {
            if (!"event0".equals(eventType.getKey()))
                return event.getEventsString();
        }
        return null;
    }

    /**
     * Variable numbers of the hit. Numbers that AnalyticsEventHelper.isPersistedData names are
     * eVars (kept by the measurement server across hits), all others props (this hit only). Every
     * number is set on every hit, empty when the event has no value, so no value of an earlier
     * hit is sent again.
     */
    private void setVariables(TrackEvent event)
    {
        // Video name, length and offset are sent only for video overlays, and are empty for every
        // other event.
        boolean isVideo = event.overlayType == OverlayType.VIDEO;

        setVariable(1, event.getName());
        setVariable(2, event.publicationId);
        setVariable(3, event.applicationVersion);
        setVariable(4, event.viewerVersion);
        setVariable(5, event.osVersion);
        setVariable(6, event.orientation);
        setVariable(7, event.networkStatus);
        setVariable(8, event.distributionChannel);
        setVariable(9, event.marketplace);
        setVariable(10, event.viewerType);
        setVariable(11, event.folioName);
        setVariable(12, event.stackId);
        setVariable(13, event.stackTitle);
        setVariable(14, event.screenId);
        setVariable(15, event.contentType);
        setVariable(16, event.adTitle);
        setVariable(17, event.overlayName);
        setVariable(18, event.folioFulfillmentId);
        setVariable(19, event.overlayType);
        setVariable(20, event.engagementType);
        setVariable(21, event.triggeringOverlayId);
        setVariable(22, event.triggeringOverlayType);
        setVariable(23, event.purchaseType);
        setVariable(24, event.productId);
        setVariable(25, event.subscriberType);
        setVariable(26, event.subscriberId);
        setVariable(27, event.errorType);
        setVariable(28, event.downloadState);
        setVariable(29, event.eventContext);
        setVariable(30, event.visitorId);
        setVariable(31, event.url);
        setVariable(32, event.urlDestination);
        setVariable(34, isVideo ? event.videoName : null);
        // The cast to long keeps the text a whole number.
        setVariable(35, isVideo ? String.valueOf((long) event.videoLength) : null);
        setVariable(36, isVideo ? String.valueOf((long) event.videoOffset) : null);
        setVariable(38, event.price);
        setVariable(39, event.folioLayoutType);
        setVariable(51, event.custom1);
        setVariable(52, event.custom2);
        setVariable(53, event.custom3);
        setVariable(54, event.custom4);
        setVariable(55, event.custom5);
        setVariable(56, event.custom6);
        setVariable(57, event.custom7);
        setVariable(58, event.custom8);
        setVariable(59, event.custom9);
        setVariable(60, event.custom10);
    }

    private void setVariable(int number, Object value)
    {
        // A null value sets null, which clears that variable for this hit.
        String text = value != null ? value.toString() : null;
        if (AnalyticsEventHelper.isPersistedData(number))
            _measurement.setEvar(number, text);
        else
            _measurement.setProp(number, text);
    }

    /*
     * Activity lifecycle
     */

    private TrackEvent createActivityEvent(TrackEventType eventType, Activity activity)
    {
        TrackEvent event = createEvent(eventType);
        event.activity = activity;
        event.activityClassName = activity.getClass().getName();
        // Recorded at creation, so the monitor can tell a configuration change from a real stop.
        event.isChangingConfigurations = activity.isChangingConfigurations();
        return event;
    }

    private class ActivityCallbacks implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            synchronized (TrackerService.this)
            {
                if (activity instanceof FolioActivity)
                {
                    // The folio activity has come back, so it is no longer in the middle of being
                    // recreated.
                    _folioActivityChangingConfigurations = false;
                }
                // Activity starts reach the app start/close monitor even while opted out, so its
                // state stays current.
                _appStartCloseMonitor.monitorActivityStarted(
                        createActivityEvent(TrackEventType.ACTIVITY_START, activity));
            }
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            synchronized (TrackerService.this)
            {
                // The measurement's activity tracking is only started while opted in.
                if (getTrackerEnabled())
                {
                    _measurement.startActivity(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            synchronized (TrackerService.this)
            {
                if (getTrackerEnabled())
                {
                    _measurement.stopActivity();
                }
                if (activity instanceof FolioActivity)
                {
                    _folioActivityChangingConfigurations = activity.isChangingConfigurations();
                    // Only a real finish, not a rotation or other configuration change, ends the
                    // reading position.
                    if (activity.isFinishing() && !_folioActivityChangingConfigurations)
                    {
                        // Leaving the folio: overlays still running are stopped there.
                        _overlayMonitor.monitorFolioActivityIsFinishing(
                                createActivityEvent(TrackEventType.ACTIVITY_PAUSE, activity));
                        // Cleared after the monitor has used the position, so later events carry
                        // no folio.
                        _folioEvent = null;
                        _folioSupportedOrientations = null;
                        _folioLayoutType = null;
                        _isAdvertisement = false;
                    }
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            synchronized (TrackerService.this)
            {
                if (activity instanceof FolioActivity)
                {
                    // Kept current here and on destroy, so that
                    // isFolioActivityRecreatedDueToChangingConfiguration answers correctly between
                    // pause and the next start.
                    _folioActivityChangingConfigurations = activity.isChangingConfigurations();
                }
                _appStartCloseMonitor.monitorActivityStopped(
                        createActivityEvent(TrackEventType.ACTIVITY_STOP, activity));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            synchronized (TrackerService.this)
            {
                if (activity instanceof FolioActivity)
                {
                    _folioActivityChangingConfigurations = activity.isChangingConfigurations();
                }
            }
        }
    }
}
