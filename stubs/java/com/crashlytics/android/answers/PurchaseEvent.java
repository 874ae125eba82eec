package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Answers SDK's PurchaseEvent, which is not served by any registry. The setters
 * return this, as the real builder does.
 */
public class PurchaseEvent {

    private Currency currency;
    private String itemName;
    private BigDecimal itemPrice;
    private boolean success;

    /**
     * Only these four setters exist here; the SDK's putItemId and putItemType are absent.
     */
    public PurchaseEvent putCurrency(Currency currency) {
        this.currency = currency;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        this.itemPrice = itemPrice;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "PurchaseEvent{currency=" + currency + ", itemName='" + itemName + "', itemPrice="
                + itemPrice + ", success=" + success + "}";
    }
}
