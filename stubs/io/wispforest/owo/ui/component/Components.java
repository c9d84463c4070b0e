package io.wispforest.owo.ui.component;

import java.util.function.Consumer;

import net.minecraft.class_2561;

/** Stand-in for owo-lib's Components factory. */
public final class Components {

    private Components() {}

    public static ButtonComponent button(class_2561 message, Consumer<ButtonComponent> onPress) {
        return new ButtonComponent(message, onPress);
    }
}
