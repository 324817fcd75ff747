/*
 * Lists each analytics event type with a display name, a short name and a numeric slot, which
 * getKey turns into a key such as "event7". Entries with display names beginning "Helper" have a
 * null short name and slot 0, and a few named events also use slot 0. A fixed set of entries is
 * marked folio related, for isFolioRelatedEvent.
 */
package com.aldero.toolkit.analytics;

import java.util.EnumSet;

public enum TrackEventType
{
    /**
     * Slot 0 makes getKey return "event0" here and for every other zero-slot entry, so those keys
     * do not tell such events apart.
     */
    ANALYTICS_ENABLED(                      "Helper Event",          null,          0),
    APP_INSTALL(                            "App Installation",      "AppInstall",  3),
    APP_START(                              "App Startup",           "AppStartup",  1),
    /**
     * Several short names are padded with trailing spaces to ten characters, while others, such as
     * "DldPause", are not. getShortEventName returns them unchanged, so compare them exactly or
     * trim them first.
     */
    APP_CLOSE(                              "App Close",             "AppClose  ",  5),
    /**
     * Shares slot 31 and its display name with FOLIO_URL_CLICK, so both give "event31". Their
     * short names differ only by trailing padding.
     */
    APP_URL_CLICK(                          "URL Clicks",            "URLClicks ", 31),

    FOLIO_PURCHASE_START(                   "Issue Purchase Started",       "PurStart  ",  6),
    FOLIO_PURCHASE_COMPLETE(                "Issue Purchase Completed",     "PurComplet",  7),
    FOLIO_DOWNLOAD_START(                   "Issue Download Started",       "DldStart  ",  8),
    FOLIO_DOWNLOAD_COMPLETE(                "Issue Download Completed",     "DldComplet",  9),
    FOLIO_DOWNLOAD_FAIL(                    "Issue Download Terminal Error","DldTermErr", 10),

    // Audio
    AUDIO_STARTED(                          "Audio Started",         "AudioStart",  13),
    AUDIO_STOPPED(                          "Audio Stopped",         "AudioStop ",  14),

    FOLIO_DOWNLOAD_RECOVERABLE_ERROR(       "Issue Download Recoverable Error","DldRecErr ", 28),
    FOLIO_DOWNLOAD_CANCEL(                  "Issue Download Cancelled",     "DldCancel ", 26),
    FOLIO_DOWNLOAD_HELPER(                  "Issue Download State",     "DldState  ", 29),

    // Pathing State Helpers
    FOLIO_DOWNLOAD_RESUME(                  "Issue Download Resume",        "DldResume ",  0),
    FOLIO_DOWNLOAD_PAUSE(                   "Issue Download Pause (Helper)","DldPause",    0),

    FOLIO_LOADED(                           "Helper Event",          null,  0),

    // Screen Level
    FOLIO_CONTENT_VIEW(                     "Content View",         "ContView  ",  2),
    FOLIO_CONTENT_BROWSE(                   "Content Browse",       "ContBrowse",  4),
    FOLIO_AD_VIEW(                          "Ad View",              "AdView    ",  24),
    FOLIO_EDIT_VIEW(                        "Edit View",            "EditView  ",  35),

    // Video
    FOLIO_VIDEO_START(                      "Video Started",         "VideoStart",  11),
    FOLIO_VIDEO_RESUME(                     "Video Resume (Helper)",        "VideoResum",  0),
    FOLIO_VIDEO_SEGMENT(                    "Video Segment",                "VideoSeg  ",  0),
    FOLIO_VIDEO_PAUSE(                      "Video Pause (Helper)",         "VideoPause",  0),
    FOLIO_VIDEO_STOP(                       "Video Stopped",         "VideoStop",   12),

    // Audio
    FOLIO_AUDIO_START(                      "Audio Started",         "AudioStart",  13),
    FOLIO_AUDIO_STOP(                       "Audio Stopped",         "AudioStop ",  14),

    FOLIO_OVERLAY_START(                    "Overlay Started",       "OverStart",   15),
    FOLIO_OVERLAY_STOP(                     "Overlay Stopped",       "OverStop",    16),

    FOLIO_SOCIAL_SHARE(                     "Article Social Share",          "SocialShar",  27),

    FOLIO_ARTICLE_END_REACHED(              "End of article reached",       "EndArticle", 30),
    FOLIO_URL_CLICK(                        "URL Clicks",            "URLClicks",   31),

    // Custom Events
    CUSTOM(                                 "Helper Event",     null,           0),

    CUSTOM_EVENT1(                          "Custom Event 1",   "CustEvent1", 46),
    CUSTOM_EVENT2(                          "Custom Event 2",   "CustEvent2", 47),
    CUSTOM_EVENT3(                          "Custom Event 3",   "CustEvent3", 48),
    CUSTOM_EVENT4(                          "Custom Event 4",   "CustEvent4", 49),
    CUSTOM_EVENT5(                          "Custom Event 5",   "CustEvent5", 50),
    CUSTOM_EVENT6(                          "Custom Event 6",   "CustEvent6", 96),
    CUSTOM_EVENT7(                          "Custom Event 7",   "CustEvent7", 97),
    CUSTOM_EVENT8(                          "Custom Event 8",   "CustEvent8", 98),
    CUSTOM_EVENT9(                          "Custom Event 9",   "CustEvent9", 99),
    CUSTOM_EVENT10(                         "Custom Event 10",   "CustEvent10", 100),

    // Activity lifecycle helpers
    ACTIVITY_START(                         "Helper Start Activity",    null,           0),
    ACTIVITY_PAUSE(                         "Helper Pause Activity",    null,           0),
    ACTIVITY_RESUME(                        "Helper Resume Activity",   null,           0),
    ACTIVITY_STOP(                          "Helper Stop Activity",     null,           0),
    ACTIVITY_DESTROYED(                     "Helper Event",             null,           0);

    /**
     * Built once when the class loads. It leaves out the purchase, download and helper entries, as
     * well as FOLIO_LOADED and FOLIO_VIDEO_SEGMENT.
     */
    private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(FOLIO_AD_VIEW,
            FOLIO_AUDIO_START,
            FOLIO_AUDIO_STOP,
            FOLIO_CONTENT_BROWSE,
            FOLIO_CONTENT_VIEW,
            FOLIO_EDIT_VIEW,
            FOLIO_OVERLAY_START,
            FOLIO_OVERLAY_STOP,
            FOLIO_SOCIAL_SHARE,
            FOLIO_URL_CLICK,
            FOLIO_VIDEO_PAUSE,
            FOLIO_VIDEO_START,
            FOLIO_VIDEO_STOP,
            FOLIO_VIDEO_RESUME,
            FOLIO_ARTICLE_END_REACHED);

    private final String _name;
    private final String _shortName;
    private final int _index;

    TrackEventType(String name, String shortName, int index)
    {
        _name = name;
        _shortName = shortName;
        _index = index;
    }

    public static boolean isFolioRelatedEvent(TrackEventType eventType)
    {
        // Checks membership in the EnumSet; a null argument returns false rather than throwing.
        return folioRelatedEvents.contains(eventType);
    }

    public String toString()
    {
        // Display names repeat: four constants return "Helper Event". This string therefore cannot
        // identify a constant.
        return _name;
    }

    public String getKey()
    {
        // Builds keys such as "event46" for CUSTOM_EVENT1, which TrackEvent joins with commas in
        // getEventsString.
        return "event" + _index;
    }

    public String getShortEventName()
    {
        // Returns null for the helper entries, so callers must handle null.
        return _shortName;
    }
}
