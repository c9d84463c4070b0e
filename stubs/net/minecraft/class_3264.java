package net.minecraft;

/** Stand-in for Minecraft's PackType. */
public enum class_3264 {
    /** Client resources. */
    field_14188,
    /** Server data. */
    field_14190
}
