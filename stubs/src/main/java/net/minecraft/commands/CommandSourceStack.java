// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which op level, and where its output goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final String name;
    private final int opLevel;
    private final MinecraftServer server;

    public CommandSourceStack(String name, int opLevel, MinecraftServer server) {
        this.name = name;
        this.opLevel = opLevel;
        this.server = server;
    }

    public boolean m_6761_(int level) {
        return opLevel >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // The broadcastToOps flag is ignored here, while Minecraft also relays such feedback to
        // the online ops.
        System.out.println(describe(message.get()));
    }

    public void m_81352_(Component message) {
        System.out.println("Error: " + describe(message));
    }

    private static String describe(Component message) {
        ClickEvent click = message.getStyle().getClickEvent();
        return click == null ? message.getString() : message.getString() + " <" + click.getValue() + ">";
    }

    public String m_81368_() {
        return name;
    }

    public MinecraftServer m_81377_() {
        return server;
    }
}
