/*
 * Fabric entry point: it loads the config into the shared static CONFIG, logs whether a stored
 * webhook or a relay URL is available, and registers the /bugreportsetup command on each
 * command-registration event.
 */
package com.valtaro;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BugReportMod implements ModInitializer {

    public static final String  MOD_ID = "valtaro-fabric";
    public static final Logger  LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static BugReportConfig CONFIG;

    @Override
    public void onInitialize() {
        CONFIG = BugReportConfig.load();

        boolean ready = CONFIG.resolveWebhookUrl() != null
                || !CONFIG.relayUrl.isBlank();
        LOGGER.info("[valtaro] Initialized — webhook ready: {}", ready);

        CommandRegistrationCallback.EVENT.register(ServerSetupCommand::register);
    }
}
