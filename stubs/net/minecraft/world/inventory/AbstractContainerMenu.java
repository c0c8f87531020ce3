// Stand-in for Minecraft's AbstractContainerMenu: a menu a player has open; the stand-in has no
// cursor stack, so a click moves nothing.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public void clicked(int slot, int button, ContainerInput input, Player player) {
    }

    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    public boolean stillValid(Player player) {
        return true;
    }

    /** Sends the menu's slots to the client; the stand-in shows them on `look` instead. */
    public void broadcastChanges() {
    }
}
