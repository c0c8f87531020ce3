// Stand-in for Minecraft's ServerPlayer: a survival player on the server, with a permission level,
// the boss bars it sees and its chat printed by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    final List<ServerBossEvent> bossBars = new ArrayList<>();
    public int permissionLevel;
    public ServerLevel level;
    public Component menuTitle;
    private int menuId;

    public ServerPlayer(MinecraftServer server, String name, UUID uuid, ServerLevel level) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    /**
     * This and isSpectator are always false; Minecraft's answer follows the game mode.
     */
    public boolean isCreative() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Sends the abilities to the client; here the server's copy is the one `look` shows. */
    public void onUpdateAbilities() {
    }

    public List<ServerBossEvent> getBossBars() {
        return bossBars;
    }

    public void openMenu(MenuProvider provider) {
        // The id never wraps, unlike Minecraft's 1 to 100 cycle, and the menu is printed as chat
        // rather than opened on the client.
        containerMenu = provider.createMenu(++menuId, getInventory(), this);
        menuTitle = provider.getDisplayName();
        sendSystemMessage(Component.literal("menu: " + menuTitle.getString()));
        if (containerMenu instanceof ChestMenu chest) {
            for (int slot = 0; slot < chest.getContainer().getContainerSize(); slot++) {
                if (!chest.getContainer().getItem(slot).isEmpty()) {
                    sendSystemMessage(Component.literal("  slot " + slot + ": " + chest.getContainer().getItem(slot).getHoverName()));
                }
            }
        }
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
        menuTitle = null;
    }

    public void sendSystemMessage(Component message) {
        server.tell(name, message.getString());
    }
}
