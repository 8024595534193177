/*
 * Hooks tag loading to dump tag files that fail to load. At the head of load the store is reset
 * for the manager. Just before the loader logs an error, the failing file's origin is recorded
 * under the tag id and the file is dumped with the exception.
 */
package dev.obvaro.wrongdatapackkiller.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.obvaro.wrongdatapackkiller.dump.DataPackDumpStore;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TagLoader.class)
public class TagLoaderMixin {
    @Inject(method = "load", at = @At("HEAD"))
    private void wrongdatapackkiller$begin(
            ResourceManager resourceManager,
            CallbackInfoReturnable<Map<ResourceLocation, List<TagLoader.EntryWithSource>>> cir
    ) {
        DataPackDumpStore.begin(resourceManager);
    }

    /**
     * Runs before every Logger.error(String, Object...) call in load. At that point, locals 6, 7,
     * 9 and 10 must be the file location, tag id, resource and exception.
     */
    @Inject(
            method = "load",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/slf4j/Logger;error(Ljava/lang/String;[Ljava/lang/Object;)V",
                    shift = At.Shift.BEFORE
            )
    )
    private void wrongdatapackkiller$onTagError(
            ResourceManager resourceManager,
            CallbackInfoReturnable<Map<ResourceLocation, List<TagLoader.EntryWithSource>>> cir,
            @Local(index = 7) ResourceLocation tagId,
            @Local(index = 6) ResourceLocation fileLocation,
            @Local(index = 9) Resource resource,
            @Local(index = 10) Exception error
    ) {
        // Recording first lets later id lookups in the store find this tag file too.
        DataPackDumpStore.record(tagId, resource, fileLocation);
        DataPackDumpStore.dump(tagId, resource, fileLocation, error);
    }
}
