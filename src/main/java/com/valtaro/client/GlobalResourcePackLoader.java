package com.valtaro.client;

import com.valtaro.BugReportMod;
import com.valtaro.GlobalPackLoader;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3285;

/**
 * Client side of GlobalPackLoader: the resource packs in the global
 * resourcepacks/ folder, in the order of resourcepackLoadOrder.
 */
@Environment(EnvType.CLIENT)
public final class GlobalResourcePackLoader {

    private GlobalResourcePackLoader() {}

    /** Returns a class_3285 over {@code <gameDir>/resourcepacks}, honouring resourcepackLoadOrder. */
    public static class_3285 getAutoSelectedSource() {
        List<String> order = BugReportMod.CONFIG != null
                ? BugReportMod.CONFIG.resourcepackLoadOrder
                : List.of();
        return GlobalPackLoader.getResourcePackSource(
                FabricLoader.getInstance().getGameDir().resolve("resourcepacks"), order);
    }
}
