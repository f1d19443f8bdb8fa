// Stand-in for the in-app billing v3 sample helper's Inventory (see IabHelper): the items the user owns, none here.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases.keySet();
    }
}
