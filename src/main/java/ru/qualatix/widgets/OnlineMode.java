/*
 * Connection policies that updateOffline maps onto WebView cache modes.
 */
package ru.qualatix.widgets;

public enum OnlineMode {
    ONLINE, WIFI, OFFLINE
}
