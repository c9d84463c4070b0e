package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Stand-in for Minecraft's CommandSourceStack: a permission level and where feedback goes. */
public class class_2168 {

    private final int level;
    private final Consumer<class_2561> out;

    public class_2168(int level, Consumer<class_2561> out) {
        this.level = level;
        this.out = out;
    }

    /** Has permission level. */
    public boolean method_9259(int required) {
        return level >= required;
    }

    /** Send success. */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        out.accept(message.get());
    }
}
