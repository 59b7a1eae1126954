/*
 * Declares the mod's Forge config keys (the website base URL and four chat display toggles) and
 * exposes typed static getters and setters for them. build() creates every ConfigValue field and
 * SPEC, so it must run before any accessor; until then those fields are null. Each setter writes
 * its value and then saves through SPEC right away. The URL is normalized the same way when it is
 * read and when it is written, so callers can append paths that begin with "/".
 */
package com.dalnorex.multimcconnect.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ConnectConfig {
    /**
     * Assigned only by build(); save() skips writing while it is still null.
     */
    public static ForgeConfigSpec SPEC;

    public static ForgeConfigSpec.ConfigValue<String> WEBSITE_URL;
    public static ForgeConfigSpec.BooleanValue CHAT_SHOW_TIMESTAMPS;
    public static ForgeConfigSpec.BooleanValue CHAT_COMPACT_MODE;
    public static ForgeConfigSpec.BooleanValue CHAT_POPUP_NOTIFICATIONS;
    public static ForgeConfigSpec.BooleanValue CHAT_NOTIFICATION_SOUND;

    private ConnectConfig() {
    }

    /**
     * Keys are grouped into "website" and "chat" sections by push/pop, so each pop must match its
     * push or later keys land in the wrong section.
     */
    public static ForgeConfigSpec build() {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("website");
        WEBSITE_URL = builder.comment("Base URL for the MultiMC website. Do not include a trailing slash.")
                .define("websiteUrl", "https://connect-site.example");
        builder.pop();

        builder.push("chat");
        CHAT_SHOW_TIMESTAMPS = builder.comment("Show relative timestamps like 2m ago in friend chat.")
                .define("showTimestamps", true);
        CHAT_COMPACT_MODE = builder.comment("Use a tighter chat layout in the friends screen.")
                .define("compactMode", false);
        CHAT_POPUP_NOTIFICATIONS = builder.comment("Show top-right popup notifications for friend messages, invites, and requests.")
                .define("popupNotifications", true);
        CHAT_NOTIFICATION_SOUND = builder.comment("Play a sound when popup notifications appear.")
                .define("notificationSound", true);
        builder.pop();

        SPEC = builder.build();
        return SPEC;
    }

    /**
     * A null or blank stored value falls back to the default base URL. Otherwise the regex strips
     * every trailing slash, so a value ending in "//" loses both and ".../api" can be appended
     * safely.
     */
    public static String websiteUrl() {
        String value = WEBSITE_URL.get();
        if (value == null || value.isBlank()) {
            return "https://connect-site.example";
        }
        return value.replaceAll("/+$", "");
    }

    public static boolean showTimestamps() {
        return CHAT_SHOW_TIMESTAMPS.get();
    }

    public static boolean compactMode() {
        return CHAT_COMPACT_MODE.get();
    }

    public static boolean popupNotifications() {
        return CHAT_POPUP_NOTIFICATIONS.get();
    }

    public static boolean notificationSound() {
        return CHAT_NOTIFICATION_SOUND.get();
    }

    /**
     * Applies the same normalization as websiteUrl() before storing, so the saved file never keeps
     * trailing slashes.
     */
    public static void setWebsiteUrl(String value) {
        String normalized = value == null || value.isBlank() ? "https://connect-site.example" : value.replaceAll("/+$", "");
        WEBSITE_URL.set(normalized);
        save();
    }

    public static void setShowTimestamps(boolean value) {
        CHAT_SHOW_TIMESTAMPS.set(value);
        save();
    }

    public static void setCompactMode(boolean value) {
        CHAT_COMPACT_MODE.set(value);
        save();
    }

    public static void setPopupNotifications(boolean value) {
        CHAT_POPUP_NOTIFICATIONS.set(value);
        save();
    }

    public static void setNotificationSound(boolean value) {
        CHAT_NOTIFICATION_SOUND.set(value);
        save();
    }

    /**
     * The null guard lets setters run before build() without throwing, though nothing is persisted
     * then.
     */
    private static void save() {
        if (SPEC != null) {
            SPEC.save();
        }
    }
}
