/*
 * Registers a client-side "multimcfriends" command tree when Forge fires the client command
 * registration event. It has four leaf commands: invite accept and deny take a notification id,
 * and request accept and deny take a sender name. Each leaf reads its single-word argument and
 * passes it to the shared FriendService instance.
 */
package com.dalnorex.multimcconnect.social;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing on the Forge bus is what makes the static register method run; the class is never
 * instantiated.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FriendClientCommands {
    private FriendClientCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Each argument is parsed with StringArgumentType.word(), so it must be one unquoted
        // token, and a value containing spaces cannot be passed.
        dispatcher.register(Commands.m_82127_("multimcfriends")
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82127_("accept")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> {
                                            FriendService.get().acceptInvite(StringArgumentType.getString(context, "id"));
                                            // Returns 1 (success) as soon as the call is handed
                                            // off, because FriendService does its work
                                            // asynchronously and reports no outcome back here.
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("deny")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> {
                                            FriendService.get().declineInvite(StringArgumentType.getString(context, "id"));
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("request")
                        .then(Commands.m_82127_("accept")
                                .then(Commands.m_82129_("from", StringArgumentType.word())
                                        .executes(context -> {
                                            // The sender name is passed raw; FriendService
                                            // lowercases it and strips other characters before
                                            // sending it to the server.
                                            FriendService.get().acceptRequestFromNotification(StringArgumentType.getString(context, "from"));
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("deny")
                                .then(Commands.m_82129_("from", StringArgumentType.word())
                                        .executes(context -> {
                                            FriendService.get().denyRequestFromNotification(StringArgumentType.getString(context, "from"));
                                            return 1;
                                        })))));
    }
}
