// Stand-in for Minecraft's CommandSourceStack: who runs a command, with that player's permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public PermissionSet permissions() {
        int level = player == null ? 4 : player.permissionLevel;
        return permission -> level >= permission.level();
    }

    public void sendFailure(Component message) {
        // Sent as plain text; Minecraft styles failures red.
        tell(message);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; in Minecraft true also relays the message to other
        // operators.
        tell(message.get());
    }

    private void tell(Component message) {
        server.tell(player == null ? "Server" : player.getName().getString(), message.getString());
    }
}
