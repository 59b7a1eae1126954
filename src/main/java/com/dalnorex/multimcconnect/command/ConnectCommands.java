/*
 * Registers a connect command taking a port and a one-word server name. The command starts a
 * HostTunnelRelay tunnel asynchronously and reports the outcome later in chat: on success it shows
 * the server name and a clickable page link, and on failure it shows the root error message.
 */
package com.dalnorex.multimcconnect.command;

import com.dalnorex.multimcconnect.net.HostTunnelRelay;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.concurrent.CompletionException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ConnectCommands {
  private ConnectCommands() {
  }

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(Commands.m_82127_("connect")
        .requires(source -> source.m_6761_(2))
        .then(Commands.m_82129_("port", IntegerArgumentType.integer(1, 65535))
            .then(Commands.m_82129_("servername", StringArgumentType.word())
                .executes(context -> connect(
                    context.getSource(),
                    IntegerArgumentType.getInteger(context, "port"),
                    StringArgumentType.getString(context, "servername")
                )))));
  }

  /**
   * Returns 1 as soon as the tunnel request is started, so the command's result says nothing about
   * whether the tunnel actually opened.
   */
  private static int connect(CommandSourceStack source, int port, String serverName) {
    // Owner, MOTD and version are read here, before the asynchronous call, and passed to start as
    // plain strings.
    String ownerName = source.m_81368_();
    String motd = source.m_81377_().m_129916_();
    String version = source.m_81377_().m_129786_();

    source.m_288197_(
        () -> Component.m_237113_("Opening MultiMC tunnel for " + serverName + " on local port " + port + "..."),
        false
    );

    HostTunnelRelay.start(serverName, port, ownerName, motd, version)
        .thenAccept(result -> source.m_81377_().execute(() -> {
          // The page URL is shown in green and opens in a browser when clicked.
          MutableComponent pageMessage = Component.m_237113_("Page: " + result.pageUrl())
              .m_130938_(style -> style
                  .m_131140_(ChatFormatting.GREEN)
                  .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, result.pageUrl())));
          source.m_288197_(
              () -> Component.m_237113_("Tunnel live for " + result.serverName() + ". Public IP hidden behind MultiMC."),
              true
          );
          source.m_288197_(() -> pageMessage, false);
        }))
        .exceptionally(error -> {
          source.m_81377_().execute(() -> source.m_81352_(
              Component.m_237113_("Could not start tunnel: " + rootMessage(error))
          ));
          // exceptionally needs a Void result; null stands for "handled".
          return null;
        });

    return 1;
  }

  /**
   * Unwraps at most one CompletionException, the wrapper a dependent stage passes to
   * exceptionally. A CompletionException wrapping an exception whose message is "refused" gives
   * "refused"; an exception with no message gives its simple class name.
   */
  private static String rootMessage(Throwable error) {
    Throwable current = error;
    if (current instanceof CompletionException && current.getCause() != null) {
      current = current.getCause();
    }
    return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
  }
}
