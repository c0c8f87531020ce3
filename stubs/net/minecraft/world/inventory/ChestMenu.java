// Stand-in for Minecraft's ChestMenu: a chest's rows of slots over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int syncId, Inventory playerInventory, Container container, int rows) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }
}
