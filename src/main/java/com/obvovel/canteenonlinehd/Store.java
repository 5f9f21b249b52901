/*
 * Purchase flow a store implements: request product data, buy, consume a receipt, and take the
 * activity results passed on by MainActivity.
 */
package com.obvovel.canteenonlinehd;

import android.content.Intent;

public interface Store {
    void requestProducts(String[] productIds);
    void purchase(String productId);
    void consume(String yourGoogleReceipt, boolean sendAdjustEvent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
