/*
 * Runs the mod through the stub launcher on the sample pack and checks three things about a recipe
 * or item tag file whose JSON fails to parse. It is left out of the loaded map. It is copied byte
 * for byte under wrongdatapackkiller/data in the game folder. It is described by a .source.txt
 * file under wrongdatapackkiller/source. The last test drives DataPackDumpStore directly: an id is
 * dumped only after record, and only once per begin, while a new begin dumps the file's current
 * content again.
 */
package dev.obvaro.wrongdatapackkiller;

import static dev.obvaro.wrongdatapackkiller.dump.DataPackDumpStore.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.*;
import net.neoforged.fml.loading.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WrongDatapackKillerTest {
    @TempDir
    Path dir;

    // Loads the mod as NeoForge would and reloads the sample pack.
    void assertReloadDumps(int listener, String loaded, String path, String id) throws Exception {
        // Index 0 is the recipe map and 1 the item tag map; the key list holds only the good id,
        // so the broken file was skipped.
        assertEquals(loaded, StubLauncher.reload(dir, List.of(Path.of("stubs/sample-pack"))).get(listener).keySet().toString());
        Path dump = dir.resolve("wrongdatapackkiller/data/example/" + path);
        // mismatch gives -1 only when both files are identical.
        assertEquals(-1, Files.mismatch(Path.of("stubs/sample-pack/data/example/" + path), dump));
        // One file in the dump folder means the good file was not dumped.
        assertEquals(1, dump.getParent().toFile().list().length);
        assertTrue(Files.readString(dir.resolve("wrongdatapackkiller/source/example/" + path + ".source.txt")).startsWith(
                "sourcePackId=sample-pack\npack=stubs/sample-pack\nresource=example:" + path + "\nid=" + id + "\nerror=com.google.gson.JsonParseException"));
    }

    @Test
    void brokenDataFileIsDumpedAndGoodOneLoads() throws Exception {
        assertReloadDumps(0, "[example:good]", "recipe/broken.json", "example:broken");
    }

    @Test
    void brokenTagFileIsDumpedAndGoodOneLoads() throws Exception {
        assertReloadDumps(1, "[example:good_tag]", "tags/item/broken.json", "example:broken");
    }

    @Test
    void storeDumpsRecordedIdsOncePerResourceManager() throws Exception {
        FMLPaths.GAMEDIR.set(dir);
        Path file = Files.writeString(dir.resolve("a"), "first");
        Path dump = dir.resolve("wrongdatapackkiller/data/ns/a");
        ResourceLocation id = new ResourceLocation("ns", "a");
        Resource resource = new Resource(new PackResources(dir), file);
        begin(new ResourceManager(List.of()));
        dumpParsed(id, null);
        assertFalse(Files.exists(dump));
        record(id, resource, id);
        dumpCurrent(id, null);
        Files.writeString(file, "second");
        // Same manager, so the already dumped id is not rewritten and the dump keeps "first".
        dumpParsed(id, null);
        assertEquals("first", Files.readString(dump));

        begin(new ResourceManager(List.of()));
        record(id, resource, id);
        dumpParsed(id, null);
        assertEquals("second", Files.readString(dump));
    }
}
