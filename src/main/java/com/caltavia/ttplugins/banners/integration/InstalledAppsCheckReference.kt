package com.caltavia.ttplugins.banners.integration

/**
 * Tells whether the app with the given bundle id is installed on this device.
 */
typealias InstalledAppsCheckReference = (String) -> Boolean
