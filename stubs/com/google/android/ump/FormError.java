// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform, not
// served here): the error a UMP request or form hands back.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
