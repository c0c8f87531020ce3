// Stand-in for Minecraft's client: the local player, none until the client's player joins.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    public LocalPlayer player;
}
