// Stand-in for Minecraft's SimpleJsonResourceReloadListener.
package net.minecraft.server.packs.resources;

import com.google.gson.*;

import java.io.*;
import java.util.*;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener {
    // The mod's mixin reads locals 6 to 8.
    public static void scanDirectory(ResourceManager resourceManager, String directory, Gson gson, Map<ResourceLocation, JsonElement> output) throws IOException {
        Map<ResourceLocation, Resource> resources = new HashMap<>();
        resourceManager.listResourceStacks(directory).forEach((location, stack) -> resources.put(location, stack.get(stack.size() - 1)));
        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            ResourceLocation fileLocation = entry.getKey();
            ResourceLocation id = new ResourceLocation(fileLocation.getNamespace(), fileLocation.getPath().replaceAll("^" + directory + "/|\\.json$", ""));
            // Any RuntimeException is caught here, a wider net than Minecraft's, which catches
            // only IllegalArgumentException, IOException and JsonParseException.
            try (Reader reader = entry.getValue().openAsReader()) {
                output.put(id, GsonHelper.fromJson(gson, reader, JsonElement.class));
            } catch (RuntimeException | IOException e) {
                LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class).error("Couldn't parse data file {} from {}", id, fileLocation, e);
            }
        }
    }
}
