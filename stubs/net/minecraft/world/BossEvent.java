// Stand-in for Minecraft's BossEvent: a boss bar's name, progress and colour.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private Component name;
    private float progress = 1.0F;
    private BossBarColor color;

    protected BossEvent(Component name, BossBarColor color) {
        this.name = name;
        this.color = color;
    }

    public Component getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    public BossBarColor getColor() {
        return color;
    }

    /**
     * Setters only store; Minecraft's ServerBossEvent also sends each change to the bar's players.
     */
    public void setName(Component name) {
        this.name = name;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public enum BossBarColor {
        GREEN, RED, BLUE
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
