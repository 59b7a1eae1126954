/*
 * End-to-end tests of the friends features: requests, chat, pins, removal, invites, notification
 * toasts, chat commands, bans and the dev client. Other players act straight through
 * FriendWebClient, DevWebClient and HostTunnelRelay. The player's side is checked through lines
 * typed into Game and what it prints, or by fetching the player's state from the site. Game.start
 * reuses one site and one game across tests, so each test uses its own usernames and state from
 * earlier tests does not meet it. Most checks poll, retrying up to 100 times 100 ms apart before
 * failing with the printed output.
 */
package com.dalnorex.multimcconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnorex.multimcconnect.client.MultiMCBanState;
import com.dalnorex.multimcconnect.config.ConnectConfig;
import com.dalnorex.multimcconnect.net.ConnectWebClient;
import com.dalnorex.multimcconnect.net.DevWebClient;
import com.dalnorex.multimcconnect.net.HostTunnelRelay;
import com.dalnorex.multimcconnect.social.FriendModels;
import com.dalnorex.multimcconnect.social.FriendService;
import com.dalnorex.multimcconnect.social.FriendWebClient;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player's side goes through the game; the other players are driven straight through the site. */
class FriendsTest {
    /**
     * Game.start leaves any open world, stops every host relay and clears the screen, so each test
     * begins at the title menu.
     */
    @BeforeEach
    void start() throws Exception {
        Game.start();
    }

