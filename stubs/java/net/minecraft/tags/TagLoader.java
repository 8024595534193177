// Stand-in for Minecraft's TagLoader.
package net.minecraft.tags;

import com.google.gson.*;

import java.io.*;
import java.util.*;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.*;
import net.minecraft.util.GsonHelper;

import org.slf4j.LoggerFactory;

public record TagLoader(String directory) {
    // The mod's mixin reads locals 6, 7, 9 and 10.
    public Map<ResourceLocation, List<EntryWithSource>> load(ResourceManager resourceManager) throws IOException {
        Map<ResourceLocation, List<EntryWithSource>> tags = new HashMap<>();
        Map<ResourceLocation, List<Resource>> stacks = resourceManager.listResourceStacks(directory);
        for (Map.Entry<ResourceLocation, List<Resource>> entry : stacks.entrySet()) {
            ResourceLocation fileLocation = entry.getKey();
            ResourceLocation tagId = new ResourceLocation(fileLocation.getNamespace(), fileLocation.getPath().replaceAll("^" + directory + "/|\\.json$", ""));
            for (Resource resource : entry.getValue()) {
                try (Reader reader = resource.openAsReader()) {
                    // Only string entries are handled and the "replace" field is ignored, so every
                    // pack's list appends. Minecraft honours replace and accepts object entries,
                    // where getAsString here throws.
                    for (JsonElement value : GsonHelper.fromJson(new Gson(), reader, JsonObject.class).getAsJsonArray("values")) {
                        tags.computeIfAbsent(tagId, id -> new ArrayList<>()).add(new EntryWithSource(value.getAsString(), resource.sourcePackId()));
                    }
                } catch (Exception e) {
                    LoggerFactory.getLogger(TagLoader.class).error("Couldn't read tag list {} from {} in data pack {}", tagId, fileLocation, resource.sourcePackId(), e);
                }
            }
        }
        return tags;
    }

    public record EntryWithSource(String entry, String source) {
    }
}
