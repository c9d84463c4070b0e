package net.minecraft;

/** Stand-in for Minecraft's PackSelectionConfig. */
public record class_9225(boolean required, class_3288.class_3289 defaultPosition, boolean fixedPosition) {}