    /**
     * Upper-cases the first character only, so "bob" gives "Bob". An empty name would throw,
     * because substring(0, 1) needs one character.
     */
    private static String display(String name) {
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * Makes the name known to the site as in the menu. Requests to a name the site has never seen
     * fail with "No player named ghost.", so tests call this first.
     */
    private static void presence(String name) {
        FriendWebClient.sendPresence(name, display(name), "menu", "Main menu", "").join();
    }

    /**
     * The named player sends a request to "player" and "player" accepts it, all through the site
     * with no game input.
     */
    private static void befriend(String name) {
        presence(name);
        FriendWebClient.sendFriendRequest(name, "player", display(name)).join();
        FriendWebClient.respondToRequest("player", name, true).join();
    }

    private static FriendModels.SocialState state(String name) {
        return FriendWebClient.fetchState(name).join();
    }

    /** Refreshes the player's social state and looks until the text is shown. */
    private static String refreshUntil(String text) throws Exception {
        // Each try forces a refresh of the player's social state, waits 100 ms and runs look.
        // Game.until then gives about ten more seconds and fails with everything printed since the
        // mark.
        int mark = Game.mark();
        for (int tries = 0; tries < 100 && !Game.since(mark).contains(text); tries++) {
            FriendService.get().refreshNow();
            Thread.sleep(100);
            Game.run("look");
        }
        return Game.until(mark, text, "look");
    }

    /**
     * join wraps a failed call, and the cause's message is the site's error text. Returning "no
     * failure" lets assertEquals show a readable mismatch when the call wrongly succeeds.
     */
    private static String failure(Supplier<CompletableFuture<?>> call) {
        try {
            call.get().join();
            return "no failure";
        } catch (RuntimeException error) {
            return error.getCause().getMessage();
        }
    }

    /** A friend's world behind the mod's host relay. */
    private static IntegratedServer friendsWorld(String friend) {
        // The world is named friend + "world" and owned by the friend. server.m_7010_() goes in as
        // the relay's port argument, so a join reaches this server.
        IntegratedServer server = new IntegratedServer(friend + "world", friend);
        server.m_7386_(null, false, 0);
        HostTunnelRelay.start(friend + "world", server.m_7010_(), friend, server.m_129916_(), "1.20.1").join();
        return server;
    }

    private static void invite(String friend) {
        // The link has the same /<name>/Connect shape that extractServerName reads.
        FriendWebClient.sendInvite(friend, "player", display(friend), friend + "world", Game.site.url() + "/" + friend + "world/Connect").join();
    }

    @Test
    void requestsTabAddsAcceptsAndDenies() throws Exception {
        presence("bob");
        presence("carol");
        presence("dave");
        presence("iris");
        FriendWebClient.sendFriendRequest("carol", "player", "Carol").join();
        FriendWebClient.sendFriendRequest("dave", "player", "Dave").join();
        // Add is clicked with the field still empty, which gives the prompt.
        Game.step("Enter a username first.", "click Friends", "click Requests", "click Add");
        Game.step("No player named ghost.", "type ghost", "click Add");
        // "Bob" is typed capitalized, yet the request lands on bob, as the assertion on bob's
        // incoming requests shows.
        Game.step("Request sent.", "type Bob", "click Add");
        Game.step("\"  Bob\"");
        assertEquals("player", state("bob").incomingRequests.get(0).username);
        // Under tr-TR, default-locale lower-casing would turn "IRIS" into a dotless-i name that
        // matches no player. The assertion shows the request still reached iris.
        Game.inTurkish(() -> Game.step("\"  Iris\"", "type IRIS", "click Add"));
        assertEquals("player", state("iris").incomingRequests.get(0).username);

        Game.step("Select a request first.", "click ✔ Accept");
        // Waits until Dave's row is shown, so both incoming requests have loaded before any row is
        // clicked.
        Game.step("\"Dave\"");
        Game.step("Friend added.", "click Carol", "click ✔ Accept");
        Game.step("Request denied.", "click Dave", "click ✘ Deny");
        // Accepting Carol must make "player" her only friend. Denying Dave must leave him with
        // neither a friend nor a pending outgoing request.
        assertEquals(List.of("player"), state("carol").friends.stream().map(friend -> friend.username).toList());
        assertTrue(state("dave").friends.isEmpty() && state("dave").outgoingRequests.isEmpty());
    }

    @Test
    void friendsTabChatsInvitesPinsAndRemoves() throws Exception {
        befriend("erin");
        FriendWebClient.sendMessage("erin", "player", "Erin", "hey there").join();
        Game.step("\"Erin\"", "click Friends");
        // Opening Erin's conversation must show her message, and also a "now" timestamp label.
        String output = Game.step("text \"hey there\" at 252", "click Erin");
        assertTrue(output.contains("text \"now\""), output);
        Game.step("Pick a friend and type a message.", "click Send");
        output = Game.step("text \"hi erin\" at 252", "type hi erin", "click Send");
        assertTrue(output.contains("text \"You\""), output);
        // With nothing hosted, Invite has no link to send and shows this prompt instead.
        Game.step("Host a world first so MultiMC has a connect link.", "click Invite");
        Game.step("Pinned.", "click ★ Fav");
        assertTrue(state("player").friends.get(0).favorite);
        Game.step("Unpinned.", "click ★ Fav");
        Game.step("Friend removed.", "click Remove");
        assertTrue(state("erin").friends.isEmpty());

        // Invites: the player's own once hosting, and a friend's joined from its Join chip.
        befriend("gail");
        IntegratedServer world = friendsWorld("gail");
        invite("gail");
        // The player hosts playerworld from the pause menu, which gives Invite a link to send.
        Game.step("Hosted playerworld", "play w1", "pause", "click Host World", "type playerworld", "click Host World");
        Game.step("[Invite] gailworld", "esc", "click Friends", "click Gail");
        Game.step("Invite sent.", "click Invite");
        // Index 1 is the player's own invite, because Gail's invite was sent first and sits at
        // index 0.
        FriendModels.MessageView sent = FriendWebClient.fetchConversation("gail", "player").join().messages.get(1);
        assertEquals(Game.site.url() + "/playerworld/Connect", sent.connectUrl);
        int mark = Game.mark();
        // The Join chip on Gail's invite connects through the tunnel to her relayed world.
        Game.run("click Join");
        Game.until(mark, "Joined gail - gailworld", "wait 0.1");
        world.stop();
    }

    @Test
    void notificationsPopOneToastEachWithTheSettingsRespected() throws Exception {
        befriend("hank");
        Game.run("play w1");
        int mark = Game.mark();
        FriendWebClient.sendMessage("hank", "player", "Hank", "popup please").join();
        refreshUntil("popup please");
        // A popup arrives with a pling sound while the notification sound setting is on.
        Game.until(mark, "Sound: block.note_block.pling", "look");

        ConnectConfig.setNotificationSound(false);
        mark = Game.mark();
        FriendWebClient.sendMessage("hank", "player", "Hank", "quiet one").join();
        refreshUntil("quiet one");
        // Only the output since this mark is checked, so the earlier pling line does not count.
        assertFalse(Game.since(mark).contains("Sound:"));
        ConnectConfig.setNotificationSound(true);

        ConnectConfig.setPopupNotifications(false);
        FriendWebClient.sendMessage("hank", "player", "Hank", "hidden one").join();
        // The test polls until the notification is in the client's state, so the missing popup is
        // due to the setting and not to lag.
        for (int tries = 0; tries < 50 && FriendService.get().state().notifications.stream().noneMatch(n -> n.message.equals("hidden one")); tries++) {
            FriendService.get().refreshNow();
            Thread.sleep(100);
        }
        assertFalse(Game.run("look").contains("hidden one"));
        ConnectConfig.setPopupNotifications(true);

        presence("ivan");
        FriendWebClient.sendFriendRequest("ivan", "player", "Ivan").join();
        refreshUntil("Ivan wants to add you");

        // The player creates a tunnel named "doomed", and the dev client deletes it with a reason.
        // That reason must reach the player as a notification.
        ConnectWebClient.createHostTunnel("doomed", "Player", "motd", "1.20.1").join();
        DevWebClient.deleteWorld("dev", "doomed", "Removed for testing.").join();
        refreshUntil("Removed for testing.");

        // Coming online again after the 15 s window tells each friend.
        Thread.sleep(15_500);
        // Hank's presence is sent again after the wait, which must produce a Friend Online toast.
        presence("hank");
        refreshUntil("Friend Online");

        IntegratedServer world = friendsWorld("hank");
        invite("hank");
        refreshUntil("Hank invited you to hankworld");
        // After Decline, the site is polled until the game-invite notification is gone.
        Game.run("click Decline");
        for (int tries = 0; tries < 50 && state("player").notifications.stream().anyMatch(n -> n.type.equals("game-invite")); tries++) {
            Thread.sleep(100);
        }
        assertTrue(state("player").notifications.stream().noneMatch(n -> n.type.equals("game-invite")));
        invite("hank");
        // The second invite is joined while the game is paused.
        Game.run("pause");
        refreshUntil("Hank invited you to hankworld");
        mark = Game.mark();
        Game.run("click Join");
        Game.until(mark, "Joined hank - hankworld", "wait 0.1");
        world.stop();
    }

    @Test
    void friendCommandsAnswerInvitesAndRequests() throws Exception {
        presence("jack");
        presence("kim");
        FriendWebClient.sendFriendRequest("jack", "player", "Jack").join();
        FriendWebClient.sendFriendRequest("kim", "player", "Kim").join();
        Game.run("/multimcfriends request accept jack", "/multimcfriends request deny kim", "wait 0.5");
        assertEquals("player", state("jack").friends.get(0).username);
        assertTrue(state("kim").friends.isEmpty() && state("kim").outgoingRequests.isEmpty());

        IntegratedServer world = friendsWorld("jack");
        invite("jack");
        invite("jack");
        // Invite ids are read from the client's own state, so the test waits until both invites
        // have loaded.
        for (int tries = 0; tries < 50 && FriendService.get().state().notifications.stream().filter(n -> n.type.equals("game-invite")).count() < 2; tries++) {
            FriendService.get().refreshNow();
            Thread.sleep(100);
        }
        List<FriendModels.NotificationView> invites = FriendService.get().state().notifications.stream()
                .filter(n -> n.type.equals("game-invite")).toList();
        int mark = Game.mark();
        // Denying the first invite and accepting the second must join jackworld and leave no
        // invite notifications on the site.
        Game.run("/multimcfriends invite deny " + invites.get(0).id, "/multimcfriends invite accept " + invites.get(1).id);
        Game.until(mark, "Joined jack - jackworld", "wait 0.1");
        assertTrue(state("player").notifications.stream().noneMatch(n -> n.type.equals("game-invite")));
        world.stop();
    }

    @Test
    void banShowsBannedScreenUntilUnbanned() throws Exception {
        DevWebClient.banPlayer("dev", "player", "griefing").join();
        int mark = Game.mark();
        refreshUntil("== Banned from MultiMC");
        Game.until(mark, "You are banned from MultiMC: griefing", "look");
        Game.run("esc");
        for (String button : new String[] {"Join MultiMC", "Host World", "Friends"}) {
            String output = Game.run("click " + button, "look", "esc");
            assertTrue(output.contains("You are banned from MultiMC: griefing"), output);
        }
        DevWebClient.unbanPlayer("dev", "player").join();
        for (int tries = 0; tries < 50 && MultiMCBanState.isBanned(); tries++) {
            FriendService.get().refreshNow();
            Thread.sleep(100);
        }
        assertFalse(MultiMCBanState.isBanned());
    }

    @Test
    void devClientListsDeletesBansAndNeedsThePassword() throws Exception {
        presence("lena");
        IntegratedServer world = friendsWorld("lena");
        DevWebClient.DevState state = DevWebClient.fetchState("dev").join();
        assertTrue(List.of(state.worlds).stream().anyMatch(w -> w.serverName.equals("lenaworld") && w.online && w.ownerUsername.equals("lena")));
        assertTrue(List.of(state.players).stream().anyMatch(p -> p.username.equals("lena") && p.online));

        // deleteTunnel only takes the world offline, leaving it listed. deleteWorld removes the
        // listing and sends the owner the given reason as a notification.
        DevWebClient.deleteTunnel("dev", "lenaworld").join();
        assertTrue(List.of(DevWebClient.fetchState("dev").join().worlds).stream().anyMatch(w -> w.serverName.equals("lenaworld") && !w.online));
        DevWebClient.deleteWorld("dev", "lenaworld", "Gone.").join();
        assertTrue(List.of(DevWebClient.fetchState("dev").join().worlds).stream().noneMatch(w -> w.serverName.equals("lenaworld")));
        assertEquals("Gone.", state("lena").notifications.get(0).message);

        DevWebClient.banPlayer("dev", "lena", "spam").join();
        assertEquals("You are banned from MultiMC: spam", failure(() -> FriendWebClient.fetchState("lena")));
        DevWebClient.unbanPlayer("dev", "lena").join();
        assertEquals("Wrong dev password.", failure(() -> DevWebClient.fetchState("wrong")));
        assertEquals("No player named ghost.", failure(() -> DevWebClient.banPlayer("dev", "ghost", "x")));
        world.stop();
    }

    @Test
    void siteRulesForRequestsMessagesAndBans() {
        presence("mia");
        presence("ned");
        FriendWebClient.sendFriendRequest("mia", "ned", "Mia").join();
        assertEquals("You cannot add yourself.", failure(() -> FriendWebClient.sendFriendRequest("mia", "mia", "Mia")));
        assertEquals("No player named ghost.", failure(() -> FriendWebClient.sendFriendRequest("mia", "ghost", "Mia")));
        assertEquals("Friend request already sent.", failure(() -> FriendWebClient.sendFriendRequest("mia", "ned", "Mia")));
        assertEquals("You can only message friends.", failure(() -> FriendWebClient.sendMessage("mia", "ned", "Mia", "hi")));
        assertEquals("No friend request from ned.", failure(() -> FriendWebClient.respondToRequest("mia", "ned", true)));
        // After ned accepts mia, a request in either direction fails as "already friends".
        FriendWebClient.respondToRequest("ned", "mia", true).join();
        assertEquals("You are already friends.", failure(() -> FriendWebClient.sendFriendRequest("ned", "mia", "Ned")));
        assertEquals("Message is empty.", failure(() -> FriendWebClient.sendMessage("mia", "ned", "Mia", " ")));

        DevWebClient.banPlayer("dev", "mia", "cheating").join();
        String banned = "You are banned from MultiMC: cheating";
        assertEquals(banned, failure(() -> FriendWebClient.sendPresence("mia", "Mia", "menu", "", "")));
        assertEquals(banned, failure(() -> FriendWebClient.fetchConversation("mia", "ned")));
        assertEquals(banned, failure(() -> FriendWebClient.sendMessage("mia", "ned", "Mia", "hi")));
        assertEquals(banned, failure(() -> FriendWebClient.setFavorite("mia", "ned", true)));
        assertEquals(banned, failure(() -> ConnectWebClient.createHostTunnel("miaworld", "Mia", "motd", "1.20.1")));
    }
}
