/*
 * Stand-in for the app store's in-app billing service, the service GooglePurchasingService binds
 * to on a device. No store runs here: the catalogue and the owned purchases live in this process
 * and start empty. A purchase request is refused as "billing unavailable" (the stand-in takes no
 * payment) unless a test's own call says otherwise: addPurchase records an owned item, and
 * setBuyResponse(RESULT_OK) lets the next purchase complete.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /** Action of the intent behind a buy intent: the store's purchase screen. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int SUPPORTED_API_VERSION = 3;

    private static final InAppBillingService INSTANCE = new InAppBillingService();

    // Guarded by INSTANCE
    private static final Map<String, String> _catalogue = new LinkedHashMap<String, String>();
    private static final Map<String, String> _ownedPurchases = new LinkedHashMap<String, String>();
    private static boolean _billingSupported = true;
    private static int _buyResponse = RESULT_BILLING_UNAVAILABLE;

    private Context _context;

    private InAppBillingService() {
    }

    /**
     * Binds to the billing service. There is one service per process.
     */
    public static InAppBillingService bind(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE._context == null && context != null) {
                INSTANCE._context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            }
        }
        return INSTANCE;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        synchronized (INSTANCE) {
            // Any type but "inapp" answers DEVELOPER_ERROR in this stub, while billing API version
            // 3 also accepts "subs" for subscriptions.
            if (apiVersion > SUPPORTED_API_VERSION || !ITEM_TYPE_INAPP.equals(type) || packageName == null) {
                return RESULT_DEVELOPER_ERROR;
            }
            return _billingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }
    }

    /**
     * Answers the details of every requested SKU found in the catalogue, as JSON strings.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle result = new Bundle();
        synchronized (INSTANCE) {
            int check = isBillingSupported(apiVersion, packageName, type);
            if (check != RESULT_OK || skus == null || skus.getStringArrayList(ITEM_ID_LIST) == null) {
                result.putInt(RESPONSE_CODE, check != RESULT_OK ? check : RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus.getStringArrayList(ITEM_ID_LIST)) {
                if (_catalogue.containsKey(sku)) {
                    details.add(_catalogue.get(sku));
                }
            }
            result.putInt(RESPONSE_CODE, RESULT_OK);
            result.putStringArrayList(DETAILS_LIST, details);
        }
        return result;
    }

    /**
     * Asks to buy a SKU. An owned SKU answers ITEM_ALREADY_OWNED. Otherwise the answer set by
     * setBuyResponse is given (BILLING_UNAVAILABLE unless a test set another); with RESULT_OK an
     * SKU missing from the catalogue answers ITEM_UNAVAILABLE, and a known one is bought: the
     * BUY_INTENT leads to the purchase screen, whose result intent carries the signed purchase data.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        synchronized (INSTANCE) {
            int code = isBillingSupported(apiVersion, packageName, type);
            if (code == RESULT_OK) {
                if (_ownedPurchases.containsKey(purchaseKey(packageName, sku))) {
                    code = RESULT_ITEM_ALREADY_OWNED;
                } else if (_buyResponse != RESULT_OK) {
                    code = _buyResponse;
                } else if (!_catalogue.containsKey(sku)) {
                    code = RESULT_ITEM_UNAVAILABLE;
                }
            }
            if (code == RESULT_OK) {
                // The purchase is recorded here, when the buy intent is made and before any screen
                // is shown; in the store a purchase is made only when the user completes the
                // purchase screen.
                String purchaseData = recordPurchase(packageName, sku, developerPayload);
                Intent screen = new Intent(ACTION_PURCHASE);
                screen.putExtra(RESPONSE_CODE, RESULT_OK);
                screen.putExtra(INAPP_PURCHASE_DATA, purchaseData);
                screen.putExtra(INAPP_DATA_SIGNATURE, sign(purchaseData));
                result.putParcelable(BUY_INTENT, PendingIntent.getActivity(_context, sku.hashCode(), screen,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            result.putInt(RESPONSE_CODE, code);
        }
        return result;
    }

    /**
     * Lists the purchases owned by the package, with their signatures.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type) {
        // All owned purchases come in one answer, with no continuation token and no
        // INAPP_PURCHASE_ITEM_LIST, unlike billing API version 3, which can page the list with a
        // continuation token.
        Bundle result = new Bundle();
        synchronized (INSTANCE) {
            int code = isBillingSupported(apiVersion, packageName, type);
            result.putInt(RESPONSE_CODE, code);
            if (code != RESULT_OK) {
                return result;
            }
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            String prefix = packageName + "/";
            for (Map.Entry<String, String> entry : _ownedPurchases.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    data.add(entry.getValue());
                    signatures.add(sign(entry.getValue()));
                }
            }
            result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
            result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        }
        return result;
    }

    // ---- calls a test makes to set up the store ----

    /** Adds a SKU to the catalogue. */
    public static void putProduct(String sku, String price, long priceAmountMicros, String currencyCode,
                                  String title, String description) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", ITEM_TYPE_INAPP);
            details.put("price", price);
            details.put("price_amount_micros", String.valueOf(priceAmountMicros));
            details.put("price_currency_code", currencyCode);
            details.put("title", title);
            details.put("description", description);
            synchronized (INSTANCE) {
                _catalogue.put(sku, details.toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Records that the package owns the SKU, as if it had been bought. */
    public static void addPurchase(String packageName, String sku) {
        synchronized (INSTANCE) {
            recordPurchase(packageName, sku, "");
        }
    }

    /** Sets the answer to the next purchase requests (one of the RESULT_ codes). */
    public static void setBuyResponse(int responseCode) {
        synchronized (INSTANCE) {
            _buyResponse = responseCode;
        }
    }

    /** A device whose store does not support billing answers BILLING_UNAVAILABLE to everything. */
    public static void setBillingSupported(boolean supported) {
        synchronized (INSTANCE) {
            _billingSupported = supported;
        }
    }

    /** Back to the starting state: empty catalogue, nothing owned, purchases refused. */
    public static void reset() {
        synchronized (INSTANCE) {
            // A new application binds anew
            INSTANCE._context = null;
            _catalogue.clear();
            _ownedPurchases.clear();
            _billingSupported = true;
            _buyResponse = RESULT_BILLING_UNAVAILABLE;
        }
    }

    private static String recordPurchase(String packageName, String sku, String developerPayload) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "standin." + UUID.randomUUID());
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload == null ? "" : developerPayload);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            String data = purchase.toString();
            _ownedPurchases.put(purchaseKey(packageName, sku), data);
            return data;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String purchaseKey(String packageName, String sku) {
        return packageName + "/" + sku;
    }

    /**
     * The stand-in's signature: a Base64 SHA-256 digest of the data (there is no store key).
     */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
