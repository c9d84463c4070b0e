package com.valtaro.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.valtaro.ServerSetupCommand;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/**
 * /bugreportsetup command — registered client-side, no op needed, so a player
 * on a multiplayer server sets up the webhook that his own client posts to.
 * Runs the same handlers as ServerSetupCommand.
 */
@Environment(EnvType.CLIENT)
public final class SetupCommand {

    private SetupCommand() {}

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        ServerSetupCommand.clientFeedback =
                (source, message) -> ((FabricClientCommandSource) source).sendFeedback(message);

        dispatcher.register(
                ClientCommandManager.literal("bugreportsetup")

                        // /bugreportsetup webhook <url>
                        .then(ClientCommandManager.literal("webhook")
                                .then(ClientCommandManager.argument("url", StringArgumentType.greedyString())
                                        .executes(ctx -> ServerSetupCommand.setWebhook(ctx,
                                                StringArgumentType.getString(ctx, "url")))))

                        // /bugreportsetup packname <name>
                        .then(ClientCommandManager.literal("packname")
                                .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> ServerSetupCommand.setPackName(ctx,
                                                StringArgumentType.getString(ctx, "name")))))

                        // /bugreportsetup status
                        .then(ClientCommandManager.literal("status")
                                .executes(ServerSetupCommand::status))
        );
    }
}
