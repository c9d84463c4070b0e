package net.minecraft;

import java.util.function.Consumer;

import standin.Mixins;

/** Stand-in for Minecraft's BuiltInPackSource: the built-in data packs, none here. */
public class class_7678 implements class_3285 {

    @Override
    public void method_14453(Consumer<class_3288> consumer) {
        // Offers no pack of its own here; Minecraft's first offers the vanilla pack.
        Mixins.inject(this, "method_14453", "RETURN", consumer);
    }
}
