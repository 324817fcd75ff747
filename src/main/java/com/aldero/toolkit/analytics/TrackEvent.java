/*
 * Carries every property of one analytics hit as public mutable fields, plus an ordered list of
 * event types that the hit reports together. The first type names the hit, and getEventsString
 * turns the whole list into a comma-separated key string. The two static copy helpers start a new
 * hit of another type from an existing one, carrying over either only session-wide values or most
 * content values as well.
 */
package com.aldero.toolkit.analytics;

import android.app.Activity;

import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

public class TrackEvent
{
    /**
     * Holds at least one entry from construction on, and getName and getEventsString both rely on
     * that. Order matters, because the first entry names the event.
     */
    public List<TrackEventType> eventTypes;

    public NetworkStatus networkStatus;
    public Activity activity;
    public String activityClassName;
    public double videoOffset;
    public double videoLength;
    /**
     * Starts at -1 rather than 0, and neither copy helper carries it over, so a copied event also
     * starts at -1.
     */
    public double videoTimePlayed = -1;

    // Shared
    public String publicationId;
    public String segmentId;
    public String visitorId;
    public String viewerVersion;
    public String applicationVersion;
    public String osVersion;
    /**
     * Defaults to 1 and is not copied by either helper.
     */
    public int units = 1;
    public AnalyticsOrientation orientation;
    public AnalyticsMarketPlace distributionChannel;
    public AnalyticsMarketPlace marketplace;
    public ViewerType viewerType;
    public String currencyCode;
    public String charSet;

    public String reportSuiteId;
    public String trackerServer;

    // Custom or overlay specific
    public String stackId;
    public String screenId;
    public String contentTitle;
    public String overlayName;
    public OverlayType overlayType;
    public String triggeringOverlayId;
    public OverlayType triggeringOverlayType;
    public String pushNotificationId;

    // Folio level
    public String folioFulfillmentId;
    public String folioName;
    public LayoutType folioLayoutType;
    public String contentType;

    // Screen Level
    public String adTitle;
    public String stackTitle;
    public String sharingMode;

    // Folio level
    public PurchaseType purchaseType;
    public String price;

    public String subscriberId;
    public String subscriberType;

    // Download
    public AnalyticsFolioDownloadErrorType errorType;
    public AnalyticsFolioDownloadPathingState downloadState;

    // CustomEvent
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;

    // Media
    public String videoName;

    public String url;
    public UrlDestination urlDestination;

    public String broker;

    public SupportedOrientations folioSupportedOrientations;

    public String eventContext;
    public String startupSource;

    public EngagementType engagementType;

    public String productId;
    public String pushNotificationType;

    public String downloadSource;

    public boolean isChangingConfigurations;

    /**
     * The type passed here stays at index 0 and is what getName reports; because the list is
     * public, further types can be appended after it.
     */
    public TrackEvent(TrackEventType firstEventType)
    {
        eventTypes = new LinkedList<TrackEventType>();
        eventTypes.add(firstEventType);
    }

    public String getName()
    {
        // Returns the display name, not the key: APP_START gives "App Startup" rather than
        // "event1".
        return eventTypes.get(0).toString();
    }

    public String getEventsString()
    {
        StringBuffer eventsStringBuffer = new StringBuffer();
        boolean isPurchase = false;

        for (TrackEventType trackEventType: eventTypes)
        {
            eventsStringBuffer.append(trackEventType.getKey());
            eventsStringBuffer.append(",");

            // Only the two purchase types turn on the purchase suffix, and their position in the
            // list makes no difference.
            if(trackEventType == TrackEventType.FOLIO_PURCHASE_START || trackEventType == TrackEventType.FOLIO_PURCHASE_COMPLETE)
                isPurchase = true;
        }

        // Without a purchase type the trailing comma is cut off, so [APP_START, APP_CLOSE] gives
        // "event1,event5". With one, the comma stays and "purchase" follows it, so
        // [FOLIO_PURCHASE_START] gives "event6,purchase". The list must not be empty here, since
        // an empty buffer would make the end index -1.
        if(!isPurchase)
        {
            return eventsStringBuffer.substring(0, eventsStringBuffer.length() - 1); // remove last comma
        }
        else
        {
            return eventsStringBuffer.append("purchase").toString();
        }
    }

