/*
 * Passes each matched folder or .zip file in the directory to output, with a supplier that checks
 * for pack.mcmeta when called.
 */
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/** Stand-in for Minecraft's FolderRepositorySource: offers each zip file and folder of a directory. */
public class class_3279 {

    private static final String META = "pack.mcmeta";

    /** Discovers the packs in {@code dir}. */
    public static void method_45271(Path dir, class_8580 validator,
                                    BiConsumer<Path, class_3288.class_7680> output) throws IOException {
        List<Path> entries;
        try (Stream<Path> s = Files.list(dir)) {
            entries = s.filter(validator.matcher()::matches).toList();
        }
        for (Path path : entries) {
            if (Files.isDirectory(path)) {
                output.accept(path, () -> Files.isRegularFile(path.resolve(META)));
            } else if (path.getFileName().toString().endsWith(".zip")) {
                output.accept(path, () -> {
                    try (ZipFile zip = new ZipFile(path.toFile())) {
                        return zip.getEntry(META) != null;
                    } catch (IOException e) {
                        return false;
                    }
                });
            }
        }
    }
}
