/*
 * Maps where the app came from to an analytics store label, using either the installer package
 * name or the library's Marketplace value. Each constant's toString returns its label, and NONE's
 * label is the empty string.
 */
package com.aldero.toolkit.analytics;

import com.google.common.base.Strings;
import com.aldero.toolkit.library.model.Marketplace;

public enum AnalyticsMarketPlace
{
    AMAZON_STORE("amazonStore"),
    ANDROID_STORE("androidStore"),
    SAMSUNG_STORE("samsungStore"),
    OTHER_STORE("otherStore"),
    NONE("");

    String _marketPlace;

    AnalyticsMarketPlace(String marketPlace)
    {
        _marketPlace = marketPlace;
    }

    @Override
    public String toString()
    {
        return _marketPlace;
    }

    public static AnalyticsMarketPlace getDistributionChannel(String installerPackageName)
    {
        AnalyticsMarketPlace distributionChannel;
        // Prefix tests are checked in order, so "com.android.vending" or any name starting with it
        // gives ANDROID_STORE. An installer matching none of the prefixes gives OTHER_STORE, while
        // null or empty gives NONE.
        if (Strings.isNullOrEmpty(installerPackageName))
        {
            distributionChannel = NONE;
        }
        else if (installerPackageName.startsWith("com.android.vending"))
        {
            distributionChannel = ANDROID_STORE;
        }
        else if (installerPackageName.startsWith("com.amazon.venezia"))
        {
            distributionChannel = AMAZON_STORE;
        }
        else if (installerPackageName.startsWith("com.sec.android.app.samsungapps"))
        {
            distributionChannel = SAMSUNG_STORE;
        }
        else
        {
            distributionChannel = OTHER_STORE;
        }
        return distributionChannel;
    }

    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace)
    {
        // Any other Marketplace value, including null, stays NONE; comparing with == cannot throw
        // on null.
        AnalyticsMarketPlace analyticsMarketplace = NONE;

        if (marketplace == Marketplace.GOOGLE)
        {
            analyticsMarketplace = ANDROID_STORE;
        }
        else if (marketplace == Marketplace.AMAZON)
        {
            analyticsMarketplace = AMAZON_STORE;
        }
        else if (marketplace == Marketplace.SAMSUNG)
        {
            analyticsMarketplace = SAMSUNG_STORE;
        }

        return analyticsMarketplace;
    }
}
