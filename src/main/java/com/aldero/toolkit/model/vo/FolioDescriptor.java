package com.aldero.toolkit.model.vo;

import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.model.DistributionState;
import com.aldero.toolkit.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A folio descriptor holds the basic information constituting a folio.
 */
public class FolioDescriptor implements Serializable {
    /**
     * Boxed, so a folio whose size is unknown keeps null rather than 0.
     */
    public Long    downloadSize;
    /**
     * Primitive, unlike the other flags, so it is never null and defaults to false.
     */
    public boolean updateOnly = false;

    public String    id = null;
    public Version   formatVersion = null;
    public Version   targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean   isRightBinding = null;
    public TargetDimension targetDimensions = null;
    public Date      date = null;
    public Date      lastUpdated = null;
    public File      root = null;
    /**
     * Both lists start empty rather than null, so callers may add or iterate without a null check.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
    
    public String  magazineTitle = null;
    public String  folioNumber = null;
    public String  description = null;
    public String  storeDescription = null;

    public String  issueTitle = null;

    public String  subpath = null;
    public String  filter = null;
    
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Boolean hasSections = null;
    
    public DistributionState distributionState = null;
    
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;
    
    public String issueId = null;
    
    // Cost of this product including currency and formatting, for display to consumer
    public String price = null;
    // The price in micro-units, where 1,000,000 micro-units is the equivalent of one "standard" currency unit
    public String priceAmountMicros = null;
    // ISO 4217 currency code for price
    public String priceCurrencyCode = null;
    
    // Entitlement Type, whether it is a subscription or Non-Subscription / OTP, etc
    public String entitlementType = null;

    // Subscriber UserType, whether it is a user specific subscription or open to all
    public String subscriberId = null;
    public String subscriberType = null;
}
