package com.aldero.toolkit.entitlement;

/**
 * A httpResponseCode of -1 means no code was ever set for this response.
 */
public class DirectEntitlementResponse {
    /**
     * The HTTP response code from the service.
     */
    public int httpResponseCode = -1;
    /**
     * The auth token from the server, may be null.
     */
    public String token = null;
    /**
     * The error code received from the service.
     */
    public String errorCode = null;
}
