// Stand-in for Minecraft's ServerLevel: one dimension, known by its name.
package net.minecraft.server.level;

public record ServerLevel(String dimension) {
}
