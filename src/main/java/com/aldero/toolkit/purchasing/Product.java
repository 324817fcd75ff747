package com.aldero.toolkit.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product (one SKU) with the price and description the store shows for it.
 */
public class Product {

    public enum Type {
        SINGLE, SUBSCRIPTION
    }

    public final String id;
    // Formatted price, including the currency sign, as the store displays it
    public final String price;
    // The price in micro-units, where 1,000,000 micro-units is one currency unit
    public final String priceAmountMicros;
    // ISO 4217 currency code for price
    public final String priceCurrencyCode;
    public final String description;

    public Product(final String id, final String price, final String priceAmountMicros,
                   final String priceCurrencyCode, final String description) {
        this.id = id;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.description = description;
    }

    /**
     * Builds a product from the store's SKU details JSON. Missing keys give null, except the id.
     */
    public Product(final String skuDetailsJson) throws JSONException {
        JSONObject obj = new JSONObject(skuDetailsJson);
        // getString throws when productId is missing, so getProducts skips that entry.
        id = obj.getString("productId");
        price = optString(obj, "price");
        priceAmountMicros = optString(obj, "price_amount_micros");
        priceCurrencyCode = optString(obj, "price_currency_code");
        description = optString(obj, "description");
    }

    private static String optString(JSONObject obj, String key) {
        // isNull is true for a missing key as well as for a JSON null, so both give null.
        return obj.isNull(key) ? null : obj.optString(key);
    }

    @Override
    public String toString() {
        return "Product[" + id + ", " + price + ", " + priceAmountMicros + " " + priceCurrencyCode + "]";
    }
}
