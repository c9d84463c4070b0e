package com.mojang.brigadier.arguments;

/** Stand-in for Brigadier's ArgumentType: parses the rest of the input. */
public interface ArgumentType<T> {
    T parse(String rest);
}
