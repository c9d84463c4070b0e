package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's RepositorySource. */
public interface class_3285 {

    /** Load packs. */
    void method_14453(Consumer<class_3288> consumer);
}
