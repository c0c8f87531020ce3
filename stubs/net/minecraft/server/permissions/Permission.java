// Stand-in for Minecraft's Permission: a permission that a level reaches or not.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
