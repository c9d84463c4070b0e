package net.minecraft;

/** Stand-in for Minecraft's Component (Text): only the members this mod calls. */
public interface class_2561 {

    String getString();

    /** Literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
