// Stand-in for the game: Minecraft with the Fabric loader, server and client in one process as in
// singleplayer. It loads the mods that fabric.mod.json names, then runs 20 ticks a second, each
// handling the lines of input that have arrived, one action each (see README), then firing the
// client's and the server's end-of-tick events.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Game {
    private static final String END_OF_INPUT = "\uFFFFend";
    private static final ServerLevel OVERWORLD = new ServerLevel("minecraft:overworld");
    private static final ServerLevel NETHER = new ServerLevel("minecraft:the_nether");

    private final MinecraftServer server;
    private final Minecraft client = new Minecraft();
    private ServerPlayer acting;
    private ServerPlayer clientsOwn;
    private long waitUntil;
    private boolean stopping;

    private Game(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        run(System.in, System.out);
    }

    /** Starts the game, plays the input through and stops the server at `stop` or the end of input. */
    public static void run(InputStream input, PrintStream out) throws Exception {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Files.createDirectories(gameDir.resolve("config"));
        Files.createDirectories(gameDir.resolve("world"));
        Event.clearAll();
        KeyMappingHelper.getMappings().clear();

        Game game = new Game(new MinecraftServer(gameDir.resolve("world"), out));
        for (String entrypoint : entrypoints("main")) {
            ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (String entrypoint : entrypoints("client")) {
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(game.server.getCommands(), new CommandBuildContext() { }, Commands.CommandSelection.INTEGRATED));
        // SERVER_STARTING never fires here, though Fabric fires it before SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTED.fire(listener -> listener.onServerStarted(game.server));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add(END_OF_INPUT);
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis();
        while (!game.stopping) {
            while (!game.stopping && System.currentTimeMillis() >= game.waitUntil && !lines.isEmpty()) {
                game.handle(lines.poll().trim(), out);
            }
            // Client and server ticks take turns on this one thread; in Minecraft's singleplayer
            // the integrated server ticks on a thread of its own, so neither waits for the other.
            ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(game.client));
            for (ServerPlayer player : game.server.getPlayerList().getPlayers()) {
                player.invulnerableTime = Math.max(0, player.invulnerableTime - 1);
            }
            ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(game.server));
            nextTick += 50;
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
        // Only SERVER_STOPPING fires; a real shutdown then also fires SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPING.fire(listener -> listener.onServerStopping(game.server));
    }

    /** The entrypoint classes of one kind named by every fabric.mod.json on the class path. */
    private static List<String> entrypoints(String kind) throws IOException {
        List<String> classes = new ArrayList<>();
        Enumeration<URL> mods = Game.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints != null && entrypoints.has(kind)) {
                    // Each entry must be a plain class-name string, whereas Fabric Loader also
                    // accepts objects holding an adapter and a value.
                    for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                        classes.add(entry.getAsString());
                    }
                }
            }
        }
        return classes;
    }

    private void handle(String line, PrintStream out) {
        String[] words = line.split(" +");
        String verb = words[0];
        if (line.isEmpty()) {
            return;
        }
        if (verb.equals(END_OF_INPUT) || verb.equals("stop")) {
            stopping = true;
        } else if (verb.equals("join") && words.length == 2) {
            join(words[1]);
        } else if (verb.equals("as") && words.length == 2) {
            acting = server.getPlayerList().getPlayerByName(words[1]);
            if (acting == null) {
                out.println("? " + words[1] + " is not online");
            }
        } else if (verb.equals("wait") && words.length == 2) {
            waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
        } else if (verb.equals("key") && words.length == 2 && words[1].length() == 1) {
            // Letter keys' codes are their capitals' character codes, as GLFW numbers them.
            int keyCode = Character.toUpperCase(words[1].charAt(0));
            KeyMappingHelper.getMappings().stream().filter(mapping -> mapping.getKeyCode() == keyCode).forEach(KeyMapping::click);
        } else if (acting == null) {
            out.println("? no player: join one first");
        } else if (line.startsWith("/")) {
            server.performCommand(acting, line.substring(1));
        } else if (verb.equals("op")) {
            // Sets level 2, whereas Minecraft's /op grants the server's op-permission-level, 4 by
            // default.
            acting.permissionLevel = Permissions.COMMANDS_GAMEMASTER.level();
        } else if (verb.equals("give") && words.length == 3) {
            give(words[1], Integer.parseInt(words[2]), out);
        } else if (verb.equals("click") && words.length >= 2) {
            boolean shift = words.length == 3 && words[2].equals("shift");
            acting.containerMenu.clicked(Integer.parseInt(words[1]), 0, shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, acting);
        } else if (verb.equals("travel")) {
            ServerLevel origin = acting.level;
            acting.level = origin == OVERWORLD ? NETHER : OVERWORLD;
            ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.fire(listener -> listener.afterChangeLevel(acting, origin, acting.level));
        } else if (verb.equals("look")) {
            look();
        } else if (verb.equals("leave")) {
            ServerPlayer leaving = acting;
            ServerPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(new ServerGamePacketListenerImpl(leaving), server));
            server.getPlayerList().getPlayers().remove(leaving);
            if (leaving == clientsOwn) {
                client.player = null;
                clientsOwn = null;
            }
            acting = null;
        } else {
            out.println("? unknown: " + line);
        }
    }

    private void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, name, uuid, OVERWORLD);
        server.getPlayerList().getPlayers().add(player);
        if (clientsOwn == null) {
            clientsOwn = player;
            client.player = new LocalPlayer(new ClientPacketListener(server, player));
        }
        acting = player;
        // Only JOIN fires; Fabric fires INIT for the connection before it.
        ServerPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(new ServerGamePacketListenerImpl(player), new PacketSender() { }, server));
    }

    /** Fills empty inventory slots with stacks of at most 64. */
    private void give(String itemId, int count, PrintStream out) {
        Identifier id = Identifier.tryParse(itemId);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) {
            out.println("? unknown item: " + itemId);
            return;
        }
        // Stacks already held are never topped up and whatever does not fit is lost, unlike
        // Minecraft's /give, which merges into matching stacks and drops the rest at the player's
        // feet.
        for (int slot = 0; slot < acting.getInventory().getContainerSize() && count > 0; slot++) {
            if (acting.getInventory().getItem(slot).isEmpty()) {
                acting.getInventory().setItem(slot, new ItemStack(item, Math.min(64, count)));
                count -= Math.min(64, count);
            }
        }
    }

    private void look() {
        String name = acting.getName().getString();
        server.tell(name, "mayfly=" + acting.getAbilities().mayfly + " flying=" + acting.getAbilities().flying
            + " fallDistance=" + acting.fallDistance + " invulnerableTime=" + acting.invulnerableTime);
        for (ServerBossEvent bar : acting.getBossBars()) {
            server.tell(name, String.format("bossbar: %s progress=%.3f %s", bar.getName().getString(), bar.getProgress(), bar.getColor()));
        }
        for (int slot = 0; slot < acting.getInventory().getContainerSize(); slot++) {
            ItemStack stack = acting.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                server.tell(name, "inventory slot " + slot + ": " + stack.getItem() + " x" + stack.getCount());
            }
        }
        server.tell(name, "open menu: " + (acting.menuTitle == null ? "none" : acting.menuTitle.getString()));
    }
}
