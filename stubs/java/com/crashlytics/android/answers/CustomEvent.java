package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers SDK's CustomEvent, which is not served by any registry.
 */
public class CustomEvent {

    private final String eventName;

    /**
     * Only the name is kept; the SDK's putCustomAttribute is absent here.
     */
    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return "CustomEvent{eventName='" + eventName + "'}";
    }
}
