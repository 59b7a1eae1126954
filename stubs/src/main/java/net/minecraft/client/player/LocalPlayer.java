// Stand-in for Minecraft's LocalPlayer: the player in the world on this client.
package net.minecraft.client.player;

public class LocalPlayer {
}
