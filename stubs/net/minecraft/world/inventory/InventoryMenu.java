// Stand-in for Minecraft's InventoryMenu: the menu a player has when no other is open.
package net.minecraft.world.inventory;

public final class InventoryMenu extends AbstractContainerMenu {
}
