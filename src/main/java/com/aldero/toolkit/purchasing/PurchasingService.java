package com.aldero.toolkit.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * A store's purchasing API as the library uses it. Every call blocks until the store answers, so
 * none of them may run on the UI thread.
 */
public abstract class PurchasingService {

    /**
     * ERROR covers both a purchase the user canceled and one that failed.
     */
    public enum Response {
        OK, ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE, ERROR, BILLING_UNAVAILABLE
    }

    public static class PurchaseResponse {
        /**
         * The fields are public and mutable, so a holder can change the response after it is
         * returned.
         */
        public Response response;
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString() {
            return "PurchaseResponse[" + response + ", receipt=" + (receipt == null ? null : receipt.productId) + "]";
        }
    }

    /**
     * Starts the store's purchase flow for productId from the given activity and waits for its
     * outcome. A receipt comes only with OK.
     */
    public abstract PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload);

    /**
     * All receipts the store holds for this user, or null when the store cannot be asked.
     */
    public abstract List<Receipt> getReceipts() throws InterruptedException;

    /**
     * One product per id the store knows (unknown ids are left out), or null when the store
     * cannot be asked.
     */
    public abstract List<Product> getProducts(List<String> productIds) throws InterruptedException;

    /**
     * Gives the service the result of an activity it started. Returns true if the result was its
     * own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Services that start no activity claim no results.
        return false;
    }
}
