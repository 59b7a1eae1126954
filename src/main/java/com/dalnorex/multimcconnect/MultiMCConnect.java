/*
 * Sets up the mod when Forge constructs it: it registers the common config that ConnectConfig
 * builds and adds two listeners to the Forge event bus. Command registration puts the connect, op
 * and auth-mode command trees on whichever dispatcher the event supplies, and server stopping
 * tells HostTunnelRelay to stop its relays.
 */
package com.dalnorex.multimcconnect;

import com.dalnorex.multimcconnect.client.MultiMCClientHooks;
import com.dalnorex.multimcconnect.command.AuthModeCommand;
import com.dalnorex.multimcconnect.command.ConnectCommands;
import com.dalnorex.multimcconnect.command.OpCommands;
import com.dalnorex.multimcconnect.config.ConnectConfig;
import com.dalnorex.multimcconnect.net.HostTunnelRelay;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("multimcconnect")
public final class MultiMCConnect {
    public MultiMCConnect() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ConnectConfig.build());
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);
        // The dist check keeps the client hooks from being set up when the mod loads on a
        // dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MultiMCClientHooks.init();
        }
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        ConnectCommands.register(event.getDispatcher());
        OpCommands.register(event.getDispatcher());
        AuthModeCommand.register(event.getDispatcher());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        HostTunnelRelay.stopAll();
    }
}
