/*
 * Static helpers that send app-open, sign-up and purchase events to Crashlytics Answers. Each
 * builds an event and wraps the Answers call so an IllegalStateException is printed instead of
 * reaching the caller.
 */
package com.lorderel.app;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SignUpEvent;

import java.math.BigDecimal;
import java.util.Currency;

public class FabricLogManager {

    public static final String ITEM_NAME_ACTIVATE_CLUB_PLAN = "ACTIVATE_CLUB_PLAN";

    public static final String ITEM_NAME_NEW_RENTAL = "NEW_RENTAL";

    public static final String EVENT_APP_OPEN = "App open";

    public static void logAppOpen() {
        CustomEvent customEvent = new CustomEvent(EVENT_APP_OPEN);
        try {
            Answers.getInstance().logCustom(customEvent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void logRegistration(boolean success) {
        SignUpEvent signUpEvent = new SignUpEvent();
        // Sign-ups always carry the same method string, plus the caller's success flag.
        signUpEvent.putMethod("Android_App");
        signUpEvent.putSuccess(success);
        try {
            Answers.getInstance().logSignUp(signUpEvent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void logPurchase(String itemName, String itemPrice, boolean success) {
        // Everything except digits and dots is stripped before parsing, so "$12.99" becomes
        // "12.99". itemPrice must not be null, because this runs outside the try.
        itemPrice = itemPrice.replaceAll("[^\\d.]", "");
        try {
            // An empty or malformed result, such as "Free" becoming "", makes BigDecimal throw;
            // the outer catch prints it and no event is logged.
            BigDecimal price = new BigDecimal(itemPrice);
            PurchaseEvent purchaseEvent = new PurchaseEvent();
            // The currency is always USD, whatever symbol the price text carried.
            purchaseEvent.putCurrency(Currency.getInstance("USD"));
            purchaseEvent.putItemName(itemName);
            purchaseEvent.putItemPrice(price);
            purchaseEvent.putSuccess(success);
            try {
                Answers.getInstance().logPurchase(purchaseEvent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