    /**
     * Copies only the publication, visitor, version, device, channel, currency and tracking-server
     * values, by reference. Folio, screen, media and custom fields stay null, and the other fields
     * keep their defaults, such as units 1.
     */
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent originalEvent, TrackEventType eventType)
    {
        TrackEvent duplicateEvent = new TrackEvent(eventType);

        duplicateEvent.publicationId = originalEvent.publicationId;

        duplicateEvent.segmentId = originalEvent.segmentId;
        duplicateEvent.visitorId = originalEvent.visitorId;
        duplicateEvent.viewerVersion = originalEvent.viewerVersion;
        duplicateEvent.applicationVersion = originalEvent.applicationVersion;
        duplicateEvent.osVersion = originalEvent.osVersion;
        duplicateEvent.orientation = originalEvent.orientation;
        duplicateEvent.networkStatus = originalEvent.networkStatus;
        duplicateEvent.distributionChannel = originalEvent.distributionChannel;
        duplicateEvent.marketplace = originalEvent.marketplace;
        duplicateEvent.viewerType = originalEvent.viewerType;
        duplicateEvent.currencyCode = originalEvent.currencyCode;
        duplicateEvent.charSet = originalEvent.charSet;
        duplicateEvent.reportSuiteId = originalEvent.reportSuiteId;
        duplicateEvent.trackerServer = originalEvent.trackerServer;

        return duplicateEvent;
    }

    public static TrackEvent duplicateEventWithAllProperties(TrackEvent originalEvent, TrackEventType eventType)
    {
        // Starts from the basic copy, then adds the folio, screen, media, purchase, download, push
        // and custom values. It does not copy activity, activityClassName, videoTimePlayed, units,
        // the triggering overlay pair, folioLayoutType, folioSupportedOrientations, productId or
        // isChangingConfigurations.
        TrackEvent duplicateEvent = duplicateEventWithBasicProperties(originalEvent, eventType);

        duplicateEvent.folioFulfillmentId = originalEvent.folioFulfillmentId;
        duplicateEvent.stackId = originalEvent.stackId;
        duplicateEvent.screenId = originalEvent.screenId;
        duplicateEvent.contentTitle = originalEvent.contentTitle;
        duplicateEvent.overlayName = originalEvent.overlayName;
        duplicateEvent.overlayType = originalEvent.overlayType;
        duplicateEvent.eventContext = originalEvent.eventContext;

        duplicateEvent.folioName = originalEvent.folioName;
        duplicateEvent.adTitle = originalEvent.adTitle;
        duplicateEvent.contentType = originalEvent.contentType;
        duplicateEvent.stackTitle = originalEvent.stackTitle;
        duplicateEvent.purchaseType = originalEvent.purchaseType;

        duplicateEvent.subscriberId = originalEvent.subscriberId;
        duplicateEvent.subscriberType = originalEvent.subscriberType;

        duplicateEvent.errorType = originalEvent.errorType;
        duplicateEvent.downloadState = originalEvent.downloadState;

        duplicateEvent.sharingMode = originalEvent.sharingMode;

        duplicateEvent.videoName = originalEvent.videoName;
        duplicateEvent.url = originalEvent.url;
        duplicateEvent.urlDestination = originalEvent.urlDestination;

        duplicateEvent.videoLength = originalEvent.videoLength;
        duplicateEvent.videoOffset = originalEvent.videoOffset;

        duplicateEvent.broker = originalEvent.broker;

        duplicateEvent.price = originalEvent.price;

        duplicateEvent.custom1 = originalEvent.custom1;
        duplicateEvent.custom2 = originalEvent.custom2;
        duplicateEvent.custom3 = originalEvent.custom3;
        duplicateEvent.custom4 = originalEvent.custom4;
        duplicateEvent.custom5 = originalEvent.custom5;
        duplicateEvent.custom6 = originalEvent.custom6;
        duplicateEvent.custom7 = originalEvent.custom7;
        duplicateEvent.custom8 = originalEvent.custom8;
        duplicateEvent.custom9 = originalEvent.custom9;
        duplicateEvent.custom10 = originalEvent.custom10;

        duplicateEvent.startupSource = originalEvent.startupSource;

        duplicateEvent.pushNotificationId = originalEvent.pushNotificationId;
        duplicateEvent.engagementType = originalEvent.engagementType;

        duplicateEvent.pushNotificationType = originalEvent.pushNotificationType;

        duplicateEvent.downloadSource = originalEvent.downloadSource;

        return duplicateEvent;
    }
}
