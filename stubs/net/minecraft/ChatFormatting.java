// Stand-in for Minecraft's ChatFormatting: the colours and styles the mod names.
package net.minecraft;

public enum ChatFormatting {
    YELLOW, RED, GREEN, AQUA, GOLD, LIGHT_PURPLE, GRAY, DARK_RED, BOLD
}
