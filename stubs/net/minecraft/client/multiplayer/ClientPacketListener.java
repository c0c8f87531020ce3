// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server in the same process.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ClientPacketListener(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Has the server run the command, without its slash, as this client's player. */
    public void sendCommand(String command) {
        // Runs at once; Minecraft sends a packet.
        server.performCommand(player, command);
    }
}
