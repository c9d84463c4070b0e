package net.minecraft;

/** Stand-in for Minecraft's Window: no real window, so GLFW sees no keyboard on it. */
public class class_1041 {

    /** GLFW handle; not a window GLFW created, GLFW is never initialised here. */
    public long method_4490() {
        return 1L;
    }
}
