/*
 * Hooks the JSON directory scan so that every file that fails to parse is dumped before the
 * failure propagates. At the head of scanDirectory the store is reset for the given manager. Each
 * GsonHelper.fromJson call is then wrapped: on success the file's origin is recorded under its id,
 * and on a RuntimeException the file is dumped.
 */
package dev.obvaro.wrongdatapackkiller.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.obvaro.wrongdatapackkiller.dump.DataPackDumpStore;

import java.io.Reader;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SimpleJsonResourceReloadListener.class)
public class SimpleJsonResourceReloadListenerMixin {
    @Inject(method = "scanDirectory", at = @At("HEAD"))
    private static void wrongdatapackkiller$begin(
            ResourceManager resourceManager,
            String directory,
            Gson gson,
            Map<ResourceLocation, JsonElement> output,
            CallbackInfo ci
    ) {
        DataPackDumpStore.begin(resourceManager);
    }

    /**
     * Local indices 6, 7 and 8 must match the entry, file location and id variables in
     * scanDirectory's local variable table. Otherwise the wrong values are captured.
     */
    @WrapOperation(
            method = "scanDirectory",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/GsonHelper;fromJson(Lcom/google/gson/Gson;Ljava/io/Reader;Ljava/lang/Class;)Ljava/lang/Object;"
            )
    )
    private static <T> T wrongdatapackkiller$parse(
            Gson gson,
            Reader reader,
            Class<T> clazz,
            Operation<T> original,
            @Local(index = 6) Map.Entry<ResourceLocation, Resource> entry,
            @Local(index = 7) ResourceLocation fileLocation,
            @Local(index = 8) ResourceLocation id
    ) {
        try {
            T value = original.call(gson, reader, clazz);
            // The origin is recorded only after a successful parse, so later id lookups in the
            // store can find the file.
            DataPackDumpStore.record(id, entry.getValue(), fileLocation);
            return value;
        } catch (RuntimeException error) {
            DataPackDumpStore.dump(id, entry.getValue(), fileLocation, error);
            // The exception is rethrown unchanged, so the game's own error handling still sees the
            // failure.
            throw error;
        }
    }
}
