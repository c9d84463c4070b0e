package com.valtaro;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_3264;
import net.minecraft.class_3279;
import net.minecraft.class_3285;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_8580;
import net.minecraft.class_9224;
import net.minecraft.class_9225;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides pack sources for the global datapacks/ folder in the game directory
 * and for a given resourcepacks folder, so users can drop community packs there.
 *
 * Load order is controlled by the load order in config.json:
 *   datapackLoadOrder      - list of filenames for datapacks/
 *   resourcepackLoadOrder  - list of filenames for resourcepacks/
 *
 * Priority convention (mirrors vanilla):
 *   - First entry = lowest priority (applied first, can be overridden)
 *   - Last entry  = highest priority (applied last, wins conflicts)
 *   - Unlisted packs are appended after all listed ones (alphabetical order)
 */
public final class GlobalPackLoader {

    public static final Logger LOGGER = LoggerFactory.getLogger(BugReportMod.MOD_ID);

    public static final Path DATAPACKS_DIR = FabricLoader.getInstance().getGameDir().resolve("datapacks");

    private GlobalPackLoader() {}

    // ── Public entry points ─────────────────────────────────────────────────

    /**
     * Returns a class_3285 for the datapacks folder, honouring the user-defined load order.
     */
    public static class_3285 getDatapackSource() {
        ensureDir(DATAPACKS_DIR);
        // The list reference is taken now, so replacing CONFIG later does not change the order
        // this source uses. With no config yet, every pack falls to alphabetical order.
        List<String> order = BugReportMod.CONFIG != null
                ? BugReportMod.CONFIG.datapackLoadOrder
                : List.of();
        return orderedSource(DATAPACKS_DIR, class_3264.field_14190, order);
    }

    /**
     * Returns a class_3285 for the given resourcepacks folder, honouring the user-defined load order.
     *
     * @param dir       resolved path to the resourcepacks folder
     * @param loadOrder filenames in desired load order (first = lowest priority)
     */
    public static class_3285 getResourcePackSource(Path dir, List<String> loadOrder) {
        ensureDir(dir);
        return orderedSource(dir, class_3264.field_14188, loadOrder);
    }

    // ── Core ────────────────────────────────────────────────────────────────

    /** Permissive validator — every path is accepted. */
    private static final class_8580 ALLOW_ALL = new class_8580(path -> true);
    private static final class_9225 SELECTION_CONFIG =
            new class_9225(false, class_3288.class_3289.field_14281, false);

    /**
     * Returns a class_3285 that:
     *   1. Scans the folder and registers every ZIP/folder pack individually.
     *   2. Reorders them to match {@code loadOrder}: first entry = lowest priority
     *      (added first), last entry = highest priority (added last).
     *   3. Any pack found on disk but absent from loadOrder is appended after all
     *      listed entries, sorted alphabetically, so no pack is ever silently dropped.
     */
    private static class_3285 orderedSource(Path dir, class_3264 packType, List<String> loadOrder) {
        // The folder is rescanned each time the returned source is invoked, so packs added or
        // removed on disk are seen on the next invocation.
        return consumer -> {
            // Pass 1 — discover every pack on disk, keyed by its real filename
            Map<String, class_3288> discovered = new LinkedHashMap<>();
            try {
                class_3279.method_45271(
                        dir, ALLOW_ALL,
                        (packPath, resourcesSupplier) -> {
                            // The bare filename, extension included, is both the map key and the
                            // name matched against loadOrder, so config entries must match it
                            // exactly, case included.
                            String packFileName = packPath.getFileName().toString();
                            class_2561 title = class_5352.field_25349
                                    .method_45282(class_2561.method_43470(packFileName));
                            class_9224 info = new class_9224(
                                    "file/" + packFileName,
                                    title,
                                    class_5352.field_25349,
                                    Optional.empty());
                            class_3288 discoveredPack = class_3288.method_45275(
                                    info, resourcesSupplier, packType, SELECTION_CONFIG);
                            // Packs for which method_45275 returns null are skipped and never
                            // reach the ordering step.
                            if (discoveredPack != null) {
                                discovered.put(packFileName, discoveredPack);
                            }
                        }
                );
            } catch (IOException e) {
                // Packs discovered before the error are still ordered and injected.
                LOGGER.warn("[valtaro] Error scanning {}: {}", dir.getFileName(), e.getMessage());
            }

            if (discovered.isEmpty()) {
                LOGGER.info("[valtaro] {}: no packs found", dir.getFileName());
                return;
            }

            // Pass 2 — build final injection order.
            // User-listed packs (in their configured order) come first;
            // unlisted packs are appended alphabetically after them.
            List<String> sorted = applyOrder(new ArrayList<>(discovered.keySet()), loadOrder);

            LOGGER.info("[valtaro] {}: injecting in order: {}", dir.getFileName(), sorted);
            for (String filename : sorted) {
                class_3288 pack = discovered.get(filename);
                if (pack != null) {
                    consumer.accept(pack);
                }
            }
        };
    }

    /**
     * Separates {@code allFiles} into an ordered result list:
     * listed entries first (in the order they appear in {@code order}),
     * then any remaining {@code allFiles} not mentioned in {@code order},
     * sorted alphabetically. Never drops a pack.
     */
    static List<String> applyOrder(List<String> allFiles, List<String> order) {
        // Mutates allFiles: listed names are removed from it and the rest are sorted in place, so
        // callers pass a copy. Names in order that are not on disk are ignored, and a duplicate
        // entry is taken once. Example: allFiles [c.zip, a.zip, b.zip] with order [b.zip, x.zip]
        // gives [b.zip, a.zip, c.zip]. The sort compares char values, so "Z.zip" precedes "a.zip".
        List<String> result = new ArrayList<>();
        for (String name : order) {
            if (allFiles.remove(name)) result.add(name);
        }
        allFiles.sort(Comparator.naturalOrder());
        result.addAll(allFiles);
        return result;
    }

    /** Creates the directory tree if it does not exist yet. */
    public static void ensureDir(Path dir) {
        // A creation failure is only logged; the caller goes on to scan the folder anyway.
        if (!Files.exists(dir)) {
            try {
                Files.createDirectories(dir);
                LOGGER.info("[valtaro] Created folder: {}", dir.getFileName());
            } catch (IOException e) {
                LOGGER.warn("[valtaro] Could not create {}: {}", dir, e.getMessage());
            }
        }
    }

    /** Returns all file/folder names inside {@code dir}, or an empty list on error. */
    public static List<String> list(Path dir) {
        // Names come in Files.list order, unsorted. On error the returned list is immutable,
        // unlike the success result.
        try (Stream<Path> s = Files.list(dir)) {
            List<String> names = new ArrayList<>();
            s.forEach(p -> names.add(p.getFileName().toString()));
            return names;
        } catch (IOException e) {
            return List.of();
        }
    }
}
