/*
 * Stand-in for the app store SDK's observer: the answers to the PurchasingManager's requests,
 * called on the SDK's own thread.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

    void onGetUserIdResponse(GetUserIdResponse response);

    void onItemDataResponse(ItemDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
