// Stand-in for Minecraft's PackResources.
package net.minecraft.server.packs;

import java.nio.file.Path;

public record PackResources(Path location) {
}
