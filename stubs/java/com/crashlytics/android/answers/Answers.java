package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers SDK (Fabric analytics), which is not served by any registry. Events are
 * not sent anywhere; the last one of each kind is kept.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    private CustomEvent lastCustomEvent;
    private SignUpEvent lastSignUpEvent;
    private PurchaseEvent lastPurchaseEvent;

    /**
     * This works without Fabric.with, unlike the SDK, which fetches the Answers kit from Fabric.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        lastCustomEvent = event;
    }

    public void logSignUp(SignUpEvent event) {
        lastSignUpEvent = event;
    }

    public void logPurchase(PurchaseEvent event) {
        lastPurchaseEvent = event;
    }
}
