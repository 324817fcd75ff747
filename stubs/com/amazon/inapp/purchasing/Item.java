/*
 * Stand-in for the app store SDK's catalogue item (com.amazon.inapp.purchasing.Item): an SKU with
 * its type, display price and description, as the stand-in PurchasingManager's catalogue holds it.
 */
package com.amazon.inapp.purchasing;

public final class Item {

    public enum ItemType {
        CONSUMABLE, ENTITLED, SUBSCRIPTION
    }

    private final String _sku;
    private final ItemType _itemType;
    private final String _price;
    private final String _description;

    Item(String sku, ItemType itemType, String price, String description) {
        _sku = sku;
        _itemType = itemType;
        _price = price;
        _description = description;
    }

    public String getSku() {
        return _sku;
    }

    public ItemType getItemType() {
        return _itemType;
    }

    public String getPrice() {
        return _price;
    }

    public String getDescription() {
        return _description;
    }
}
