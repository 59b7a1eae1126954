/*
 * Registers op and deop commands, each needing permission level 3 and one player-name word. Both
 * turn the name into a GameProfile, trying online players first and then a cached profile lookup.
 * A command returns 0 with an error when the name is unknown or the player's operator status
 * already matches the request; otherwise it changes the status and reports success using the
 * profile's own spelling of the name.
 */
package com.dalnorex.multimcconnect.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

public final class OpCommands {
  private OpCommands() {
  }

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(Commands.m_82127_("op")
        .requires(source -> source.m_6761_(3))
        .then(Commands.m_82129_("player", StringArgumentType.word())
            .executes(context -> op(context.getSource(), StringArgumentType.getString(context, "player")))));
    dispatcher.register(Commands.m_82127_("deop")
        .requires(source -> source.m_6761_(3))
        .then(Commands.m_82129_("player", StringArgumentType.word())
            .executes(context -> deop(context.getSource(), StringArgumentType.getString(context, "player")))));
  }

  /**
   * Returns 0 when no profile is found or the player is already opped, and 1 after granting
   * operator status.
   */
  private static int op(CommandSourceStack source, String playerName) {
    GameProfile profile = resolveProfile(source, playerName);
    if (profile == null) {
      source.m_81352_(Component.m_237113_("Could not find player profile for " + playerName + "."));
      return 0;
    }
    PlayerList playerList = source.m_81377_().m_6846_();
    if (playerList.m_11303_(profile)) {
      source.m_81352_(Component.m_237113_(playerName + " is already opped."));
      return 0;
    }
    playerList.m_5749_(profile);
    source.m_288197_(() -> Component.m_237113_("Opped " + profile.getName() + "."), true);
    return 1;
  }

  /**
   * Mirror of op: returns 0 when no profile is found or the player is not opped, and 1 after
   * removing operator status.
   */
  private static int deop(CommandSourceStack source, String playerName) {
    GameProfile profile = resolveProfile(source, playerName);
    if (profile == null) {
      source.m_81352_(Component.m_237113_("Could not find player profile for " + playerName + "."));
      return 0;
    }
    PlayerList playerList = source.m_81377_().m_6846_();
    if (!playerList.m_11303_(profile)) {
      source.m_81352_(Component.m_237113_(playerName + " is not opped."));
      return 0;
    }
    playerList.m_5750_(profile);
    source.m_288197_(() -> Component.m_237113_("Deopped " + profile.getName() + "."), true);
    return 1;
  }

  /**
   * The online-player lookup is called twice, once to test for null and once to read the profile;
   * players who are not online are found only through the cached lookup, whose empty Optional
   * becomes null.
   */
  private static GameProfile resolveProfile(CommandSourceStack source, String playerName) {
    if (source.m_81377_().m_6846_().m_11255_(playerName) != null) {
      return source.m_81377_().m_6846_().m_11255_(playerName).m_36316_();
    }
    Optional<GameProfile> cached = source.m_81377_().m_129927_().m_10996_(playerName);
    return cached.orElse(null);
  }
}
