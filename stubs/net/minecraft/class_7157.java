package net.minecraft;

/** Stand-in for Minecraft's CommandBuildContext: the type only. */
public interface class_7157 {}
