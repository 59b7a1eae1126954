/*
 * Registers an authmode command that sets AuthState's testing flag from a true/false argument and
 * reports whether the mode is now testing or secure.
 */
package com.dalnorex.multimcconnect.command;

import com.dalnorex.multimcconnect.config.AuthState;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class AuthModeCommand {

    private AuthModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("authmode")
                .requires(src -> src.m_6761_(2)) // Requires OP level 2
                .then(Commands.m_82129_("testing", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // Brigadier's bool argument accepts only true or false; true turns
                            // testing mode on.
                            boolean newMode = BoolArgumentType.getBool(ctx, "testing");
                            AuthState.setTestingMode(newMode);
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_("Authentication mode set to: " + (newMode ? "TESTING (unsafe for public servers)" : "SECURE")),
                                    true
                            );
                            // A return of 1 marks the command as successful for the dispatcher.
                            return 1;
                        })
                )
        );
    }
}
