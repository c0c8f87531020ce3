// Stand-in for Minecraft's Items: the items the mod names, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only these eight items exist, so BuiltInRegistries.ITEM lacks every other vanilla id.
 */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item DIAMOND = register("diamond");
    public static final Item LIME_DYE = register("lime_dye");
    public static final Item ORANGE_DYE = register("orange_dye");
    public static final Item RED_DYE = register("red_dye");
    public static final Item PAPER = register("paper");
    public static final Item BOOK = register("book");
    public static final Item BARRIER = register("barrier");

    private Items() {
    }

    private static Item register(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        return BuiltInRegistries.ITEM.register(id, new Item(id));
    }
}
