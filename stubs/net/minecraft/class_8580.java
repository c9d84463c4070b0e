package net.minecraft;

import java.nio.file.PathMatcher;

/** Stand-in for Minecraft's DirectoryValidator: the paths it lets through. */
public record class_8580(PathMatcher matcher) {}
