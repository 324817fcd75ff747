/*
 * Holds one purchase receipt from any of three marketplaces in a single immutable shape. Each
 * constructor fills the fields for its source, which is Google's signed JSON, an Amazon receipt
 * object or a Samsung Bundle. It sets every other marketplace's fields to null or false, and
 * marketplace records which source applied. toString rebuilds the marketplace's own receipt form
 * from these fields: plain JSON for Google and Amazon, and Base64-encoded JSON for Samsung.
 */
package com.aldero.toolkit.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

    /**
     * Purchase state for Google receipts, keyed by the integer found under purchaseState in the
     * JSON.
     */
    public enum State {
        PURCHASED(0), CANCELLED(1), REFUNDED(2);

        private final int _state;

        State(final int _state) {
            this._state = _state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Scans the three values in turn; any other code, for example 3, throws
         * IllegalArgumentException, which then escapes the Google constructor.
         */
        public static State fromInt(final int _state) {
            for (State p : State.values()) {
                if (p.toInt() == (_state)) {
                    return p;
                }
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    };

    //Common
    public final String productId;
    /**
     * Filled by all three constructors, each from its own source key.
     */
    public final String purchaseToken;

    //Amazon and Samsung
    public final String userId;
    /**
     * SINGLE unless the Amazon item type or the Samsung orderType marks a subscription.
     */
    public final Product.Type type;

    //Amazon Subscription
    public final Date subscriptionStartDate;
    /**
     * Non-null only for Amazon subscription receipts.
     */
    public final Date subscriptionEndDate;

    //Google
    public final String googleOrderId;
    public final String googleSignature;
    public final String googlePackageName;
    public final Date googlePurchaseTime;
    public final State googlePurchaseState;
    public final String googlePayload;
    public final String googleOriginalJson;

    // Marketplace
    public final Marketplace marketplace;
    // Samsung
    public final String samsungDeviceId;
    public final String samsungPublisherId;
    public final String samsungProductId;
    /**
     * A primitive, so non-Samsung receipts carry false rather than null.
     */
    public final boolean samsungIsTest;


    /**
     * Throws JSONException only when originalJson is not a valid JSON object; missing keys fall
     * back to the opt defaults instead of failing.
     */
    public Receipt(final String originalJson, final String signature) throws JSONException {
        this.marketplace = Marketplace.GOOGLE;
        this.googleOriginalJson = originalJson;
        this.googleSignature = signature;
        JSONObject obj = new JSONObject(googleOriginalJson);
        // optString yields an empty string, not null, for a missing key.
        productId = obj.optString("productId");
        purchaseToken = obj.optString("purchaseToken");
        googleOrderId = obj.optString("orderId");
        googlePackageName = obj.optString("packageName");
        // A missing purchaseTime reads as 0, which gives a Date at the epoch.
        googlePurchaseTime = new Date(obj.optLong("purchaseTime"));
        // A missing purchaseState reads as 0 and becomes PURCHASED.
        this.googlePurchaseState = State.fromInt(obj.optInt("purchaseState"));
        googlePayload = obj.optString("developerPayload");
        userId = null;
        // Google receipts are always typed SINGLE here, whatever the JSON says.
        type = Product.Type.SINGLE;
        subscriptionStartDate = null;
        subscriptionEndDate = null;
        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /**
     * A null userId is accepted and stored as is; only a null receipt is rejected.
     */
    public Receipt(final com.amazon.inapp.purchasing.Receipt receipt, final String userId) throws IllegalArgumentException {
        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }
        this.marketplace = Marketplace.AMAZON;
        this.userId = userId;
        this.purchaseToken = receipt.getPurchaseToken();
        this.productId = receipt.getSku();
        // The subscription period is read only for subscription items, so single purchases never
        // touch it.
        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
            type = Product.Type.SUBSCRIPTION;
            subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        } else {
            type = Product.Type.SINGLE;
            subscriptionStartDate = null;
            subscriptionEndDate = null;
        }
        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;
        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /**
     * For missing keys, Bundle.getString gives null, getBoolean gives false and getInt gives 0.
     */
    public Receipt(final Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }
        this.marketplace = Marketplace.SAMSUNG;
        this.productId = bundle.getString("adobeProductId");
        this.purchaseToken = bundle.getString("purchaseId");
        this.userId = bundle.getString("userId");
        this.samsungDeviceId = bundle.getString("deviceId");
        this.samsungIsTest = bundle.getBoolean("isTest");
        this.samsungPublisherId = bundle.getString("publisherId");
        this.samsungProductId = bundle.getString("samsungProductId");
        // Only orderType 4 maps to SUBSCRIPTION; anything else, including a missing key read as 0,
        // maps to SINGLE, and toString writes back 4 or 1.
        if (bundle.getInt("orderType") == 4) {
            type = Product.Type.SUBSCRIPTION;
        } else {
            type = Product.Type.SINGLE;
        }
        subscriptionStartDate = null;
        subscriptionEndDate = null;
        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            // The Google form pairs the stored original JSON string with its signature, rather
            // than rebuilding JSON from the parsed fields.
            if (marketplace == Marketplace.GOOGLE) {
                obj.put("signedData", googleOriginalJson);
                obj.put("signature", googleSignature);
                return obj.toString();
            } else if (marketplace == Marketplace.AMAZON) {
                // The Amazon form carries only the token and user id.
                obj.put("purchaseToken", purchaseToken);
                obj.put("userId", userId);
                return obj.toString();
            } else if (marketplace == Marketplace.SAMSUNG) {

                obj.put("adobeProductId", productId);
                obj.put("purchaseId", purchaseToken);
                obj.put("userId", userId);
                obj.put("orderType", (type == Product.Type.SUBSCRIPTION) ? 4 : 1);
                obj.put("deviceId", samsungDeviceId);
                obj.put("publisherId", samsungPublisherId);
                obj.put("samsungProductId", samsungProductId);
                obj.put("isTest", samsungIsTest);
                // Base64.DEFAULT inserts line breaks into long output and ends it with a newline.
                return Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.DEFAULT);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
        }
        // Reached when an encoding step fails or when marketplace matches none of the three
        // branches.
        return "";
    }

}
