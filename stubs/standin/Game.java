/*
 * Runs start-up in one fixed order (mixins, main then client entrypoints, server then client
 * command registration). After that, each console line drives the client directly, and queued
 * client tasks run only after a line or during wait.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.valtaro.client.BugReportBookScreen;

import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.Button;
import icyllis.modernui.widget.CheckBox;
import icyllis.modernui.widget.EditText;
import icyllis.modernui.widget.TextView;

import io.wispforest.lavender.book.Book;
import io.wispforest.lavender.client.LavenderBookScreen;
import io.wispforest.owo.ui.component.ButtonComponent;
import io.wispforest.owo.ui.core.Component;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_304;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_7678;

import org.lwjgl.glfw.GLFW;

/**
 * The stand-in game: a plain replacement for Minecraft and Fabric Loader, so that this mod runs
 * without them. Like Fabric Loader it reads the mod's fabric.mod.json, applies its mixins for this
 * side and calls its entrypoints; then it reads console lines and prints what the player would see
 * (the README lists them). Usage: {@code Game server|client <gameDir>}.
 */
public final class Game {

    private static Path dir;

    public static final FabricLoader LOADER = new FabricLoader() {
        @Override
        public Path getGameDir() {
            return dir;
        }

        @Override
        public Path getConfigDir() {
            return dir.resolve("config");
        }
    };

    public static final CommandDispatcher<class_2168> SERVER_COMMANDS = new CommandDispatcher<>();
    public static final CommandDispatcher<FabricClientCommandSource> CLIENT_COMMANDS = new CommandDispatcher<>();
    public static final FabricClientCommandSource CLIENT_SOURCE = Game::show;

    public static class_310 client;
    public static class_3283 packRepository;

    private Game() {}

