package io.wispforest.owo.ui.container;

import java.util.ArrayList;
import java.util.List;

import io.wispforest.owo.ui.core.Component;

/** Stand-in for owo-lib's FlowLayout: keeps its children. */
public class FlowLayout {

    public final List<Component> children = new ArrayList<>();

    /**
     * No layout update follows, unlike owo-lib.
     */
    public FlowLayout child(Component child) {
        children.add(child);
        return this;
    }
}
