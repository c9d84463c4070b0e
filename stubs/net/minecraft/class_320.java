package net.minecraft;

/** Stand-in for Minecraft's User. */
public class class_320 {

    private final String name;

    public class_320(String name) {
        this.name = name;
    }

    /** The player's name. */
    public String method_1676() {
        return name;
    }
}