    public static void main(String[] args) throws Exception {
        start(args[0].equals("client"), Path.of(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            if (!line.isBlank()) run(line.strip());
        }
        System.exit(0);
    }

    /** Loads the mod for the client or the dedicated server, with {@code gameDir} as the game folder. */
    public static void start(boolean isClient, Path gameDir) throws Exception {
        dir = gameDir.toAbsolutePath();
        Files.createDirectories(LOADER.getConfigDir());
        JsonObject mod;
        try (InputStream in = Mixins.resource("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.apply(config.getAsString(), isClient ? "client" : "server");
        }
        if (isClient) {
            client = new class_310(dir.toFile(), "Player");
            client.field_1724 = new class_746();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (Object entrypoint : create(entrypoints, "main")) ((ModInitializer) entrypoint).onInitialize();
        if (isClient) {
            for (Object entrypoint : create(entrypoints, "client")) {
                ((ClientModInitializer) entrypoint).onInitializeClient();
            }
        }
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            // Registry access and environment are passed as null where Fabric passes real objects,
            // so a callback that uses them gets null here.
            callback.register(SERVER_COMMANDS, null, null);
        }
        if (isClient) {
            for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
                callback.register(CLIENT_COMMANDS, null);
            }
        }
        // The client's resource packs; the server's data packs, built-in ones first
        packRepository = isClient ? new class_3283() : new class_3283(new class_7678());
    }

    private static List<Object> create(JsonObject entrypoints, String key) throws Exception {
        List<Object> created = new ArrayList<>();
        if (!entrypoints.has(key)) return created;
        for (JsonElement name : entrypoints.getAsJsonArray(key)) {
            // Fabric also accepts object entries with an adapter, and static members named with
            // '::'. Here each entry must be a plain class name with an accessible no-argument
            // constructor.
            created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return created;
    }

    /** Runs one console line. */
    public static void run(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (words[0].equals("packs")) {
            packRepository.packs().forEach(pack -> say(pack.method_14463()));
        } else if (client == null) {
            say("Unknown: " + line + " (server: /<command>, packs, quit)");
        } else {
            switch (words[0]) {
                case "key" -> {
                    // Only key mappings on B are pressed, followed by one end-of-tick round,
                    // instead of the game polling the keyboard every tick.
                    for (class_304 key : KeyBindingHelper.KEYS) if (key.key == GLFW.GLFW_KEY_B) key.press();
                    for (ClientTickEvents.EndTick tick : ClientTickEvents.END_CLIENT_TICK.listeners()) tick.onEndTick(client);
                }
                case "screen" -> printScreen();
                case "type" -> {
                    String[] parts = arg.split(" ", 2);
                    List<EditText> fields = visible(EditText.class);
                    int n = Integer.parseInt(parts[0]);
                    if (n < 1 || n > fields.size()) say("No text field " + n);
                    else fields.get(n - 1).setText(parts.length > 1 ? parts[1].replace("\\n", "\n") : "");
                }
                case "click" -> click(arg);
                case "wait" -> {
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                    while (System.currentTimeMillis() < end) {
                        // Queued tasks run on this console thread about every 50 ms, not once per
                        // frame as in Minecraft.
                        client.runTasks();
                        Thread.sleep(50);
                    }
                }
                case "book" -> {
                    LavenderBookScreen screen = new BugReportBookScreen(new Book());
                    screen.init();
                    client.method_1507(screen);
                }
                default -> say("Unknown: " + line + " (client: /<command>, packs, key, screen, type N TEXT,"
                        + " click TEXT, wait SECONDS, book, quit)");
            }
            client.runTasks();
        }
    }

    private static void command(String input) {
        try {
            if (client != null) {
                try {
                    CLIENT_COMMANDS.execute(input, CLIENT_SOURCE);
                    return;
                } catch (CommandSyntaxException notClientCommand) {
                    // not one of the client's: the integrated server's, as Fabric does
                }
            }
            // Every server command runs at permission level 4, the highest operator level, whoever
            // types it.
            SERVER_COMMANDS.execute(input, new class_2168(4, Game::show));
        } catch (CommandSyntaxException e) {
            say(e.getMessage());
        }
    }

    private static void show(class_2561 text) {
        // Section-sign formatting codes are stripped, as the console shows no colours.
        say(text.getString().replaceAll("§.", ""));
    }

    private static void say(Object text) {
        System.out.println(text);
    }

    private static void printScreen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            say("(no screen open)");
        } else if (screen instanceof LavenderBookScreen book) {
            say("(book)");
            for (Component c : book.root.children) {
                if (c instanceof ButtonComponent b) say("[" + b.message.getString() + "]");
            }
        } else {
            int field = 0;
            for (View v : visible(View.class)) {
                if (v instanceof EditText e) say("field " + ++field + " (" + e.getHint() + "): " + e.getText());
                else if (v instanceof CheckBox c) say((c.isChecked() ? "[x] " : "[ ] ") + c.getText());
                else if (v instanceof Button b) say("[" + b.getText() + "]");
                else if (v instanceof TextView t && t.getText().length() > 0) say(t.getText());
            }
        }
    }

    private static void click(String text) {
        if (client.field_1755 instanceof LavenderBookScreen book) {
            for (Component c : book.root.children) {
                if (c instanceof ButtonComponent b && b.message.getString().contains(text)) {
                    b.onPress();
                    return;
                }
            }
        }
        for (TextView v : visible(TextView.class)) {
            if ((v instanceof Button || v.hasOnClickListeners()) && v.getText().toString().contains(text)) {
                v.performClick();
                return;
            }
        }
        say("Nothing to click: " + text);
    }

    /** The open screen's visible views of a kind, in order. */
    public static <T> List<T> visible(Class<T> kind) {
        List<T> found = new ArrayList<>();
        if (client.field_1755 instanceof MuiModApi.FragmentScreen screen) collect(screen.view, kind, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> kind, List<T> found) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(view)) found.add(kind.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), kind, found);
        }
    }
}
