/*
 * Registers a client key binding (default L) and, at the end of each client tick, turns its
 * buffered presses into "fly gui" commands for the server. The tick handler reads the static
 * mapping, so it does nothing until initialization has run.
 */
package com.example.flymod.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

public final class FlyModClient implements ClientModInitializer {
    public static final String OPEN_GUI_TRANSLATION_KEY = "key.flymod.open_gui";
    public static final String CATEGORY_TRANSLATION_KEY = "key.flymod.category";

    private static KeyMapping openGuiKey;

    @Override
    public void onInitializeClient() {
        openGuiKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                OPEN_GUI_TRANSLATION_KEY,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_L,
                KeyMapping.Category.MISC
        ));

        ClientTickEvents.END_CLIENT_TICK.register(FlyModClient::onClientTick);
    }

    private static void onClientTick(Minecraft client) {
        if (openGuiKey == null) {
            return;
        }

        // Each press asks the server to open the fly GUI via its command
        while (openGuiKey.consumeClick()) {
            // With no player or connection, such as on a menu, presses are still consumed and
            // simply dropped.
            if (client.player != null && client.player.connection != null) {
                client.player.connection.sendCommand("fly gui");
            }
        }
    }
}
