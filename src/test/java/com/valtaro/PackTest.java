/*
 * Tests the global pack ordering and its effect on pack repositories once the mixins are applied.
 * applyOrder is checked directly; the other two tests fill a game folder with two zip packs, a
 * folder pack and a folder that is not a pack, set a load order in BugReportMod.CONFIG, and read
 * the pack ids the repositories report. TestGame.reset runs before each test.
 */
package com.valtaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_7678;
import standin.Mixins;

/** Global datapacks and resource packs, in the configured order, through the mixins as the game applies them. */
class PackTest {

    @BeforeEach
    void reset() throws Exception {
        TestGame.reset();
    }

    @Test
    void listedPacksComeFirstInTheirOrderThenTheRestAlphabetically() {
        // Listed names come first in list order, a listed name that is absent such as gone.zip is
        // skipped, and the rest follow sorted: b before d.zip.
        List<String> order = GlobalPackLoader.applyOrder(
                new ArrayList<>(List.of("b", "d.zip", "a.zip", "c.zip")), List.of("c.zip", "gone.zip", "a.zip"));
        assertEquals(List.of("c.zip", "a.zip", "b", "d.zip"), order);
    }

    /** a.zip, folder b, c.zip and a folder that is not a pack. */
    private static void fill(Path dir) throws Exception {
        // Each zip holds only an empty pack.mcmeta entry.
        for (String zip : List.of("a.zip", "c.zip")) {
            Files.createDirectories(dir);
            try (OutputStream file = Files.newOutputStream(dir.resolve(zip));
                 ZipOutputStream out = new ZipOutputStream(file)) {
                out.putNextEntry(new ZipEntry("pack.mcmeta"));
            }
        }
        TestGame.write(dir.resolve("b/pack.mcmeta"), "{}");
        // Has no pack.mcmeta, and the assertions expect it to be left out.
        Files.createDirectories(dir.resolve("not-a-pack"));
    }

    private static List<String> ids(class_3283 repository) {
        return repository.packs().stream().map(class_3288::method_14463).toList();
    }

    @Test
    void dedicatedServerGetsTheGlobalDatapacks() throws Exception {
        // The mixins are applied for the server side before class_7678 is constructed, so the new
        // instance sees them.
        Mixins.apply("valtaro-fabric.mixins.json", "server");
        fill(TestGame.DIR.resolve("datapacks"));
        BugReportMod.CONFIG.datapackLoadOrder = List.of("c.zip", "a.zip");
        List<String> ids = new ArrayList<>();
        new class_7678().method_14453(pack -> ids.add(pack.method_14463()));
        // c.zip and a.zip follow the configured order, and the unlisted b comes last.
        assertEquals(List.of("file/c.zip", "file/a.zip", "file/b"), ids);
    }

    @Test
    void clientPackRepositoriesGetTheGlobalResourcePacks() throws Exception {
        Path dir = TestGame.DIR.resolve("resourcepacks");
        // With the folder removed the first repository reports no packs and the folder is expected
        // to exist afterwards.
        Files.deleteIfExists(dir);
        assertEquals(List.of(), ids(new class_3283()));
        assertTrue(Files.isDirectory(dir)); // a missing folder is created

        fill(dir);
        BugReportMod.CONFIG.resourcepackLoadOrder = List.of("b", "c.zip");
        // b and c.zip come first as listed, then the unlisted a.zip.
        assertEquals(List.of("file/b", "file/c.zip", "file/a.zip"), ids(new class_3283()));
    }
}
