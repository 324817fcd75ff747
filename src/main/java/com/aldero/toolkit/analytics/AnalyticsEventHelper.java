package com.aldero.toolkit.analytics;

import com.google.common.base.Strings;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.SupportedOrientations;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AnalyticsEventHelper
{
    /* Fields Related To Extracting Specific Values Of Editions Or Price
     */

    /**
     * products:
     *   [PurchaseType;ProductId][.Marketplace][;UnitsPurchased;PurchasePrice]
     */
    public static String getProductsString(TrackEvent event)
    {
        // Stays null for events that are not purchase events.
        String products = null;

        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
            event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
        {
            // Locale.US keeps the formatting independent of the device locale.
            products = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);

            if (event.marketplace != null && !Strings.isNullOrEmpty(event.marketplace.toString()))
                products = String.format(Locale.US, "%s.%s", products, event.marketplace.toString());

            // Units and price are only appended on completion, giving for example
            // "type;id.androidStore;1;2.99".
            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
            {
                // A null price becomes an empty field, so the separator count stays fixed.
                products = String.format(Locale.US, "%s;%d;%s", products, event.units,
                        Strings.nullToEmpty(event.price));
            }
        }

        return products;
    }

    public static String getPriceFromPriceAmountMicros(String priceAmountMicros)
    {
        // Throws NumberFormatException on null or non-numeric input. For example 2990000 micros
        // gives "2.99".
        double costInMicros = Double.parseDouble(priceAmountMicros);
        double costInCurrencyUnits = costInMicros / 1000000;

        // Up to six decimals, with trailing zeros dropped, so 1000000 gives "1".
        DecimalFormat df = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
        return df.format(costInCurrencyUnits);
    }

    private static Locale getLocaleOfFormattedPrice(String formattedPrice)
    {
        // Fall back locale would be the locale of the default android locale configuration.
        Locale resultLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;

        if (null != formattedPrice)
        {
            // Whatever is left after removing digits, separators, whitespace and '+' is taken as
            // the currency symbol.
            String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");

            for (Locale loc : NumberFormat.getAvailableLocales())
            {
                // The symbol is compared both as shown in that locale and as shown in the default
                // locale; the first locale that matches wins.
                if (NumberFormat
                             .getCurrencyInstance(loc).getCurrency().getSymbol(loc)
                                                                .equals(currencySymbol)
                        ||
                    NumberFormat.getCurrencyInstance(loc).getCurrency().getSymbol()
                                                                       .equals(currencySymbol))
                {
                    return loc;
                }
            }

            // Only logged when a price was given but no locale matched; a null price falls back
            // silently.
            DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: " +
                    "%s; The following fallback locale will be used: %s.", formattedPrice,
                    resultLocale.toString());
        }

        return resultLocale;
    }

    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice)
    {
        Locale locale = getLocaleOfFormattedPrice(formattedPrice);
        return NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
    }

    /**
     * Removes the currency symbol (everything except digits, dots, commas, whitespace and '+')
     * from the front or the end of a formatted price and returns the remaining number with
     * commas replaced by dots.
     */
    public static String getPriceFromFormattedPrice(String price)
    {
        String numeric = null;
        if (price != null)
        {
            price = price.trim();
            // The symbol is found the same way as in getLocaleOfFormattedPrice.
            String symbol = price.replaceAll("[0-9.,\\s+]", "");

            // With no symbol, the symbol is an empty string, so index is 0 and the whole trimmed
            // price is kept.
            int index = price.indexOf(symbol);
            // Currency symbol exists at front
            if (index == 0)
                numeric = price.substring(symbol.length()).trim();
            // Currency symbol at end or non-existent
            else
                numeric = price.substring(0, index).trim();

            // Currency symbol may use comma
            numeric = numeric.replaceAll(",", ".");
        }
        return numeric;
    }

    /**
     * Forces the orientation to landscape or portrait (keeping whether it is flipped) when the
     * folio supports only that orientation; otherwise the given orientation is returned.
     */
    public static AnalyticsOrientation getOrientationForFolio(
            SupportedOrientations folioSupportedOrientations, AnalyticsOrientation currentOrientation)
    {
        if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
        {
            // Only the flipped state of the current orientation is kept; OTHER counts as not
            // flipped.
            currentOrientation = currentOrientation.isFlipped()
                    ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
        }
        else if (folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
        {
            currentOrientation = currentOrientation.isFlipped()
                    ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
        }

        return currentOrientation;
    }

    /**
     * Updates the given cached event with the network status and orientation of a
     * previously created event object.
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedEvent,
                                                                 TrackEvent previousEvent)
    {
        // Always take what the current network status is.
        cachedEvent.networkStatus = previousEvent.networkStatus;

        // Only the first event type decides whether the folio orientation rules apply.
        if (TrackEventType.isFolioRelatedEvent(cachedEvent.eventTypes.get(0)))
        {
            // The cached event's own supported orientations limit the orientation taken from the
            // previous event.
            cachedEvent.orientation = getOrientationForFolio                     (
                            cachedEvent.folioSupportedOrientations, previousEvent.orientation);
        }
        else
        {
            cachedEvent.orientation = previousEvent.orientation;
        }
    }

    /* Fields Related To Pathing
     */

    /**
     * pageName:
     *   {event name} | {folio name} | {stack title OR stack ID}
     */
    public static String getOmniturePageName(TrackEvent event)
    {
        String eventName = event.getName();
        String omniturePageName = eventName;

        if (!Strings.isNullOrEmpty(event.folioName))
        {
            omniturePageName = omniturePageName + " | " + event.folioName;

            if (!Strings.isNullOrEmpty(event.stackTitle))
            {
                omniturePageName = omniturePageName + " | " + event.stackTitle;
            }
            else if (!Strings.isNullOrEmpty(event.stackId))
            {
                omniturePageName = omniturePageName + " | " + event.stackId;
            }
        }

        return omniturePageName;
    }

    /**
     * Event context:
     *   [EventName] | [MagName] | [Stack Name] | [ScreenNum] | [OverlayName]
     *
     * Each component is trimmed to its maximum number of UTF-8 bytes.
     */
    public static String getEventContext(TrackEvent event)
    {
        // Uses only the first event type, so eventTypes must not be empty.
        String eventName = event.eventTypes.get(0).getShortEventName();
        String eventContext = null;

        if (Strings.isNullOrEmpty(eventName) == false)
        {
            // Byte limits per part: name 10, folio 27, stack 25, screen 3, overlay 25.
            eventContext = trim(eventName, 10);

            boolean viewHasFolioInfo = !Strings.isNullOrEmpty(event.folioName);

            if (viewHasFolioInfo)
            {
                eventContext = eventContext + " | " + trim(event.folioName, 27);

                if (!Strings.isNullOrEmpty(event.stackTitle))
                {
                    eventContext = eventContext + " | " + trim(event.stackTitle, 25);
                }
                else if (!Strings.isNullOrEmpty(event.stackId))
                {
                    eventContext = eventContext + " | " + trim(event.stackId, 25);
                }
                else
                {
                    // Without a stack title or stack ID, the screen and overlay parts are left
                    // out.
                    viewHasFolioInfo = false; // Do not track screen and overlay here.
                }

                if (viewHasFolioInfo)
                {
                    if (!Strings.isNullOrEmpty(event.screenId))
                    {
                        eventContext = eventContext + " | " + trim(event.screenId, 3);
                    }

                    if (!Strings.isNullOrEmpty(event.overlayName))
                    {
                        eventContext = eventContext + " | " + trim(event.overlayName, 25);
                    }
                }
            }
        }

        return eventContext;
    }

    /**
     * Cuts the string to whole characters so that its UTF-8 form fits in maxByteCount bytes. For
     * example "aé" with limit 2 gives "a", because é takes 2 bytes.
     */
    private static String trim(String inputString, int maxByteCount)
    {
        String resultString;
        try
        {
            byte[] encodedBytes = inputString.getBytes("UTF-8");
            // Checks whether the string encodes to more bytes than allowed.
            if (encodedBytes.length > maxByteCount)
            {
                int inc = 0;
                int strInd = 0;

                /* In UTF-8 the number of bytes that describe each character varies.
                 * The leading byte of each character tells how many bytes it spans:
                 * "0xxxxxxx" is 1 byte, "110xxxxx" is 2, "1110xxxx" is 3 and "11110xxx" is 4.
                 */
                do
                {
                    if ((encodedBytes[inc] & 0x80) == 0)            // Pattern is "0xxxxxxx"
                        inc += 1;
                    else if ((encodedBytes[inc] & 0xE0) == 0xC0)    // Pattern is "110xxxxx"
                        inc += 2;
                    else if ((encodedBytes[inc] & 0xF0) == 0xE0)    // Pattern is "1110xxxx"
                        inc += 3;
                    else                                            // Pattern is "11110xxx"
                        inc += 4;
                    // A character is only counted if it fits completely. The loop ends at the
                    // first character that does not fit, which must exist because the string is
                    // over the limit.
                    if (inc <= maxByteCount)
                        strInd += 1;
                }
                while (inc <= maxByteCount);

                // We've reached the maximum number of bytes allowed,
                // so return the trimmed sequence characters.
                resultString = inputString.substring(0, strInd);
            }
            else // The string is the maximum number of bytes allowed or less.
                resultString = inputString;
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported, so this branch is not expected to run.
            resultString = "";
        }
        return resultString;
    }

    /**
     * Determine if the event type data should be persisted to local storage.
     */
    public static boolean isPersistedData(int variableNumber)
    {
        boolean isPersisted = false;

        // The codes listed here are the only ones persisted; any other value returns false.
        switch(variableNumber)
        {
            case 2:
            case 30:
            case 18:
            case 3:
            case 33:
            case 42:
            case 25:
            {
                isPersisted = true;
                break;
            }
        }

        return isPersisted;
    }
}
