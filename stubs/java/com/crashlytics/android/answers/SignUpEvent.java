package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers SDK's SignUpEvent, which is not served by any registry. The setters
 * return this, as the real builder does.
 */
public class SignUpEvent {

    private String method;
    private boolean success;

    public SignUpEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent{method='" + method + "', success=" + success + "}";
    }
}
