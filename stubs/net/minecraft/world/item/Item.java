// Stand-in for Minecraft's Item: a kind of item, known by its identifier.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class Item {
    private final Identifier id;

    Item(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
