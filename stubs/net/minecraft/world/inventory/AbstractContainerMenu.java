// Stand-in for Minecraft's AbstractContainerMenu: a menu a player has open; the stand-in has no
// cursor stack, so a plain click moves nothing.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public void clicked(int slot, int button, ContainerInput input, Player player) {
    }

    public abstract ItemStack quickMoveStack(Player player, int slot);

    public abstract boolean stillValid(Player player);

    /** Sends the menu's slots to the client; the stand-in shows them on `look` instead. */
    public void broadcastChanges() {
    }
}
