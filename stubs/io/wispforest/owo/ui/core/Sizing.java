package io.wispforest.owo.ui.core;

/** Stand-in for owo-lib's Sizing. */
public record Sizing(int value) {

    public static Sizing fixed(int value) {
        return new Sizing(value);
    }
}
