// Stand-in for Minecraft's Resource.
package net.minecraft.server.packs.resources;

import java.io.*;
import java.nio.file.*;

import net.minecraft.server.packs.PackResources;

public record Resource(PackResources source, Path file) {
    /**
     * The pack id here is the pack folder's name; Minecraft's Resource takes it from its
     * PackResources.
     */
    public String sourcePackId() {
        return source.location().getFileName().toString();
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(file);
    }

    public BufferedReader openAsReader() throws IOException {
        return Files.newBufferedReader(file);
    }
}
