// Stand-in for the Play Billing Library 2.x SkuDetails: a product read from its JSON
// (productId, description).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
