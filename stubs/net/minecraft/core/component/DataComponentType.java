// Stand-in for Minecraft's DataComponentType: the key of one value an item stack carries.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
