/*
 * Holds the name and share URL of the current hosted session in volatile static fields readable
 * from any thread; null inputs are stored as empty strings, and a session counts as present only
 * when both values are non-blank.
 */
package com.dalnorex.multimcconnect.client;

public final class HostedWorldState {
    private static volatile String serverName = "";
    private static volatile String pageUrl = "";

    private HostedWorldState() {
    }

    public static void setHostedSession(String nextServerName, String nextPageUrl) {
        serverName = nextServerName == null ? "" : nextServerName;
        pageUrl = nextPageUrl == null ? "" : nextPageUrl;
    }

    public static void clear() {
        serverName = "";
        pageUrl = "";
    }

    public static String serverName() {
        return serverName;
    }

    public static String pageUrl() {
        return pageUrl;
    }

    public static boolean hasHostedSession() {
        return !serverName.isBlank() && !pageUrl.isBlank();
    }
}
