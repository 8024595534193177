/*
 * Declares the NeoForge mod entry class under the MODID id.
 */
package dev.obvaro.wrongdatapackkiller;

import net.neoforged.fml.common.Mod;

@Mod(WrongDatapackKiller.MODID)
public class WrongDatapackKiller {
    public static final String MODID = "wrongdatapackkiller";
}
