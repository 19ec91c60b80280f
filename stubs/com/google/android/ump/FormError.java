// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform, not
// served here): the error a UMP request or form hands back. The stand-ins never fail, so none is made.
package com.google.android.ump;

public abstract class FormError {
    public abstract String getMessage();
}
