/*
 * Maps purchase kinds to two strings: a lowercase label that toString returns and fromString
 * matches ignoring case, and an entitlement notation that getPurchaseType matches exactly.
 * calculateDownloadEntitlementType applies these to a folio and picks FREE ahead of the folio's
 * own entitlement notation.
 */
package com.aldero.toolkit.analytics;

import com.aldero.toolkit.model.Folio;

public enum PurchaseType
{
    SINGLE("single","receipt"),
    SUBSCRIPTION("subscription", "subscription"),
    FREE("free", "free"),
    EXTERNAL("external","integrator"),
    PROMOTION("promotion", "promotion"),
    OTHER("other", "other"),
    UNKNOWN(null, null);

    String _purchaseType;

    // Special Notation for Viewer like "entitlementType": "integrator","entitlementType": "receipt","entitlementType": "free"
    String _viewerPurchaseTypeNotation;
    /**
     * UNKNOWN is the only constant built with both strings null, so the lookups below have to step
     * around it.
     */
    PurchaseType(String purchaseType, String viewerPurchaseTypeNotation)
    {
        _purchaseType = purchaseType;
        _viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
    }

    @Override
    public String toString()
    {
        return _purchaseType;
    }

    public String getViewerPurchaseTypeNotation()
    {
        return _viewerPurchaseTypeNotation;
    }

    public static PurchaseType calculateDownloadEntitlementType(Folio folio)
    {
        //   If folio is free
        //   then downloadEntitlementType = "free"
        //   else downloadEntitlementType = folio entitlementType
        PurchaseType result;

        // A free folio reports FREE even when its entitlement type names something else, such as
        // "receipt".
        if(folio.isFree())
            result = FREE;
        else
            result = getPurchaseType(folio.getEntitlementType());

        return result;
    }


    // Return matching find or UNKNOWN
    public static PurchaseType getPurchaseType(String viewerPurchaseTypeNotation)
    {
        PurchaseType result = UNKNOWN;

        for(PurchaseType purchaseType : PurchaseType.values())
        {
            // UNKNOWN is skipped before equals is called because its notation is null. A null or
            // unmatched argument falls through to UNKNOWN: "integrator" gives EXTERNAL, while
            // "Integrator" gives UNKNOWN because case counts here.
            if (purchaseType != UNKNOWN && purchaseType._viewerPurchaseTypeNotation.equals(viewerPurchaseTypeNotation))
            {
                result = purchaseType;
                break;
            }
        }

        return result;
    }

    public static PurchaseType fromString(String value)
    {
        PurchaseType purchaseType = null;
        // Unlike getPurchaseType, a miss here returns null rather than UNKNOWN. The input is
        // trimmed first, so " Subscription " gives SUBSCRIPTION, and UNKNOWN's null label never
        // matches.
        String searchValue = value != null ? value.trim() : null;
        //  Matching : ignore case

        if (searchValue != null)
        {
            for (PurchaseType tempPurchaseType : PurchaseType.values())
            {
                if (searchValue.equalsIgnoreCase(tempPurchaseType.toString()))
                {
                    purchaseType = tempPurchaseType;
                    break;
                }
            }
        }

        return purchaseType;
    }
}
