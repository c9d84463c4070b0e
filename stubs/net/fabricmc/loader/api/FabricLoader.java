package net.fabricmc.loader.api;

import java.nio.file.Path;

import standin.Game;

/** Stand-in for Fabric Loader's FabricLoader: the folders of the stand-in game. */
public interface FabricLoader {

    static FabricLoader getInstance() {
        return Game.LOADER;
    }

    Path getGameDir();

    Path getConfigDir();
}
