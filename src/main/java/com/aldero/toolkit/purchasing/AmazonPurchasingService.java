/*
 * Maps the Amazon store's blocking calls, made through AmazonPurchasingManager, onto the app's
 * PurchasingService results. A purchase first checks for a signed-in store user, then waits for
 * the outcome and turns the store status into a Response. On success, the store receipt is wrapped
 * together with the user id. Product lookups and receipt listing are passed to the manager.
 */
package com.aldero.toolkit.purchasing;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.amazon.inapp.purchasing.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Purchasing through the Amazon purchasing SDK: single issues and subscriptions. The SDK shows its
 * own purchase screen, so the activity is not used and no activity result comes back.
 */
public class AmazonPurchasingService extends PurchasingService {

    private final AmazonPurchasingManager _manager;

    public AmazonPurchasingService(AmazonPurchasingManager manager) {
        _manager = manager;
    }

    /**
     * The store has no developer payload, so it is not sent.
     */
    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) {
        try {
            // getUserId gives null both when no user is signed in and when the store does not
            // answer in time, so either case is reported as billing unavailable.
            if (_manager.getUserId() == null) {
                // Without a store account nothing can be bought
                return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
            }
            com.amazon.inapp.purchasing.PurchaseResponse response = _manager.purchase(productId);
            if (response == null) {
                return new PurchaseResponse(Response.ERROR, null);
            }
            // Any status other than the three named falls to the default and gives ERROR.
            switch (response.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    if (response.getReceipt() == null) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "Purchase of %s succeeded without a receipt", productId);
                        return new PurchaseResponse(Response.ERROR, null);
                    }
                    return new PurchaseResponse(Response.OK, new Receipt(response.getReceipt(), response.getUserId()));
                case ALREADY_ENTITLED:
                    return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
                case INVALID_SKU:
                    return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
                default:
                    return new PurchaseResponse(Response.ERROR, null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers still
            // see the interruption; the purchase is reported as ERROR instead of being thrown.
            Thread.currentThread().interrupt();
            DpsLog.w(DpsLogCategory.PURCHASING, "Purchase of %s interrupted", productId);
            return new PurchaseResponse(Response.ERROR, null);
        }
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        return _manager.getReceipts();
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        // A null list gives null, the same result as a store that does not answer; an empty list
        // is still sent to the store.
        if (productIds == null) {
            return null;
        }
        // Copying the ids into a set drops duplicates. Products follow the order of the store's
        // map, not the order of productIds.
        Map<String, Item> items = _manager.getItemData(new HashSet<String>(productIds));
        if (items == null) {
            return null;
        }
        List<Product> products = new ArrayList<Product>();
        for (Item item : items.values()) {
            // The store gives only the display price
            products.add(new Product(item.getSku(), item.getPrice(), null, null, item.getDescription()));
        }
        return products;
    }
}
