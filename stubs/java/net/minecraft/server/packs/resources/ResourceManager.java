// Stand-in for Minecraft's ResourceManager over pack folders.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public record ResourceManager(List<Path> packs) {
    // Every pack's copy of each JSON file under the directory, bottom pack first.
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String directory) throws IOException {
        Map<ResourceLocation, List<Resource>> stacks = new LinkedHashMap<>();
        for (Path pack : packs) {
            Path data = pack.resolve("data");
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.sorted().toList()) {
                    String[] location = data.relativize(file).toString().split("/", 2);
                    // Only .json files are kept here, while Minecraft's listResourceStacks takes a
                    // filter predicate from the caller.
                    if (location.length == 2 && location[1].startsWith(directory + "/") && location[1].endsWith(".json")) {
                        stacks.computeIfAbsent(new ResourceLocation(location[0], location[1]), key -> new ArrayList<>())
                                .add(new Resource(new PackResources(pack), file));
                    }
                }
            }
        }
        return stacks;
    }
}
