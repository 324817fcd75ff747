package com.aldero.toolkit.distribution;

import com.aldero.toolkit.model.vo.FolioDescriptor;

/**
 * Answer of the fulfillment server to an entitlement verification. The descriptor is merged into
 * the folio before the download starts, and the nonce is handed back with the download-complete
 * notice. DistributionService returns null instead of an instance when the folio is not entitled.
 */
public class EntitlementVerificationResponse {
    /**
     * Never null in an instance returned by parseVerification, which throws instead.
     */
    public FolioDescriptor folioDescriptor = null;
    /**
     * Null when the reply has no nonce attribute.
     */
    public String downloadCompleteNonce = null;

    @Override
    public String toString() {
        return "EntitlementVerificationResponse[id=" + (folioDescriptor != null ? folioDescriptor.id : null)
                + ", nonce=" + downloadCompleteNonce + "]";
    }
}
