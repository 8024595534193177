/*
 * Tracks where each loaded data file came from during a reload and writes copies of files that
 * fail to disk. Loader hooks call begin when a load starts, record after a file parses and dump
 * when it fails; dumpParsed and dumpCurrent dump a file that was recorded earlier, looked up by
 * its id. All state is static and shared, and it is reset only when begin sees a different
 * resource manager. Each dump copies the raw file under wrongdatapackkiller/data in the game
 * directory and writes a note with its pack, id and error under wrongdatapackkiller/source.
 */
package dev.obvaro.wrongdatapackkiller.dump;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;

public final class DataPackDumpStore {
    /**
     * Keys are "fileLocation@sourcePackId", so each file from each pack is dumped at most once per
     * resource manager.
     */
    private static final Set<String> DUMPED = ConcurrentHashMap.newKeySet();
    /**
     * Maps a loaded id to the resource and file it was read from. A later record for the same id
     * replaces the earlier entry.
     */
    private static final Map<ResourceLocation, ResourceOrigin> ORIGINS =
            new ConcurrentHashMap<>();
    /**
     * Holds the resource manager of the load in progress. begin compares it by identity to tell a
     * new reload from a repeat call.
     */
    private static final AtomicReference<ResourceManager> CURRENT_MANAGER =
            new AtomicReference<>();

    private DataPackDumpStore() {
    }

    // Clears the recorded state whenever a reload starts with a different resource manager.
    public static synchronized void begin(ResourceManager resourceManager) {
        ResourceManager previous = CURRENT_MANAGER.getAndSet(resourceManager);
        // This is an identity check. Loaders that call begin with the same manager keep what
        // earlier loaders recorded and dumped.
        if (previous != resourceManager) {
            DUMPED.clear();
            ORIGINS.clear();
        }
    }

    public static void record(
            ResourceLocation id,
            Resource resource,
            ResourceLocation fileLocation
    ) {
        ORIGINS.put(id, new ResourceOrigin(resource, fileLocation));
    }

    public static void dump(
            ResourceLocation id,
            Resource resource,
            ResourceLocation fileLocation,
            Throwable error
    ) {
        // For example, minecraft:recipe/stone.json from pack "mypack" gives the key
        // "minecraft:recipe/stone.json@mypack". If add returns false, the key was already dumped
        // and nothing is written.
        String key = fileLocation + "@" + resource.sourcePackId();
        if (!DUMPED.add(key)) {
            return;
        }

        // For example, minecraft:recipe/stone.json is copied to
        // wrongdatapackkiller/data/minecraft/recipe/stone.json, and its note goes to
        // wrongdatapackkiller/source/minecraft/recipe/stone.json.source.txt.
        Path base = FMLPaths.GAMEDIR.get().resolve("wrongdatapackkiller");
        Path dataTarget = base
                .resolve("data")
                .resolve(fileLocation.getNamespace())
                .resolve(fileLocation.getPath());
        Path sourceTarget = base
                .resolve("source")
                .resolve(fileLocation.getNamespace())
                .resolve(fileLocation.getPath() + ".source.txt");

        // IOExceptions are swallowed, so a failed write never adds an error to the reload. The key
        // stays in DUMPED, so the file is not tried again until the manager changes.
        try {
            Files.createDirectories(dataTarget.getParent());
            Files.createDirectories(sourceTarget.getParent());

            try (InputStream in = resource.open()) {
                // REPLACE_EXISTING lets a later reload overwrite the copy an earlier one left,
                // because the key set is cleared when the manager changes.
                Files.copy(in, dataTarget, StandardCopyOption.REPLACE_EXISTING);
            }

            Files.writeString(
                    sourceTarget,
                    "sourcePackId=" + resource.sourcePackId()
                            + System.lineSeparator()
                            + "pack=" + resource.source().location()
                            + System.lineSeparator()
                            + "resource=" + fileLocation
                            + System.lineSeparator()
                            + "id=" + id
                            + System.lineSeparator()
                            + "error=" + error,
                    StandardCharsets.UTF_8
            );
        } catch (IOException ignored) {
        }
    }

    /**
     * Does nothing if the id has not been recorded since the last reset.
     */
    public static void dumpParsed(ResourceLocation id, Throwable error) {
        ResourceOrigin origin = ORIGINS.get(id);
        if (origin != null) {
            dump(id, origin.resource(), origin.fileLocation(), error);
        }
    }

    public static void dumpCurrent(ResourceLocation id, Throwable error) {
        ResourceOrigin origin = ORIGINS.get(id);
        if (origin != null) {
            dump(id, origin.resource(), origin.fileLocation(), error);
        }
    }

    public record ResourceOrigin(Resource resource, ResourceLocation fileLocation) {
    }
}
