package io.wispforest.owo.ui.component;

import java.util.function.Consumer;

import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.Positioning;
import io.wispforest.owo.ui.core.Sizing;

import net.minecraft.class_2561;

/** Stand-in for owo-lib's ButtonComponent: its message and what a press does. */
public class ButtonComponent implements Component {

    public final class_2561 message;
    private final Consumer<ButtonComponent> onPress;

    public ButtonComponent(class_2561 message, Consumer<ButtonComponent> onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public void onPress() {
        onPress.accept(this);
    }

    /**
     * Sizing and positioning are ignored here, while owo-lib stores them for layout.
     */
    @Override
    public ButtonComponent sizing(Sizing horizontal, Sizing vertical) {
        return this;
    }

    @Override
    public ButtonComponent positioning(Positioning positioning) {
        return this;
    }
}
