// Stand-in for NeoForge's FMLPaths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path;

    /**
     * Gives null until set is called; NeoForge's loader fills its paths itself and offers no
     * setter like this.
     */
    public Path get() {
        return path;
    }

    public void set(Path path) {
        this.path = path;
    }
}
