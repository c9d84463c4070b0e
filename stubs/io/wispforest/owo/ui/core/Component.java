package io.wispforest.owo.ui.core;

/** Stand-in for owo-lib's Component. */
public interface Component {

    Component sizing(Sizing horizontal, Sizing vertical);

    Component positioning(Positioning positioning);
}
