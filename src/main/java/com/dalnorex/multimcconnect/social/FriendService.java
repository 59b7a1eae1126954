/*
 * Holds the client's view of the social service as one shared instance and keeps it current by
 * polling. A client tick handler calls refreshNow about every 100 ticks. refreshNow posts
 * presence, then fetches the state snapshot, stores it and pushes notifications not seen before to
 * the overlay. User actions call FriendWebClient, then trigger a refresh when the call succeeds.
 * socialState, activeConversation, the seen-id set and the in-flight flag are written from HTTP
 * completion callbacks. The one screen change is posted back to the game thread with execute.
 */
package com.dalnorex.multimcconnect.social;

import com.dalnorex.multimcconnect.client.BannedScreen;
import com.dalnorex.multimcconnect.client.HostedWorldState;
import com.dalnorex.multimcconnect.client.JoinMultiMCScreen;
import com.dalnorex.multimcconnect.client.MultiMCBanState;
import com.dalnorex.multimcconnect.client.SocialNotificationOverlay;
import com.dalnorex.multimcconnect.client.TunnelJoiner;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FriendService {
    /**
     * The static event handlers reach all state through this one instance.
     */
    private static final FriendService INSTANCE = new FriendService();

    /**
     * 100 ticks is 5 seconds at 20 ticks per second, which matches the 50 ms wall-clock ticks used
     * when no world is loaded.
     */
    private static final long REFRESH_INTERVAL_TICKS = 100L;

    private FriendModels.SocialState socialState = new FriendModels.SocialState();
    /**
     * Starts as an empty immutable list; loadConversation replaces it and logout resets it.
     */
    private List<FriendModels.MessageView> activeConversation = List.of();
    /**
     * Ids are never removed, so a notification that remains in later snapshots is pushed to the
     * overlay only once per session.
     */
    private final Set<String> seenNotificationIds = new HashSet<>();
    /**
     * Long.MIN_VALUE marks "never refreshed", which forces a refresh on the first qualifying tick.
     */
    private long lastRefreshTick = Long.MIN_VALUE;
    /**
     * Set before the requests start and cleared in the completion callback, so at most one refresh
     * chain runs at a time; extra calls in between are dropped, not queued.
     */
    private boolean refreshInFlight;

    private FriendService() {
    }

    public static FriendService get() {
        return INSTANCE;
    }

    public FriendModels.SocialState state() {
        return socialState;
    }

    public List<FriendModels.MessageView> activeConversation() {
        return activeConversation;
    }

    /**
     * Does nothing without a logged-in user or while a refresh is running. The server key is the
     * normalized name, while the raw name is sent as the display name.
     */
    public void refreshNow() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.m_91094_() == null) {
            return;
        }
        if (refreshInFlight) {
            return;
        }
        String username = normalizeName(minecraft.m_91094_().m_92546_());
        if (username.isBlank()) {
            return;
        }
        // A blank name after normalization (for example, all punctuation) skips the refresh
        // entirely.
        refreshInFlight = true;
        // A failed presence update is ignored so the state fetch still runs.
        FriendWebClient.sendPresence(username, minecraft.m_91094_().m_92546_(),
                        currentActivityState(minecraft), currentActivityDetail(minecraft), HostedWorldState.serverName())
                .exceptionally(error -> null)
                .thenCompose(ignored -> FriendWebClient.fetchState(username))
                .whenComplete((state, error) -> {
                    refreshInFlight = false;
                    if (error != null || state == null) {
                        if (error != null) {
                            // throwIfError's message arrives wrapped by the future, so rootMessage
                            // unwraps one level before the ban check.
                            String msg = rootMessage(error);
                            if (MultiMCBanState.isBanMessage(msg)) {
                                MultiMCBanState.setBanned(msg);
                                // The screen change is posted to the game thread because this
                                // callback runs on an HTTP thread; the current screen is kept as
                                // the parent.
                                minecraft.execute(() -> minecraft.m_91152_(new BannedScreen(minecraft.f_91080_, msg)));
                            }
                        }
                        return;
                    }
                    // Any successful fetch lifts a ban recorded earlier.
                    MultiMCBanState.clear();
                    socialState = state;
                    showNewNotifications(state);
                });
    }

    /**
     * Like the other mutations, it chains refreshNow through thenRun, so the refresh runs only
     * when the server call succeeds. Otherwise the returned future fails with the server's error
     * text.
     */
    public CompletableFuture<Void> sendRequest(String target) {
        Minecraft minecraft = Minecraft.m_91087_();
        return FriendWebClient.sendFriendRequest(normalizeName(minecraft.m_91094_().m_92546_()), normalizeName(target), minecraft.m_91094_().m_92546_())
                .thenRun(this::refreshNow);
    }

    public CompletableFuture<Void> respondRequest(String from, boolean accept) {
        return FriendWebClient.respondToRequest(currentUsername(), normalizeName(from), accept)
                .thenRun(this::refreshNow);
    }

    public CompletableFuture<Void> sendMessage(String to, String message) {
        Minecraft minecraft = Minecraft.m_91087_();
        return FriendWebClient.sendMessage(currentUsername(), normalizeName(to), minecraft.m_91094_().m_92546_(), message)
                .thenRun(this::refreshNow);
    }

    public CompletableFuture<Void> inviteFriend(String to) {
        Minecraft minecraft = Minecraft.m_91087_();
        return FriendWebClient.sendInvite(
                        currentUsername(),
                        normalizeName(to),
                        minecraft.m_91094_().m_92546_(),
                        HostedWorldState.serverName(),
                        HostedWorldState.pageUrl() + "/Connect")
                .thenRun(this::refreshNow);
    }

    public CompletableFuture<Void> removeFriend(String friend) {
        return FriendWebClient.removeFriend(currentUsername(), normalizeName(friend))
                .thenRun(this::refreshNow);
    }

    public CompletableFuture<Void> setFavorite(String friend, boolean favorite) {
        return FriendWebClient.setFavorite(currentUsername(), normalizeName(friend), favorite)
                .thenRun(this::refreshNow);
    }

    public CompletableFuture<Void> loadConversation(String friend) {
        return FriendWebClient.fetchConversation(currentUsername(), normalizeName(friend))
                .thenAccept(state -> activeConversation = state.messages == null ? List.of() : List.copyOf(state.messages));
    }

    /**
     * Unknown or already-dropped ids do nothing. Otherwise it starts joining the invite's server
     * from a new join screen and asks the server to dismiss the notification.
     */
    public void acceptInvite(String notificationId) {
        FriendModels.NotificationView notification = findNotification(notificationId);
        if (notification == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        TunnelJoiner.joinServerName(new JoinMultiMCScreen(minecraft.f_91080_), TunnelJoiner.extractServerName(notification.connectUrl));
        dismissNotification(notificationId);
    }

    /**
     * For callers that hold only the link; the first game-invite notification with the exact same
     * URL is dismissed, if one is present.
     */
    public void acceptInviteUrl(String connectUrl) {
        Minecraft minecraft = Minecraft.m_91087_();
        TunnelJoiner.joinServerName(new JoinMultiMCScreen(minecraft.f_91080_), TunnelJoiner.extractServerName(connectUrl));
        dismissInviteByUrl(connectUrl);
    }

    public void declineInvite(String notificationId) {
        dismissNotification(notificationId);
    }

    public void declineInviteUrl(String connectUrl) {
        dismissInviteByUrl(connectUrl);
    }

    /**
     * The returned future is discarded, so a failed response is not reported to the command user.
     */
    public void acceptRequestFromNotification(String from) {
        respondRequest(from, true);
    }

    public void denyRequestFromNotification(String from) {
        respondRequest(from, false);
    }

    private void dismissNotification(String id) {
        // Relies on the follow-up refresh to drop the notification from socialState; the local
        // list is not edited.
        FriendWebClient.dismissNotification(currentUsername(), id).thenRun(this::refreshNow);
    }

    private FriendModels.NotificationView findNotification(String id) {
        for (FriendModels.NotificationView notification : socialState.notifications) {
            if (notification.id.equals(id)) {
                return notification;
            }
        }
        return null;
    }

    private void dismissInviteByUrl(String connectUrl) {
        if (connectUrl == null || connectUrl.isBlank()) {
            return;
        }
        for (FriendModels.NotificationView notification : socialState.notifications) {
            // Matches on both type and exact URL string, so other notification types sharing a URL
            // are never dismissed here.
            if ("game-invite".equals(notification.type) && connectUrl.equals(notification.connectUrl)) {
                dismissNotification(notification.id);
                return;
            }
        }
    }

    private void showNewNotifications(FriendModels.SocialState state) {
        Minecraft minecraft = Minecraft.m_91087_();
        // When no player exists yet, the ids are not recorded either, so these notifications are
        // shown on a later refresh once a player is present.
        if (minecraft.f_91074_ == null) {
            return;
        }
        for (FriendModels.NotificationView notification : state.notifications) {
            // Set.add returns false for an id already seen, which skips repeats across refreshes.
            if (!seenNotificationIds.add(notification.id)) {
                continue;
            }
            SocialNotificationOverlay.push(notification);
        }
    }

    /**
     * Reports "menu" with no world loaded, "hosting" or "singleplayer" for an integrated server
     * depending on HostedWorldState, and "multiplayer" otherwise.
     */
    private static String currentActivityState(Minecraft minecraft) {
        if (minecraft.f_91073_ == null) {
            return "menu";
        }
        if (minecraft.m_91091_()) {
            return HostedWorldState.hasHostedSession() ? "hosting" : "singleplayer";
        }
        return "multiplayer";
    }

    /**
     * Without a world, the detail depends only on whether the current screen is a pause screen.
     * Otherwise it uses the integrated server's world name, then the connected server entry's name
     * field, then a fixed fallback.
     */
    private static String currentActivityDetail(Minecraft minecraft) {
        if (minecraft.f_91073_ == null) {
            return minecraft.f_91080_ instanceof PauseScreen ? "Paused" : "Main menu";
        }
        if (minecraft.m_91091_() && minecraft.m_91092_() != null) {
            return minecraft.m_91092_().m_129910_().m_5462_();
        }
        if (minecraft.m_91089_() != null) {
            return minecraft.m_91089_().f_105362_;
        }
        return "In another world";
    }

    private static String normalizeName(String value) {
        // Trims, lowercases with Locale.ROOT and removes every character outside a-z, 0-9 and
        // underscore. Example: " Steve-01 " becomes "steve01", and null becomes "".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
    }

    private String currentUsername() {
        return normalizeName(Minecraft.m_91087_().m_91094_().m_92546_());
    }

    private static String rootMessage(Throwable error) {
        // Unwraps only one level. The CompletionException from a failed future gives its
        // IllegalStateException here, and a null message falls back to the exception's simple
        // class name.
        Throwable current = error.getCause() != null ? error.getCause() : error;
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the check runs once per tick and not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.m_91094_() == null) {
            return;
        }
        // Polling is skipped when there is neither a world nor a screen open.
        if (minecraft.f_91073_ == null && minecraft.f_91080_ == null) {
            return;
        }
        // World time and wall-clock ticks use different scales, so a tick below the last one also triggers a refresh.
        long tick = minecraft.f_91073_ != null ? minecraft.f_91073_.m_46467_() : System.currentTimeMillis() / 50L;
        // Example: with the last refresh at 1000, tick 1050 returns early and tick 1100 refreshes.
        // A tick below 1000, as after switching clocks, also refreshes.
        if (INSTANCE.lastRefreshTick != Long.MIN_VALUE && tick >= INSTANCE.lastRefreshTick
                && tick - INSTANCE.lastRefreshTick < REFRESH_INTERVAL_TICKS) {
            return;
        }
        // The tick is recorded before refreshNow, so a refresh dropped as in-flight or blank still
        // waits a full interval.
        INSTANCE.lastRefreshTick = tick;
        INSTANCE.refreshNow();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears hosting info and the open conversation; the social snapshot and seen ids are
        // kept.
        HostedWorldState.clear();
        INSTANCE.activeConversation = List.of();
    }
}
