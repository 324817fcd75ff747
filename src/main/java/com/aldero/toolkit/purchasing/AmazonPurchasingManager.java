package com.aldero.toolkit.purchasing;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The observer of the Amazon purchasing SDK. It turns the SDK's asynchronous requests into
 * blocking calls: each call starts a request and waits for the answer with the same request id.
 */
public class AmazonPurchasingManager implements PurchasingObserver {

    // Catalogue, user and receipt requests are answered by the store without the user
    private static final long REQUEST_TIMEOUT_MS = 30000;

    /**
     * Monitor for all request state. deliver and await both use it for waiting and notifying.
     */
    private final Object _lock = new Object();
    // Guarded by _lock: answers not yet taken, and requests nobody waits for any more
    private final Map<String, Object> _responses = new HashMap<String, Object>();
    /**
     * An answer to an id in this set is dropped on arrival, so a late answer never stays in
     * _responses.
     */
    private final Set<String> _abandonedRequests = new HashSet<String>();
    private boolean _registered = false;

    public AmazonPurchasingManager() {
    }

    /**
     * The id of the user signed in to the store, or null when there is none or the store does not
     * answer.
     */
    public String getUserId() throws InterruptedException {
        register();
        // A timeout or any status other than SUCCESSFUL gives null.
        GetUserIdResponse response = await(PurchasingManager.initiateGetUserIdRequest(), GetUserIdResponse.class, REQUEST_TIMEOUT_MS);
        if (response == null || response.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            DpsLog.w(DpsLogCategory.PURCHASING, "No store user: %s", response == null ? "no answer" : response.getUserIdRequestStatus());
            return null;
        }
        return response.getUserId();
    }

    /**
     * The store's items for the SKUs it knows, or null when the store does not answer.
     */
    public Map<String, Item> getItemData(Set<String> skus) throws InterruptedException {
        register();
        ItemDataResponse response = await(PurchasingManager.initiateItemDataRequest(skus), ItemDataResponse.class, REQUEST_TIMEOUT_MS);
        // Only FAILED counts as failure. Any other status returns the item data, which holds only
        // the SKUs the store knows.
        if (response == null || response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Item data request failed");
            return null;
        }
        return response.getItemData();
    }

    /**
     * Starts the store's purchase screen for the SKU and waits, as long as the user takes, for
     * its outcome.
     */
    public PurchaseResponse purchase(String sku) throws InterruptedException {
        register();
        // A timeout of 0: the purchase screen waits for the user, so there is no limit.
        return await(PurchasingManager.initiatePurchaseRequest(sku), PurchaseResponse.class, 0);
    }

    /**
     * All receipts of the signed-in user, page by page, or null when the store cannot give them.
     */
    public List<Receipt> getReceipts() throws InterruptedException {
        register();
        List<Receipt> receipts = new ArrayList<Receipt>();
        Offset offset = Offset.BEGINNING;
        boolean more = true;
        // Pages follow each other by the offset each answer returns, until the store reports no
        // more.
        while (more) {
            PurchaseUpdatesResponse response = await(PurchasingManager.initiatePurchaseUpdatesRequest(offset),
                    PurchaseUpdatesResponse.class, REQUEST_TIMEOUT_MS);
            // One failed page discards every page gathered so far, and the whole call gives null.
            if (response == null || response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Purchase updates request failed");
                return null;
            }
            if (response.getReceipts() != null) {
                for (com.amazon.inapp.purchasing.Receipt receipt : response.getReceipts()) {
                    // Each receipt carries the user id of the answer it came in.
                    receipts.add(new Receipt(receipt, response.getUserId()));
                }
            }
            offset = response.getOffset();
            more = response.isMore();
        }
        return receipts;
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        deliver(response.getRequestId(), response);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        deliver(response.getRequestId(), response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        DpsLog.d(DpsLogCategory.PURCHASING, "Purchase response %s: %s", response.getRequestId(), response.getPurchaseRequestStatus());
        deliver(response.getRequestId(), response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        deliver(response.getRequestId(), response);
    }

    private void register() {
        synchronized (_lock) {
            // The observer is registered once, before the first request, so every answer reaches
            // this instance.
            if (!_registered) {
                PurchasingManager.registerObserver(this);
                _registered = true;
            }
        }
    }

    private void deliver(String requestId, Object response) {
        synchronized (_lock) {
            // An answer to an abandoned request is dropped, and its id leaves the set. An answer
            // that arrives before await starts waiting is kept in the map, so it is not lost.
            if (!_abandonedRequests.remove(requestId)) {
                _responses.put(requestId, response);
                _lock.notifyAll();
            }
        }
    }

    /**
     * Waits for the answer to a request; a timeout of 0 waits without limit. Gives null on timeout.
     */
    private <T> T await(String requestId, Class<T> type, long timeoutMs) throws InterruptedException {
        synchronized (_lock) {
            // The deadline is ignored when timeoutMs is 0.
            long deadline = System.currentTimeMillis() + timeoutMs;
            // Wakeups also come from other requests' answers, so the map is checked again after
            // each wait.
            while (!_responses.containsKey(requestId)) {
                if (timeoutMs > 0) {
                    // For example, with a 30 s limit and a wakeup after 12 s for another answer,
                    // the next wait lasts the remaining 18 s.
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        DpsLog.w(DpsLogCategory.PURCHASING, "No answer from the store to request %s", requestId);
                        // Marked abandoned so deliver drops the late answer instead of keeping it.
                        _abandonedRequests.add(requestId);
                        return null;
                    }
                    _lock.wait(remaining);
                } else {
                    _lock.wait();
                }
            }
            return type.cast(_responses.remove(requestId));
        }
    }
}
