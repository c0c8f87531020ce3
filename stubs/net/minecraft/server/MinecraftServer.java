// Stand-in for Minecraft's MinecraftServer: the online players, the world folder and the commands,
// with what players get printed as `[NAME] text`.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final PrintStream out;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public MinecraftServer(Path worldDir, PrintStream out) {
        this.worldDir = worldDir;
        this.out = out;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return dispatcher;
    }

    /** Runs a line a player typed, without its slash; a command error goes to that player. */
    public void performCommand(ServerPlayer player, String command) {
        try {
            dispatcher.execute(command, new CommandSourceStack(this, player));
        } catch (CommandSyntaxException exception) {
            tell(player.getName().getString(), exception.getMessage());
        }
    }

    public void tell(String name, String text) {
        out.println("[" + name + "] " + text);
    }
}
