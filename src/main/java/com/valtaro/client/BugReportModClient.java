/*
 * Client entry point that registers one key binding (default B) and an end-of-tick listener. When
 * the key fires in a world, with no screen open and reporting not disabled by config, the listener
 * records the trigger time, attempts a screenshot, and opens BugReportScreen if shift is held or
 * BugReportGuideScreen otherwise. It also registers SetupCommand's client commands.
 */
package com.valtaro.client;

import com.valtaro.BugReportMod;

import icyllis.modernui.mc.MuiModApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_318;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class BugReportModClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("valtaro-fabric");

    /**
     * Set once in onInitializeClient and read by the tick listener, so registration must happen
     * before any tick uses it.
     */
    private static class_304 keyGuide;

    @Override
    public void onInitializeClient() {
        LOGGER.info("[valtaro] Initializing client-side bug report system");

        // B → open BugReportGuideScreen (walkthrough + "open form" button)
        // Shift+B → open BugReportScreen directly
        keyGuide = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.valtaro.guide",
                GLFW.GLFW_KEY_B,
                "key.categories.valtaro"
        ));

        // Client tick: check for key press and open screen
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The remaining checks run only when keyGuide.method_1436() returns true at the end of
            // a tick.
            if (!keyGuide.method_1436()) return;

            if (client.field_1724 == null) {
                LOGGER.warn("[valtaro] Key pressed but player is null (not in world)");
                return;
            }
            if (client.field_1755 != null) {
                LOGGER.warn("[valtaro] Key pressed but a screen is already open: {}", 
                    client.field_1755.getClass().getSimpleName());
                return;
            }
            // A null CONFIG counts as reporting enabled; only an explicit false for
            // reportingEnabled blocks the key.
            if (BugReportMod.CONFIG != null && !BugReportMod.CONFIG.reportingEnabled) {
                LOGGER.warn("[valtaro] Reporting is disabled in config");
                return;
            }

            // Take the screenshot BEFORE opening the screen
            BugReportScreen.screenshotTriggerTime = System.currentTimeMillis();
            try {
                // The message callback is empty, so any message from method_1659 is discarded. A
                // capture that throws is logged with its message only and does not stop the screen
                // from opening.
                class_318.method_1659(client.field_1697, client.method_1522(), msg -> {});
            } catch (Exception e) {
                LOGGER.warn("[valtaro] Screenshot capture failed: {}", e.getMessage());
            }
            
            // Check if shift is held → go directly to form
            boolean shiftHeld = GLFW.glfwGetKey(
                class_310.method_1551().method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS ||
                GLFW.glfwGetKey(
                class_310.method_1551().method_22683().method_4490(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;

            if (shiftHeld) {
                LOGGER.info("[valtaro] Shift+B — opening report form directly");
                // The open is routed through client.execute and wrapped in try/catch, so a failure
                // is logged with its stack trace rather than thrown out of the task.
                client.execute(() -> {
                    try {
                        MuiModApi.openScreen(new BugReportScreen());
                    } catch (Exception e) {
                        LOGGER.error("[valtaro] Failed to open BugReportScreen", e);
                    }
                });
            } else {
                LOGGER.info("[valtaro] B — opening guide");
                client.execute(() -> {
                    try {
                        MuiModApi.openScreen(new BugReportGuideScreen());
                    } catch (Exception e) {
                        LOGGER.error("[valtaro] Failed to open BugReportGuideScreen", e);
                    }
                });
            }
        });
        
        // Register client-side commands
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> SetupCommand.register(dispatcher));
    }
}
