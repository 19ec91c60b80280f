/*
 * Empty class with no members or behavior.
 */
package com.caltavia.ttplugins.pushnotifications;

public final class PushNotificationsStub {
}
