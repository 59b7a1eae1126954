/*
 * Process-wide ban flag and reason kept in volatile statics: setBanned supplies a default reason
 * for null, clear resets both, and isBanMessage detects a ban by a case-insensitive search for
 * "banned from multimc" in a message.
 */
package com.dalnorex.multimcconnect.client;

public final class MultiMCBanState {
    private static volatile boolean banned;
    private static volatile String reason = "";

    private MultiMCBanState() {
    }

    public static boolean isBanned() {
        return banned;
    }

    public static String reason() {
        return reason;
    }

    public static void setBanned(String message) {
        banned = true;
        reason = message == null ? "You are banned from MultiMC." : message;
    }

    public static void clear() {
        banned = false;
        reason = "";
    }

    public static boolean isBanMessage(String message) {
        return message != null && message.toLowerCase().contains("banned from multimc");
    }
}
