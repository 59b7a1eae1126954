/*
 * Draws a fixed-size friends overlay with two tabs. A left list shows friends or incoming
 * requests, and a main pane shows either the selected friend's conversation or the request
 * controls, all read from FriendService state on every frame. Drawing and mouse hit testing share
 * the same geometry through px(), py(), maxListRows() and inRowBounds(), so a row is clickable
 * only where it is drawn. Each action calls FriendService asynchronously, then hands its result
 * back through f_96541_.execute, sets statusMessage and calls m_7856_ again to rebuild the widgets
 * for the active tab. Selections are stored as usernames, not indexes, and invite chip hit boxes
 * are collected while drawing and consumed by the next click.
 */
package com.dalnorex.multimcconnect.client;

import com.dalnorex.multimcconnect.config.ConnectConfig;
import com.dalnorex.multimcconnect.social.FriendModels;
import com.dalnorex.multimcconnect.social.FriendService;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class FriendsMenuScreen extends Screen {
    private enum Tab { FRIENDS, REQUESTS }

    // ── Overlay layout ────────────────────────────────────────────────────────
    // px() uses f_96543_/2 so the panel is always centered horizontally.
    // py() is a fixed distance from screen TOP.
    private static final int TOP_Y = 4;     // px gap from top of screen
    private static final int PANEL_W = 464;
    private static final int PANEL_H = 294;
    private static final int SIDEBAR_W = 152;
    /**
     * 464 - 152 = 312 px for the main pane. Every main-pane width below (input box, add field,
     * divider) is derived from this.
     */
    private static final int MAIN_W = PANEL_W - SIDEBAR_W;
    private static final int TAB_BAR_H = 22;
    private static final int TOP_BAR_H = 30;
    private static final int FOOTER_H = 34;

    // Derived Y offsets (all relative to py())
    private static final int ROW_H = 46;
    /**
     * With the values above, content starts 22 px down, the body starts at 22 + 30 = 52, and the
     * footer starts at 294 - 34 = 260, all relative to py().
     */
    private static final int CONTENT_Y = TAB_BAR_H;
    private static final int BODY_Y = TAB_BAR_H + TOP_BAR_H;
    private static final int FOOTER_Y = PANEL_H - FOOTER_H;

    // Palette
    private static final int C_SIDEBAR = 0xFF2B2D31;
    private static final int C_SIDEBAR_HDR = 0xFF232428;
    private static final int C_MAIN = 0xFF313338;
    private static final int C_TOP_BAR = 0xFF2B2D31;
    private static final int C_TOP_BAR_EDGE = 0xFF1E1F22;
    private static final int C_FOOTER_BG = 0xFF383A40;
    private static final int C_FOOTER_EDGE = 0xFF1E1F22;
    private static final int C_ROW_HOVER = 0xFF35373C;
    private static final int C_ROW_SELECTED = 0xFF404249;
    private static final int C_DIVIDER = 0xFF1E1F22;
    private static final int C_AVATAR_ONLINE = 0xFF23A55A;
    private static final int C_AVATAR_OFFLINE = 0xFF4E5058;
    private static final int C_USERNAME = 0xFFF2F3F5;
    private static final int C_PREVIEW = 0xFF80848E;
    private static final int C_TIMESTAMP = 0xFF72767D;
    private static final int C_MSG_TEXT = 0xFFDCDDDE;
    private static final int C_SENDER_SELF = 0xFF949CF7;
    private static final int C_SENDER_OTHER = 0xFFF2F3F5;
    private static final int C_ONLINE_BADGE = 0xFF23A55A;
    private static final int C_STATUS_TEXT = 0xFFCFC1A3;
    private static final int C_HINT = 0xFF72767D;
    private static final int C_ACTIVE_TAB = 0xFF949CF7;

    /**
     * Screen shown again when the close button is pressed or when m_7379_ runs.
     */
    private final Screen parent;

    /** Vertical anchor: fixed gap from screen top (not relative to centered y). */
    private int py() { return TOP_Y; }
    /**
     * For example, a width of 854 gives 427 - 232 = 195. A screen narrower than 464 gives a
     * negative x, and the panel then extends past the left edge.
     */
    private int px() { return (f_96543_ / 2) - (PANEL_W / 2); }
    private Tab activeTab = Tab.FRIENDS;
    private EditBox addFriendBox;
    private EditBox messageInput;
    /**
     * An empty string means nothing is selected. Both selection fields stay non-null, so equals
     * and isBlank need no null checks.
     */
    private String selectedFriend = "";
    private String selectedRequest = "";
    private String statusMessage = "";
    /**
     * Index of the hovered visible row in the active tab's list, or -1. It is recomputed on every
     * mouse move and only tints a row.
     */
    private int hoveredRow = -1;
    /**
     * Rebuilt on each frame by renderFriendsPane, so only chips drawn on the latest frame can be
     * clicked. The list is ignored on the Requests tab because m_6375_ checks the tab first.
     */
    private final List<InviteAction> inviteActions = new ArrayList<>();

    public FriendsMenuScreen(Screen parent) {
        super(Component.m_237113_("Friends"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // Asks for a refresh on every rebuild. If the stored selection is no longer in the friend
        // list, for example after a removal set it to "", the first friend is picked and its
        // conversation is loaded.
        FriendService.get().refreshNow();
        if (activeTab == Tab.FRIENDS) {
            List<FriendModels.FriendView> friends = FriendService.get().state().friends;
            if (!friends.isEmpty() && selectedFriendView() == null) {
                selectedFriend = friends.get(0).username;
                FriendService.get().loadConversation(selectedFriend);
            }
        }

        // The widgets are positioned once per rebuild, so a change in screen width only moves them
        // when m_7856_ runs again.
        final int x = px(), y = py();

        // Tab bar + close button (always at top)
        m_142416_(Button.m_253074_(Component.m_237113_("Friends"), b -> switchTab(Tab.FRIENDS))
                .m_252987_(x + 2, y + 1, 74, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Requests"), b -> switchTab(Tab.REQUESTS))
                .m_252987_(x + 80, y + 1, 74, 20).m_253136_());
        // Opens ChatSettingsScreen with this screen as its parent.
        m_142416_(Button.m_253074_(Component.m_237113_("Chat"), b -> f_96541_.m_91152_(new ChatSettingsScreen(this)))
                .m_252987_(x + 158, y + 1, 58, 20).m_253136_());
        // Returns to the parent, the same as m_7379_.
        m_142416_(Button.m_253074_(Component.m_237113_("✕"), b -> f_96541_.m_91152_(parent))
                .m_252987_(x + PANEL_W - 22, y + 1, 20, 20).m_253136_());

        if (activeTab == Tab.FRIENDS) initFriendsTab(x, y);
        else initRequestsTab(x, y);
    }

    /**
     * Only the tab changes; selectedFriend and selectedRequest are kept, so switching back
     * restores the earlier selection.
     */
    private void switchTab(Tab tab) {
        activeTab = tab;
        m_7856_();
    }

    private void initFriendsTab(int x, int y) {
        // Normal friend buttons live in the top action bar of the main pane.
        int barY = y + CONTENT_Y + 5;
        // The buttons sit at barX2 - 190, -128 and -66 with widths 58, 58 and 60. That leaves 4 px
        // gaps, and the last button ends 6 px before barX2.
        int barX2 = x + PANEL_W - 6;
        m_142416_(Button.m_253074_(Component.m_237113_("Invite"), b -> inviteSelected())
                .m_252987_(barX2 - 190, barY, 58, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("★ Fav"), b -> toggleFavorite())
                .m_252987_(barX2 - 128, barY, 58, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Remove"), b -> removeSelected())
                .m_252987_(barX2 - 66, barY, 60, 20).m_253136_());

        int inputX = x + SIDEBAR_W + 8;
        // 15 px above the footer, i.e. y + 215. The input is 312 - 44 - 20 = 248 wide, and Send
        // ends at x + 160 + 254 + 44 = x + 458.
        int inputY = y + FOOTER_Y - 45;
        int sendW = 44;
        int inputW = MAIN_W - sendW - 20;
        messageInput = new EditBox(f_96547_, inputX, inputY, inputW, 20, Component.m_237113_("Message"));
        // The placeholder is fixed when the box is built, which is one reason selectFriend
        // rebuilds the screen once the conversation loads.
        messageInput.m_257771_(Component.m_237113_(selectedFriend.isBlank() ? "Select a friend…" : "Message " + selectedFriend));
        messageInput.m_94182_(true);
        messageInput.m_94202_(C_USERNAME);
        messageInput.m_94205_(C_USERNAME);
        m_142416_(messageInput);
        // Gives the new input focus on every rebuild of the friends tab.
        m_264313_(messageInput);
        m_142416_(Button.m_253074_(Component.m_237113_("Send"), b -> sendMessage())
                .m_252987_(inputX + inputW + 6, inputY, sendW, 20).m_253136_());
    }

    private void initRequestsTab(int x, int y) {
        int fieldX = x + SIDEBAR_W + 8;
        int fieldY = y + CONTENT_Y + 5;
        int addBtnW = 56;
        int fieldW = MAIN_W - addBtnW - 20;
        // Created new on each rebuild and not refilled, so it starts empty after any action. The
        // field is 312 - 56 - 20 = 236 wide.
        addFriendBox = new EditBox(f_96547_, fieldX, fieldY, fieldW, 20, Component.m_237113_("Add friend"));
        addFriendBox.m_257771_(Component.m_237113_("Enter username…"));
        m_142416_(addFriendBox);
        m_142416_(Button.m_253074_(Component.m_237113_("Add"), b -> sendRequest())
                .m_252987_(fieldX + fieldW + 6, fieldY, addBtnW, 20).m_253136_());

        // y + 80 places Accept and Deny below the "Selected" label, which is drawn at BODY_Y + 8.
        int respondY = y + BODY_Y + 28;
        m_142416_(Button.m_253074_(Component.m_237113_("✔ Accept"), b -> respondToRequest(true))
                .m_252987_(x + SIDEBAR_W + 8, respondY, 82, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("✘ Deny"), b -> respondToRequest(false))
                .m_252987_(x + SIDEBAR_W + 96, respondY, 68, 20).m_253136_());
    }

    // ── Mouse ─────────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Real widgets get the click first, so buttons inside the areas checked below still work.
        if (super.m_6375_(mx, my, button)) return true;
        if (button == 0) {
            final int x = px(), y = py();
            if (activeTab == Tab.FRIENDS) {
                // Invite chips are tested before the input area and the list rows, because they
                // lie inside the chat box.
                for (InviteAction action : inviteActions) {
                    if (action.contains(mx, my)) { action.run(); return true; }
                }
            }
            // This zone is larger than the input box. It spans y + 210 to y + 242 against the
            // box's y + 215 to y + 235, so clicking the drawn frame around the input also focuses
            // it.
            if (activeTab == Tab.FRIENDS && messageInput != null && mx >= x + SIDEBAR_W + 7 && mx < x + PANEL_W - 4
                    && my >= y + FOOTER_Y - 50 && my < y + FOOTER_Y - 18) {
                m_7522_(messageInput);
                messageInput.m_93692_(true);
                messageInput.m_6375_(mx, my, button);
                return true;
            }
            if (activeTab == Tab.FRIENDS) {
                List<FriendModels.FriendView> friends = FriendService.get().state().friends;
                // Only indexes below both the row limit and the list size are tested, matching
                // what renderFriendList draws.
                for (int i = 0; i < Math.min(maxListRows(), friends.size()); i++) {
                    if (inRowBounds(mx, my, x, y, i)) {
                        selectFriend(friends.get(i).username);
                        return true;
                    }
                }
            } else {
                List<FriendModels.RequestView> requests = FriendService.get().state().incomingRequests;
                for (int i = 0; i < Math.min(maxListRows(), requests.size()); i++) {
                    if (inRowBounds(mx, my, x, y, i)) {
                        FriendModels.RequestView req = requests.get(i);
                        selectedRequest = req.username;
                        // Clicking a request only selects it and shows a presence summary; Accept
                        // or Deny act on it.
                        statusMessage = req.displayName + " — " + presenceLabel(req.online, req.activityState, req.activityDetail);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void m_94757_(double mx, double my) {
        final int x = px(), y = py();
        hoveredRow = -1;
        // Chooses which list's size bounds the hover test, matching the tab that is drawn.
        int listSize = activeTab == Tab.FRIENDS
                ? FriendService.get().state().friends.size()
                : FriendService.get().state().incomingRequests.size();
        for (int i = 0; i < Math.min(maxListRows(), listSize); i++) {
            if (inRowBounds(mx, my, x, y, i)) { hoveredRow = i; break; }
        }
        super.m_94757_(mx, my);
    }

    private int maxListRows() {
        // (260 - 22 - 4) / 46 = 234 / 46 = 5 by integer division, so at most five rows are drawn
        // or clickable and the rest of a list is not reachable here.
        return (FOOTER_Y - CONTENT_Y - 4) / ROW_H;
    }

    private boolean inRowBounds(double mx, double my, int x, int y, int rowIndex) {
        // Row i spans y + 22 + 46 * i for 46 px. Row 2, for example, covers y + 114 to y + 160,
        // and each row is inset 2 px from both sidebar edges.
        int rowY = y + CONTENT_Y + rowIndex * ROW_H;
        return mx >= x + 2 && mx < x + SIDEBAR_W - 2 && my >= rowY && my < rowY + ROW_H;
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        final int x = px(), y = py();

        // Panel outer border
        g.m_280509_(x - 1, y - 1, x + PANEL_W + 1, y + PANEL_H + 1, C_DIVIDER);

        // ── Top tab bar ───────────────────────────────────────────────────────
        g.m_280509_(x, y, x + PANEL_W, y + TAB_BAR_H, C_SIDEBAR_HDR);
        // Matches the Friends and Requests button positions (x + 2 and x + 80, 74 wide), so the
        // underline sits under the active one.
        int tabUnderX = activeTab == Tab.FRIENDS ? x + 2 : x + 80;
        g.m_280509_(tabUnderX, y + TAB_BAR_H - 2, tabUnderX + 74, y + TAB_BAR_H - 1, C_ACTIVE_TAB);

        // ── Left sidebar ──────────────────────────────────────────────────────
        g.m_280509_(x, y + CONTENT_Y, x + SIDEBAR_W, y + PANEL_H, C_SIDEBAR);

        // ── Main chat panel ───────────────────────────────────────────────────
        g.m_280509_(x + SIDEBAR_W, y + CONTENT_Y, x + PANEL_W, y + PANEL_H, C_MAIN);
        g.m_280509_(x + SIDEBAR_W, y + CONTENT_Y, x + PANEL_W, y + BODY_Y, C_TOP_BAR);
        g.m_280509_(x + SIDEBAR_W, y + BODY_Y - 1, x + PANEL_W, y + BODY_Y, C_DIVIDER);
        g.m_280509_(x + SIDEBAR_W, y + FOOTER_Y, x + PANEL_W, y + PANEL_H, C_FOOTER_BG);
        g.m_280509_(x + SIDEBAR_W, y + FOOTER_Y, x + PANEL_W, y + FOOTER_Y + 1, C_FOOTER_EDGE);
        // The footer label and message frame are drawn on both tabs, even though the message input
        // only exists on the Friends tab.
        g.m_280488_(f_96547_, "Type Message", x + SIDEBAR_W + 10, y + FOOTER_Y - 62, C_ACTIVE_TAB);
        int boxLeft = x + SIDEBAR_W + 7;
        // Stops 53 px from the right edge, which leaves room for the Send button.
        int boxRight = x + PANEL_W - 53;
        int boxTop = y + FOOTER_Y - 46;
        int boxBottom = y + FOOTER_Y - 24;
        g.m_280509_(boxLeft, boxTop, boxRight, boxBottom, C_SIDEBAR);
        g.m_280509_(boxLeft, boxTop, boxRight, boxTop + 1, C_DIVIDER);
        g.m_280509_(boxLeft, boxBottom - 1, boxRight, boxBottom, C_DIVIDER);
        g.m_280509_(boxLeft, boxTop, boxLeft + 1, boxBottom, C_DIVIDER);
        g.m_280509_(boxRight - 1, boxTop, boxRight, boxBottom, C_DIVIDER);

        // Right edge border on sidebar
        g.m_280509_(x + SIDEBAR_W - 1, y + CONTENT_Y, x + SIDEBAR_W, y + PANEL_H, C_DIVIDER);

        // ── Sidebar friend list ───────────────────────────────────────────────
        if (activeTab == Tab.FRIENDS) renderFriendList(g, x, y);
        else renderRequestList(g, x, y);

        // ── Main pane content ─────────────────────────────────────────────────
        if (activeTab == Tab.FRIENDS) renderFriendsPane(g, x, y);
        else renderRequestsPane(g, x, y);

        // ── Status text below panel ───────────────────────────────────────────
        if (!statusMessage.isBlank()) {
            // Centered on the screen, 5 px below the panel, so it stays visible on both tabs.
            g.m_280137_(f_96547_, statusMessage, f_96543_ / 2, y + PANEL_H + 5, C_STATUS_TEXT);
        }

        // Called last so widgets draw over the panel fills.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderFriendList(GuiGraphics g, int x, int y) {
        List<FriendModels.FriendView> friends = FriendService.get().state().friends;
        int maxRows = maxListRows();
        int listTop = y + CONTENT_Y;
        for (int i = 0; i < Math.min(maxRows, friends.size()); i++) {
            FriendModels.FriendView f = friends.get(i);
            int rowY = listTop + i * ROW_H;
            // Selection matches by username, so it stays on the same friend if the list order
            // changes.
            boolean sel = f.username.equals(selectedFriend);
            boolean hov = hoveredRow == i;

            if (sel) {
                g.m_280509_(x + 4, rowY + 2, x + SIDEBAR_W - 4, rowY + ROW_H - 2, C_ROW_SELECTED);
            } else if (hov) {
                g.m_280509_(x + 4, rowY + 2, x + SIDEBAR_W - 4, rowY + ROW_H - 2, C_ROW_HOVER);
            }

            // Avatar (square) + status dot
            int avX = x + 10, avY = rowY + 15;
            g.m_280509_(avX, avY, avX + 16, avY + 16, avatarColor(f.username)); // body
            int dotCol = f.online ? C_AVATAR_ONLINE : C_AVATAR_OFFLINE;
            // A 5 px square in the panel color is drawn under a 4 px dot, leaving a 1 px ring at
            // the avatar's bottom-right corner.
            g.m_280509_(avX + 11, avY + 11, avX + 16, avY + 16, C_SIDEBAR);      // dot border
            g.m_280509_(avX + 11, avY + 11, avX + 15, avY + 15, dotCol);          // dot fill

            // Username + message preview
            int textX = avX + 20;
            int nameY = rowY + 9;
            // Offline friends get the dimmer color unless they are selected.
            int nameCol = sel || f.online ? C_USERNAME : C_PREVIEW;
            g.m_280488_(f_96547_, trim(f.displayName, 13), textX, nameY, nameCol);
            // This is either the last message or a presence label, cut to 13 characters for the
            // narrow sidebar.
            String preview = lastMessagePreview(f);
            g.m_280488_(f_96547_, trim(preview, 13), textX, nameY + 12, C_PREVIEW);

            // Favorite indicator — gold star
            if (f.favorite) {
                // The star sits 14 px from the sidebar's right edge, on the name line.
                g.m_280488_(f_96547_, "★", x + SIDEBAR_W - 14, rowY + 9, 0xFFFEE75C);
            }
        }
        if (friends.isEmpty()) {
            int cx = x + SIDEBAR_W / 2;
            g.m_280137_(f_96547_, "No friends yet", cx, y + CONTENT_Y + 18, C_PREVIEW);
            g.m_280137_(f_96547_, "Go to Requests →", cx, y + CONTENT_Y + 32, C_TIMESTAMP);
        }
    }

    private void renderRequestList(GuiGraphics g, int x, int y) {
        List<FriendModels.RequestView> requests = FriendService.get().state().incomingRequests;
        int maxRows = maxListRows();
        int listTop = y + CONTENT_Y;
        for (int i = 0; i < Math.min(maxRows, requests.size()); i++) {
            FriendModels.RequestView req = requests.get(i);
            int rowY = listTop + i * ROW_H;
            boolean sel = req.username.equals(selectedRequest);
            boolean hov = hoveredRow == i;

            if (sel) {
                g.m_280509_(x + 4, rowY + 2, x + SIDEBAR_W - 4, rowY + ROW_H - 2, C_ROW_SELECTED);
            } else if (hov) {
                g.m_280509_(x + 4, rowY + 2, x + SIDEBAR_W - 4, rowY + ROW_H - 2, C_ROW_HOVER);
            }

            int avX = x + 10, avY = rowY + 15;
            g.m_280509_(avX, avY, avX + 16, avY + 16, avatarColor(req.username));
            g.m_280509_(avX + 11, avY + 11, avX + 16, avY + 16, C_SIDEBAR);
            g.m_280509_(avX + 11, avY + 11, avX + 15, avY + 15, req.online ? C_AVATAR_ONLINE : C_AVATAR_OFFLINE);

            int textX = avX + 20;
            // Request names brighten only when selected; unlike friends, online state does not
            // change their color.
            g.m_280488_(f_96547_, trim(req.displayName, 13), textX, rowY + 9, sel ? C_USERNAME : C_PREVIEW);
            g.m_280488_(f_96547_, presenceLabel(req.online, req.activityState, req.activityDetail), textX, rowY + 21, C_TIMESTAMP);
        }
        if (requests.isEmpty()) {
            g.m_280137_(f_96547_, "No incoming requests", x + SIDEBAR_W / 2, y + CONTENT_Y + 24, C_PREVIEW);
        }
    }

    private void renderFriendsPane(GuiGraphics g, int x, int y) {
        int mainX = x + SIDEBAR_W + 10;
        // Cleared before drawing, so the chips from the previous frame are dropped even when no
        // friend is selected.
        inviteActions.clear();
        int chatBoxLeft = mainX - 4;
        int chatBoxTop = y + BODY_Y + 2;
        int chatBoxRight = x + PANEL_W - 12;
        int chatBoxBottom = y + FOOTER_Y - 16;
        // Null when nothing is selected or the selected username has left the friend list; in that
        // case only the placeholder text is shown.
        FriendModels.FriendView friend = selectedFriendView();

        if (friend == null) {
            g.m_280488_(f_96547_, "Direct Messages", mainX, y + CONTENT_Y + 10, C_USERNAME);
            g.m_280509_(chatBoxLeft, chatBoxTop, chatBoxRight, chatBoxBottom, 0x221E1F22);
            g.m_280509_(chatBoxLeft, chatBoxTop, chatBoxRight, chatBoxTop + 1, C_DIVIDER);
            g.m_280509_(chatBoxLeft, chatBoxBottom - 1, chatBoxRight, chatBoxBottom, C_DIVIDER);
            g.m_280509_(chatBoxLeft, chatBoxTop, chatBoxLeft + 1, chatBoxBottom, C_DIVIDER);
            g.m_280509_(chatBoxRight - 1, chatBoxTop, chatBoxRight, chatBoxBottom, C_DIVIDER);
            g.m_280488_(f_96547_, "CHAT", mainX, y + BODY_Y + 6, C_SENDER_SELF);
            g.m_280488_(f_96547_, "← Select a friend to open the conversation", mainX, y + BODY_Y + 18, C_PREVIEW);
            g.m_280488_(f_96547_, "Host a world to make Invite available.", mainX, y + BODY_Y + 32, C_TIMESTAMP);
            g.m_280488_(f_96547_, "Use the bottom message box after picking a friend.", mainX, y + BODY_Y + 46, C_TIMESTAMP);
            return;
        }

        int avX = mainX, avY = y + CONTENT_Y + 8;
        g.m_280509_(avX, avY, avX + 14, avY + 14, avatarColor(friend.username));
        g.m_280509_(avX + 9, avY + 9, avX + 14, avY + 14, C_SIDEBAR);
        g.m_280509_(avX + 9, avY + 9, avX + 13, avY + 13, friend.online ? C_AVATAR_ONLINE : C_AVATAR_OFFLINE);
        g.m_280488_(f_96547_, friend.displayName, avX + 18, y + CONTENT_Y + 8, C_USERNAME);
        g.m_280488_(f_96547_, statusLine(friend), avX + 18, y + CONTENT_Y + 19, C_PREVIEW);

        int chatTop = y + BODY_Y + 6;
        // Messages are laid out upward from 14 px above the footer.
        int chatBottom = y + FOOTER_Y - 14;
        int lineH = ConnectConfig.compactMode() ? 8 : 10;
        int blockGap = ConnectConfig.compactMode() ? 4 : 6;
        // A fixed 102 px column. Text wraps at 98 px, and timestamps and invite chips are aligned
        // to its right edge.
        int chatW = 102;

        g.m_280509_(chatBoxLeft, chatBoxTop, chatBoxRight, chatBoxBottom, 0x221E1F22);
        g.m_280509_(chatBoxLeft, chatBoxTop, chatBoxRight, chatBoxTop + 1, C_DIVIDER);
        g.m_280509_(chatBoxLeft, chatBoxBottom - 1, chatBoxRight, chatBoxBottom, C_DIVIDER);
        g.m_280509_(chatBoxLeft, chatBoxTop, chatBoxLeft + 1, chatBoxBottom, C_DIVIDER);
        g.m_280509_(chatBoxRight - 1, chatBoxTop, chatBoxRight, chatBoxBottom, C_DIVIDER);
        g.m_280488_(f_96547_, "CHAT", mainX, y + BODY_Y + 6, C_SENDER_SELF);

        List<FriendModels.MessageView> messages = FriendService.get().activeConversation();
        String self = FriendService.get().state().self.username;
        if (messages.isEmpty()) {
            g.m_280488_(f_96547_, "No messages yet — say hi!", mainX, chatTop + 8, C_TIMESTAMP);
        }

        List<RenderableMessage> visibleMessages = new ArrayList<>();
        int usedHeight = 0;
        // Walks from newest to oldest, adding heights until the next message would not fit. The
        // newest message is always kept, even if it is taller than the area. For example, not in
        // compact mode, a two-line message takes 10 + 20 + 6 = 36 px, and the area is (260 - 14) -
        // (52 + 6) = 188 px, so five fit and a sixth is dropped.
        for (int i = messages.size() - 1; i >= 0; i--) {
            FriendModels.MessageView msg = messages.get(i);
            boolean invite = "invite".equalsIgnoreCase(msg.type);
            List<FormattedCharSequence> wrapped = invite
                    ? List.of()
                    : f_96547_.m_92923_(Component.m_237113_(msg.message == null ? "" : msg.message), chatW - 4);
            // Invites get one body line and skip wrapping, since they draw a label and chips
            // instead of text.
            int bodyLines = invite ? 1 : Math.max(1, wrapped.size());
            int msgHeight = lineH + bodyLines * lineH + blockGap;
            if (usedHeight + msgHeight > chatBottom - chatTop && !visibleMessages.isEmpty()) break;
            usedHeight += msgHeight;
            // Inserting at the front restores oldest-first order for drawing.
            visibleMessages.add(0, new RenderableMessage(msg, wrapped, msgHeight));
        }

        // Bottom-aligned: the oldest kept message starts usedHeight above chatBottom, so the
        // newest ends at the bottom.
        int currentY = chatBottom - usedHeight;
        for (RenderableMessage renderable : visibleMessages) {
            FriendModels.MessageView msg = renderable.message;
            // The sender is matched to the local username ignoring case, which picks the "You"
            // label and its color.
            boolean fromSelf = msg.from.equalsIgnoreCase(self);
            int msgY = currentY;
            String senderLabel = fromSelf ? "You" : trim(friend.displayName, 12);
            int senderCol = fromSelf ? C_SENDER_SELF : C_SENDER_OTHER;
            g.m_280488_(f_96547_, senderLabel, mainX, msgY, senderCol);

            String ts = ConnectConfig.showTimestamps() ? formatTime(msg) : "";
            if (!ts.isBlank()) {
                // Right-aligned so the timestamp ends at mainX + chatW.
                g.m_280488_(f_96547_, ts, mainX + chatW - f_96547_.m_92895_(ts), msgY, C_TIMESTAMP);
            }

            if ("invite".equalsIgnoreCase(msg.type)) {
                g.m_280488_(f_96547_, "[Invite] " + trim(msg.serverName == null || msg.serverName.isBlank() ? "World" : msg.serverName, 14),
                        mainX + 2, msgY + (ConnectConfig.compactMode() ? 10 : 12), 0xFFE2AE58);
                // Decline spans mainX + 60 to + 100 and Join spans mainX + 28 to + 56, both just
                // left of the column edge.
                int declineX = mainX + chatW - 42;
                int joinX = declineX - 32;
                int chipY = msgY + (ConnectConfig.compactMode() ? 8 : 10);
                drawInviteChip(g, "Join", joinX, chipY, 28, 12, 0xFF3A8D5D, 0xFFFFFFFF);
                drawInviteChip(g, "Decline", declineX, chipY, 40, 12, 0xFF3A3D44, 0xFFE4E7EC);
                // Each action captures this message's connectUrl, so every chip acts on its own
                // invite.
                inviteActions.add(new InviteAction(joinX, chipY, 28, 12, () -> FriendService.get().acceptInviteUrl(msg.connectUrl)));
                inviteActions.add(new InviteAction(declineX, chipY, 40, 12, () -> FriendService.get().declineInviteUrl(msg.connectUrl)));
            } else {
                int textY = msgY + (ConnectConfig.compactMode() ? 10 : 12);
                for (FormattedCharSequence line : renderable.lines) {
                    g.m_280648_(f_96547_, line, mainX + 2, textY, C_MSG_TEXT);
                    textY += lineH;
                }
            }
            currentY += renderable.height;
        }

        // The hint reflects the current hosted session, which inviteSelected also checks before
        // sending.
        String hint = HostedWorldState.hasHostedSession()
                ? "Invite ready: " + trim(HostedWorldState.serverName(), 22)
                : "Host a world to unlock Invite";
        g.m_280488_(f_96547_, hint, mainX, y + FOOTER_Y - 23, C_HINT);
    }

    private void renderRequestsPane(GuiGraphics g, int x, int y) {
        int mainX = x + SIDEBAR_W + 10;
        g.m_280488_(f_96547_, "Add Friend", mainX, y + CONTENT_Y + 10, C_USERNAME);
        if (!selectedRequest.isBlank()) {
            g.m_280488_(f_96547_, "Selected:  " + selectedRequest, mainX, y + BODY_Y + 8, C_USERNAME);
        } else {
            g.m_280488_(f_96547_, "← Pick an incoming request to respond", mainX, y + BODY_Y + 8, C_PREVIEW);
        }
        List<FriendModels.RequestView> outgoing = FriendService.get().state().outgoingRequests;
        if (!outgoing.isEmpty()) {
            // The outgoing section starts 62 px into the body, below Accept and Deny. At most five
            // entries are listed, 13 px apart.
            int outY = y + BODY_Y + 62;
            g.m_280509_(mainX, outY - 4, mainX + MAIN_W - 16, outY - 3, C_DIVIDER);
            g.m_280488_(f_96547_, "OUTGOING", mainX, outY, C_TIMESTAMP);
            outY += 14;
            for (int i = 0; i < Math.min(5, outgoing.size()); i++) {
                FriendModels.RequestView req = outgoing.get(i);
                g.m_280509_(mainX, outY - 1, mainX + 2, outY + 9, C_SENDER_SELF);
                g.m_280488_(f_96547_, "  " + trim(req.displayName, 26), mainX, outY, C_MSG_TEXT);
                outY += 13;
            }
        }
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void selectFriend(String username) {
        selectedFriend = username;
        // Once the load completes, the state update and rebuild are handed to f_96541_.execute so
        // they don't run on the completing thread. Success clears the status, and a failure shows
        // its root message.
        FriendService.get().loadConversation(username).whenComplete((unused, err) -> f_96541_.execute(() -> {
            statusMessage = err == null ? "" : rootMessage(err);
            // The rebuild refreshes the input's placeholder with the new friend's name.
            m_7856_();
        }));
    }

    private void sendRequest() {
        // Guards both a blank field and the Requests tab not having been built yet.
        if (addFriendBox == null || addFriendBox.m_94155_().isBlank()) {
            statusMessage = "Enter a username first.";
            return;
        }
        FriendService.get().sendRequest(addFriendBox.m_94155_())
                .whenComplete((unused, err) -> f_96541_.execute(() -> {
                    statusMessage = err == null ? "Request sent." : rootMessage(err);
                    m_7856_();
                }));
    }

    private void respondToRequest(boolean accept) {
        if (selectedRequest.isBlank()) {
            statusMessage = "Select a request first.";
            return;
        }
        FriendService.get().respondRequest(selectedRequest, accept)
                .whenComplete((unused, err) -> f_96541_.execute(() -> {
                    statusMessage = err == null ? (accept ? "Friend added." : "Request denied.") : rootMessage(err);
                    // The selection is cleared only on success, so after a failure the same
                    // request can be retried.
                    if (err == null) selectedRequest = "";
                    m_7856_();
                }));
    }

    private void sendMessage() {
        if (selectedFriend.isBlank() || messageInput == null || messageInput.m_94155_().isBlank()) {
            statusMessage = "Pick a friend and type a message.";
            return;
        }
        // The text is read before the async call, and the box is cleared only after a successful
        // send.
        String text = messageInput.m_94155_();
        FriendService.get().sendMessage(selectedFriend, text)
                .whenComplete((unused, err) -> f_96541_.execute(() -> {
                    statusMessage = err == null ? "Sent." : rootMessage(err);
                    if (err == null) {
                        messageInput.m_94144_("");
                        // Selecting the same friend again reloads the conversation so the sent
                        // message appears; that path also rebuilds the screen.
                        selectFriend(selectedFriend);
                    } else {
                        m_7856_();
                    }
                }));
    }

    private void inviteSelected() {
        if (selectedFriend.isBlank()) {
            statusMessage = "Pick a friend first.";
            return;
        }
        // Checked before calling the service, so nothing is sent without a hosted session.
        if (!HostedWorldState.hasHostedSession()) {
            statusMessage = "Host a world first so MultiMC has a connect link.";
            return;
        }
        FriendService.get().inviteFriend(selectedFriend)
                .whenComplete((unused, err) -> f_96541_.execute(() -> {
                    statusMessage = err == null ? "Invite sent." : rootMessage(err);
                    m_7856_();
                }));
    }

    private void removeSelected() {
        if (selectedFriend.isBlank()) {
            statusMessage = "Pick a friend first.";
            return;
        }
        FriendService.get().removeFriend(selectedFriend)
                .whenComplete((unused, err) -> f_96541_.execute(() -> {
                    statusMessage = err == null ? "Friend removed." : rootMessage(err);
                    // Clearing the selection lets the next rebuild auto-select the first remaining
                    // friend.
                    if (err == null) selectedFriend = "";
                    m_7856_();
                }));
    }

    private void toggleFavorite() {
        FriendModels.FriendView f = selectedFriendView();
        if (f == null) { statusMessage = "Pick a friend first."; return; }
        // The target value is read from the current view at click time; the service call sets it
        // explicitly rather than flipping it on the server.
        boolean pin = !f.favorite;
        FriendService.get().setFavorite(f.username, pin)
                .whenComplete((unused, err) -> f_96541_.execute(() -> {
                    statusMessage = err == null ? (pin ? "Pinned." : "Unpinned.") : rootMessage(err);
                    m_7856_();
                }));
    }

    /**
     * Linear search by exact username; null when no friend matches.
     */
    private FriendModels.FriendView selectedFriendView() {
        for (FriendModels.FriendView f : FriendService.get().state().friends) {
            if (f.username.equals(selectedFriend)) return f;
        }
        return null;
    }

    // ── Style helpers ─────────────────────────────────────────────────────────

    private static String lastMessagePreview(FriendModels.FriendView f) {
        // A blank last message falls back to presence, for example "Offline" or "Playing
        // singleplayer".
        if (f.lastMessage != null && !f.lastMessage.isBlank()) return trim(f.lastMessage, 14);
        return presenceLabel(f.online, f.activityState, f.activityDetail);
    }

    /** Deterministic avatar color from username hash. */
    private static int avatarColor(String username) {
        int hash = 0;
        // Folds the characters with a multiplier of 31 and lets int overflow wrap. For example,
        // "ab" gives 97 * 31 + 98 = 3105, and 3105 % 8 = 1 picks the second palette entry, so a
        // name always gets the same color.
        for (char c : username.toCharArray()) hash = hash * 31 + c;
        int[] palette = {
            0xFF5865F2, 0xFF3BA55D, 0xFFFEE75C, 0xFFEB459E,
            0xFF57F287, 0xFFED4245, 0xFF9B84EE, 0xFF2D9CDB,
        };
        return palette[Math.abs(hash) % palette.length];
    }

    private static String formatTime(FriendModels.MessageView msg) {
        // Missing or blank timestamps give "", which the caller treats as no timestamp.
        if (msg == null || msg.createdAt == null || msg.createdAt.isBlank()) return "";
        try {
            return relativeTime(parseTimestamp(msg.createdAt));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tries Instant.parse first and falls back to OffsetDateTime.parse if it rejects the text. A
     * failure in the fallback reaches formatTime's catch.
     */
    private static Instant parseTimestamp(String value) {
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return OffsetDateTime.parse(value).toInstant();
        }
    }

    private static String relativeTime(Instant when) {
        // Timestamps in the future clamp to 0 and read "now". For example, 7200 s becomes 120
        // minutes, then 2 hours, giving "2h ago".
        long seconds = Math.max(0, Instant.now().getEpochSecond() - when.getEpochSecond());
        if (seconds <= 4) return "now";
        if (seconds < 60) return seconds + "s ago";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h ago";
        long days = hours / 24;
        if (days < 30) return days + "d ago";
        // Months are 30-day blocks and years are 365 days. For example, 45 days gives "1mo ago"
        // and 400 days gives "1y ago".
        long months = days / 30;
        if (months < 12) return months + "mo ago";
        long years = days / 365;
        if (years < 10) return years + "y ago";
        long decades = years / 10;
        return decades + "dec ago";
    }

    private void drawInviteChip(GuiGraphics g, String label, int x, int y, int w, int h, int fill, int textColor) {
        g.m_280509_(x, y, x + w, y + h, fill);
        g.m_280509_(x, y, x + w, y + 1, 0xFF575C66);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF23262C);
        g.m_280509_(x, y, x + 1, y + h, 0xFF575C66);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF23262C);
        // Centers the label horizontally within the chip width, 2 px below its top.
        g.m_280488_(f_96547_, label, x + (w - f_96547_.m_92895_(label)) / 2, y + 2, textColor);
    }

    private static String statusLine(FriendModels.FriendView f) {
        return presenceLabel(f.online, f.activityState, f.activityDetail);
    }

    /**
     * activityState must be non-null whenever online is true, because a switch on a null String
     * throws. Unknown states fall to "Online".
     */
    private static String presenceLabel(boolean online, String activityState, String activityDetail) {
        if (!online) return "Offline";
        switch (activityState) {
            case "hosting":
                return "Hosting " + trim(activityDetail, 16);
            case "singleplayer":
                return "Playing singleplayer";
            case "multiplayer":
                return "In another world";
            default:
                return "Online";
        }
    }

    private static String trim(String v, int max) {
        if (v == null || v.isEmpty()) return "";
        // The result is at most max characters, including the ellipsis. For example,
        // trim("Alexandria", 5) is "Alex…"; a max of 1 still keeps one character and the ellipsis.
        return v.length() <= max ? v : v.substring(0, Math.max(1, max - 1)) + "…";
    }

    private static String rootMessage(Throwable t) {
        // Unwraps one level, so a failure wrapped by the future shows its cause's message. A null
        // message falls back to the simple class name.
        Throwable c = t.getCause() != null ? t.getCause() : t;
        return c.getMessage() == null ? c.getClass().getSimpleName() : c.getMessage();
    }

    @Override
    public void m_7379_() {
        // The null check covers a screen that was never attached to a client.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    /**
     * A half-open rectangle and its callback. It is created while drawing and tested by m_6375_ on
     * the next click.
     */
    private record InviteAction(int x, int y, int w, int h, Runnable runnable) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        void run() {
            runnable.run();
        }
    }

    /**
     * Holds the wrapped lines and height computed in the fitting pass, so the drawing pass needs
     * no second wrap.
     */
    private static final class RenderableMessage {
        private final FriendModels.MessageView message;
        private final List<FormattedCharSequence> lines;
        private final int height;

        private RenderableMessage(FriendModels.MessageView message, List<FormattedCharSequence> lines, int height) {
            this.message = message;
            this.lines = lines;
            this.height = height;
        }
    }
}
