/*
 * Keeps a small on-screen stack of social notification cards, along with the clickable button
 * areas drawn on them. push turns a notification into a Toast and puts it at the head of ACTIVE,
 * keeping at most four cards, newest first. Each render call drops cards older than SHOW_MS,
 * slides the rest in from the right edge, stacks them downward and rebuilds ACTIONS from the
 * invite buttons it draws. handleClick tests a mouse position only against the areas recorded by
 * the latest render, so a button is clickable only where it was last drawn.
 */
package com.dalnorex.multimcconnect.client;

import com.dalnorex.multimcconnect.config.ConnectConfig;
import com.dalnorex.multimcconnect.social.FriendModels;
import com.dalnorex.multimcconnect.social.FriendService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public final class SocialNotificationOverlay {
  /**
   * Whole lifetime of a card in milliseconds, including its slide-in and slide-out; render removes
   * a card once its age reaches this value.
   */
  private static final long SHOW_MS = 4200L;
  /**
   * Length of each slide phase: progress climbs from 0 to 1 over the first 240 ms and falls back
   * to 0 over the last 240 ms of SHOW_MS.
   */
  private static final long SLIDE_MS = 240L;
  private static final int WIDTH = 178;
  private static final int NORMAL_HEIGHT = 34;
  /**
   * Invite cards are taller to fit the button row, which starts 36 pixels below the card top and,
   * at 14 pixels high, ends at 50, inside the 54.
   */
  private static final int INVITE_HEIGHT = 54;
  private static final int GAP = 6;
  private static final int BUTTON_W = 48;
  private static final int BUTTON_H = 14;
  /**
   * Lower bound for the shrink factor in drawFittedString, so text is never drawn smaller than 60
   * percent.
   */
  private static final float MIN_TEXT_SCALE = 0.60f;
  /**
   * Cards in display order, newest at index 0; push adds to it and render prunes it.
   */
  private static final List<Toast> ACTIVE = new ArrayList<>();
  /**
   * Click targets rebuilt on every render, so positions left over from a card that has since moved
   * or expired are never hit-tested.
   */
  private static final List<ActionArea> ACTIONS = new ArrayList<>();

  private SocialNotificationOverlay() {
  }

  public static void push(FriendModels.NotificationView notification) {
    Minecraft mc = Minecraft.m_91087_();
    // When popups are disabled the notification is dropped, not queued for later.
    if (mc == null || !ConnectConfig.popupNotifications()) {
      return;
    }
    // Inserting at the head draws the newest card at the top, and trimming from the tail discards
    // the oldest beyond four.
    ACTIVE.add(0, Toast.from(notification));
    while (ACTIVE.size() > 4) {
      ACTIVE.remove(ACTIVE.size() - 1);
    }
    if (ConnectConfig.notificationSound() && mc.m_91106_() != null) {
      mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12216_.m_203334_(), 1.0f, 1.25f));
    }
  }

  public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
    Minecraft mc = Minecraft.m_91087_();
    Font font = mc.f_91062_;
    long now = System.currentTimeMillis();
    // Cleared before drawing because drawToast re-adds the button areas at their current
    // positions.
    ACTIONS.clear();
    // Cards stack downward from y = 8, and each advances y by its own height plus GAP, so an
    // invite pushes later cards 20 pixels lower than a normal card would.
    int y = 8;
    Iterator<Toast> iterator = ACTIVE.iterator();
    while (iterator.hasNext()) {
      Toast toast = iterator.next();
      long age = now - toast.createdAtMs;
      // Expired cards are removed through the iterator while looping and take up no vertical
      // space.
      if (age >= SHOW_MS) {
        iterator.remove();
        continue;
      }
      float progress = slideProgress(age);
      // At full progress x is screenWidth - 186, leaving an 8-pixel right margin; at progress 0
      // the card is pushed 196 pixels further right, off screen. With screenWidth 400 and progress
      // 0.5, x = 214 + 98 = 312.
      int x = screenWidth - WIDTH - 8 + Math.round((1f - progress) * (WIDTH + 18));
      drawToast(graphics, font, toast, x, y);
      y += toast.height() + GAP;
    }
  }

  /**
   * Runs only the first area containing the point and returns true so the caller can treat the
   * click as consumed; false means no button was hit.
   */
  public static boolean handleClick(double mouseX, double mouseY) {
    for (ActionArea area : ACTIONS) {
      if (area.contains(mouseX, mouseY)) {
        area.onClick.run();
        return true;
      }
    }
    return false;
  }

  /**
   * Age 120 gives 0.5, age 4080 gives (4200 - 4080) / 240 = 0.5, and ages in between give 1; an
   * age of zero or less gives 0.
   */
  private static float slideProgress(long age) {
    if (age <= 0L) {
      return 0f;
    }
    if (age < SLIDE_MS) {
      return age / (float) SLIDE_MS;
    }
    if (age > SHOW_MS - SLIDE_MS) {
      return Math.max(0f, (SHOW_MS - age) / (float) SLIDE_MS);
    }
    return 1f;
  }

  /**
   * Draws the background, then one-pixel edges with the left edge in the card's accent colour,
   * then title and body, and for invites the buttons and their click areas at the card's current
   * slide position.
   */
  private static void drawToast(GuiGraphics graphics, Font font, Toast toast, int x, int y) {
    int height = toast.height();
    graphics.m_280509_(x, y, x + WIDTH, y + height, 0xEE181A1F);
    graphics.m_280509_(x, y, x + WIDTH, y + 1, 0xFF464A53);
    graphics.m_280509_(x, y + height - 1, x + WIDTH, y + height, 0xFF464A53);
    graphics.m_280509_(x, y, x + 1, y + height, toast.accentColor);
    graphics.m_280509_(x + WIDTH - 1, y, x + WIDTH, y + height, 0xFF30343C);
    drawFittedString(graphics, font, toast.title, x + 8, y + 7, WIDTH - 16, 0xFFF2F3F5);
    drawFittedString(graphics, font, toast.body, x + 8, y + 20, WIDTH - 16, 0xFFB8BCC8);
    if (toast.isInvite()) {
      // Join starts 110 pixels left of the card's right edge and Decline 6 pixels after it, so the
      // pair ends 8 pixels inside the card.
      int joinX = x + WIDTH - (BUTTON_W * 2) - 14;
      int buttonY = y + 36;
      drawButton(graphics, font, "Join", joinX, buttonY, BUTTON_W, BUTTON_H, 0xFF3A8D5D, 0xFFFFFFFF);
      drawButton(graphics, font, "Decline", joinX + BUTTON_W + 6, buttonY, BUTTON_W, BUTTON_H, 0xFF3A3D44, 0xFFE4E7EC);
      // The lambdas capture this toast's notificationId, so each click acts on the invite shown on
      // this card.
      ACTIONS.add(new ActionArea(joinX, buttonY, BUTTON_W, BUTTON_H, () -> FriendService.get().acceptInvite(toast.notificationId)));
      ACTIONS.add(new ActionArea(joinX + BUTTON_W + 6, buttonY, BUTTON_W, BUTTON_H, () -> FriendService.get().declineInvite(toast.notificationId)));
    }
  }

  /**
   * Light top and left edges with dark bottom and right edges give a raised look; the label is
   * centred using its measured width, 3 pixels from the top.
   */
  private static void drawButton(GuiGraphics graphics, Font font, String label, int x, int y, int w, int h, int fill, int textColor) {
    graphics.m_280509_(x, y, x + w, y + h, fill);
    graphics.m_280509_(x, y, x + w, y + 1, 0xFF575C66);
    graphics.m_280509_(x, y + h - 1, x + w, y + h, 0xFF23262C);
    graphics.m_280509_(x, y, x + 1, y + h, 0xFF575C66);
    graphics.m_280509_(x + w - 1, y, x + w, y + h, 0xFF23262C);
    graphics.m_280488_(font, label, x + (w - font.m_92895_(label)) / 2, y + 3, textColor);
  }

  /**
   * Null or blank text draws nothing. A 240-wide string in a 162-wide slot scales to 0.675; a
   * 400-wide string is held at 0.60 and draws 240 wide, running past the slot.
   */
  private static void drawFittedString(GuiGraphics graphics, Font font, String text, int x, int y, int maxWidth, int color) {
    if (text == null || text.isBlank()) {
      return;
    }
    int textWidth = font.m_92895_(text);
    if (textWidth <= maxWidth) {
      graphics.m_280488_(font, text, x, y, color);
      return;
    }
    // Shrink long dynamic values instead of clipping letters.
    float scale = Math.max(MIN_TEXT_SCALE, maxWidth / (float) textWidth);
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(x, y, 0f);
    graphics.m_280168_().m_85841_(scale, scale, 1f);
    // Drawn at 0,0 after translating to x,y, so the scale shrinks the glyphs without also scaling
    // the position.
    graphics.m_280488_(font, text, 0, 0, color);
    graphics.m_280168_().m_85849_();
  }

  /**
   * Snapshot of one card; createdAtMs is taken when from runs, so the display time starts when
   * push is called.
   */
  private static final class Toast {
    private final String notificationId;
    private final String type;
    private final String title;
    private final String body;
    private final int accentColor;
    private final long createdAtMs;

    private Toast(String notificationId, String type, String title, String body, int accentColor, long createdAtMs) {
      this.notificationId = notificationId;
      this.type = type;
      this.title = title;
      this.body = body;
      this.accentColor = accentColor;
      this.createdAtMs = createdAtMs;
    }

    private boolean isInvite() {
      return "game-invite".equals(type);
    }

    private int height() {
      return isInvite() ? INVITE_HEIGHT : NORMAL_HEIGHT;
    }

    /**
     * A null or blank sender becomes "Friend" and a null message becomes empty; type feeds a
     * string switch, so it must not be null. Unknown types fall through to a generic card that
     * shows the message, or the type itself when the message is blank.
     */
    private static Toast from(FriendModels.NotificationView notification) {
      String from = notification.from == null || notification.from.isBlank() ? "Friend" : notification.from;
      String message = notification.message == null ? "" : notification.message;
      switch (notification.type) {
        case "game-invite":
          return new Toast(notification.id, notification.type, "Game Invite", from + " invited you to " + safeName(notification.serverName), 0xFFE2AE58, System.currentTimeMillis());
        case "friend-request":
          return new Toast(notification.id, notification.type, "Friend Request", from + " wants to add you", 0xFF4CAF7D, System.currentTimeMillis());
        case "friend-message":
          return new Toast(notification.id, notification.type, "Message from " + from, message, 0xFF6C8CFF, System.currentTimeMillis());
        case "friend-online":
          // A non-blank server message replaces the default "is online" text.
          return new Toast(notification.id, notification.type, "Friend Online", message.isBlank() ? from + " is online" : message, 0xFF57D38C, System.currentTimeMillis());
        default:
          return new Toast(notification.id, notification.type, "MultiMC", message.isBlank() ? notification.type : message, 0xFF8D98AA, System.currentTimeMillis());
      }
    }

    private static String safeName(String value) {
      return value == null || value.isBlank() ? "your world" : value;
    }
  }

  /**
   * Rectangle with inclusive left and top edges and exclusive right and bottom edges, so the Join
   * and Decline areas, 6 pixels apart, never both match.
   */
  private static final class ActionArea {
    private final int x;
    private final int y;
    private final int w;
    private final int h;
    private final Runnable onClick;

    private ActionArea(int x, int y, int w, int h, Runnable onClick) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.onClick = onClick;
    }

    private boolean contains(double mouseX, double mouseY) {
      return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
  }
}
