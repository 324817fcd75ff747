/*
 * Stand-in for the app store SDK's PurchasingManager (com.amazon.inapp.purchasing). There is no
 * store app behind it: the store account, the catalogue and the receipts live in this process and
 * start empty, and the answers come on the stand-in's own thread to the registered observer.
 * With no store account signed in, user id and purchase updates requests fail. A purchase request
 * FAILS (the stand-in takes no payment) unless a test's own call says otherwise: addPurchase
 * records an owned item, and setPurchaseStatus(SUCCESSFUL) lets the next purchases complete.
 */
package com.amazon.inapp.purchasing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class PurchasingManager {

    private static final int PAGE_SIZE = 10;

    private static final ExecutorService STORE = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "purchasing-sdk-standin");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final AtomicLong REQUEST_IDS = new AtomicLong();

    // Guarded by PurchasingManager.class
    private static PurchasingObserver _observer;
    private static String _userId;
    private static final Map<String, Item> _catalogue = new LinkedHashMap<String, Item>();
    private static final Map<String, Map<String, Receipt>> _receiptsByUser = new HashMap<String, Map<String, Receipt>>();
    private static PurchaseResponse.PurchaseRequestStatus _purchaseStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;

    private PurchasingManager() {
    }

    public static synchronized void registerObserver(PurchasingObserver observer) {
        _observer = observer;
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        answer(new Answer() {
            @Override
            void deliver(PurchasingObserver observer) {
                String userId;
                synchronized (PurchasingManager.class) {
                    userId = _userId;
                }
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId, userId != null
                        ? GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL
                        : GetUserIdResponse.GetUserIdRequestStatus.FAILED, userId));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(final Set<String> skus) {
        final String requestId = nextRequestId();
        answer(new Answer() {
            @Override
            void deliver(PurchasingObserver observer) {
                Map<String, Item> items = new HashMap<String, Item>();
                boolean unavailable = false;
                synchronized (PurchasingManager.class) {
                    for (String sku : skus) {
                        Item item = _catalogue.get(sku);
                        if (item != null) {
                            items.put(sku, item);
                        } else {
                            unavailable = true;
                        }
                    }
                }
                observer.onItemDataResponse(new ItemDataResponse(requestId, unavailable
                        ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS
                        : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = nextRequestId();
        answer(new Answer() {
            @Override
            void deliver(PurchasingObserver observer) {
                String userId;
                PurchaseResponse.PurchaseRequestStatus status;
                Receipt receipt = null;
                synchronized (PurchasingManager.class) {
                    userId = _userId;
                    Item item = _catalogue.get(sku);
                    if (userId == null) {
                        status = PurchaseResponse.PurchaseRequestStatus.FAILED;
                    } else if (isOwned(userId, sku)) {
                        status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
                    } else if (_purchaseStatus != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                        status = _purchaseStatus;
                    } else if (item == null) {
                        status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
                    } else {
                        status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
                        receipt = recordPurchase(userId, sku, item.getItemType());
                    }
                }
                observer.onPurchaseResponse(new PurchaseResponse(requestId, userId, status, receipt));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = nextRequestId();
        answer(new Answer() {
            @Override
            void deliver(PurchasingObserver observer) {
                String userId;
                List<Receipt> receipts = new ArrayList<Receipt>();
                synchronized (PurchasingManager.class) {
                    userId = _userId;
                    if (userId != null && _receiptsByUser.containsKey(userId)) {
                        receipts.addAll(_receiptsByUser.get(userId).values());
                    }
                }
                if (userId == null) {
                    observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, null,
                            PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, null, offset, false));
                    return;
                }
                int from = Math.min(offset == null ? 0 : offset._position, receipts.size());
                int to = Math.min(from + PAGE_SIZE, receipts.size());
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, userId,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        new LinkedHashSet<Receipt>(receipts.subList(from, to)), new Offset(to), to < receipts.size()));
            }
        });
        return requestId;
    }

    // ---- calls a test makes to set up the store ----

    /** Signs a store account in (null signs it out). */
    public static synchronized void setUserId(String userId) {
        _userId = userId;
    }

    /** Adds an item to the catalogue. */
    public static synchronized void putItem(String sku, Item.ItemType itemType, String price, String description) {
        _catalogue.put(sku, new Item(sku, itemType, price, description));
    }

    /** Records that the signed-in account owns the item, as if it had been bought now. */
    public static synchronized void addPurchase(String sku, Item.ItemType itemType) {
        if (_userId == null) {
            throw new IllegalStateException("No store account signed in");
        }
        recordPurchase(_userId, sku, itemType);
    }

    /** Sets the answer to the next purchase requests of items not owned yet. */
    public static synchronized void setPurchaseStatus(PurchaseResponse.PurchaseRequestStatus status) {
        _purchaseStatus = status;
    }

    /** Back to the starting state: no account, empty catalogue, no receipts, purchases fail. */
    public static synchronized void reset() {
        _userId = null;
        _catalogue.clear();
        _receiptsByUser.clear();
        _purchaseStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;
    }

    private static boolean isOwned(String userId, String sku) {
        Map<String, Receipt> receipts = _receiptsByUser.get(userId);
        if (receipts == null || !receipts.containsKey(sku)) {
            return false;
        }
        Receipt receipt = receipts.get(sku);
        // A subscription that has ended can be bought again
        return receipt.getItemType() != Item.ItemType.SUBSCRIPTION || receipt.getSubscriptionPeriod().getEndDate() == null;
    }

    private static Receipt recordPurchase(String userId, String sku, Item.ItemType itemType) {
        // Every subscription gets an open period with no end date, and nothing here ever ends one.
        // Once bought it stays owned, so buying it again answers ALREADY_ENTITLED, unlike a real
        // store, where subscriptions lapse.
        SubscriptionPeriod period = itemType == Item.ItemType.SUBSCRIPTION ? new SubscriptionPeriod(new Date(), null) : null;
        Receipt receipt = new Receipt(sku, itemType, UUID.randomUUID().toString(), period);
        // Consumables are used up at once, so they are not kept as owned
        if (itemType != Item.ItemType.CONSUMABLE) {
            Map<String, Receipt> receipts = _receiptsByUser.get(userId);
            if (receipts == null) {
                receipts = new LinkedHashMap<String, Receipt>();
                _receiptsByUser.put(userId, receipts);
            }
            receipts.put(sku, receipt);
        }
        return receipt;
    }

    private static String nextRequestId() {
        return String.valueOf(REQUEST_IDS.incrementAndGet());
    }

    private static void answer(final Answer answer) {
        final PurchasingObserver observer;
        synchronized (PurchasingManager.class) {
            observer = _observer;
        }
        if (observer == null) {
            // Nobody to answer to
            return;
        }
        STORE.execute(new Runnable() {
            @Override
            public void run() {
                answer.deliver(observer);
            }
        });
    }

    private abstract static class Answer {
        abstract void deliver(PurchasingObserver observer);
    }
}
