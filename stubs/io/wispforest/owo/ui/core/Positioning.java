/*
 * Keeps no relative kind, just x and y.
 */
package io.wispforest.owo.ui.core;

/** Stand-in for owo-lib's Positioning. */
public record Positioning(int x, int y) {

    public static Positioning relative(int xPercent, int yPercent) {
        return new Positioning(xPercent, yPercent);
    }
}
