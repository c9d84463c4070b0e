package io.wispforest.lavender.client;

import io.wispforest.lavender.book.Book;
import io.wispforest.owo.ui.container.FlowLayout;

import net.minecraft.class_437;

/** Stand-in for Lavender's book screen: builds its root layout when the game opens it. */
public class LavenderBookScreen extends class_437 {

    public final Book book;
    public final FlowLayout root = new FlowLayout();

    public LavenderBookScreen(Book book) {
        this.book = book;
    }

    /** Called by the stand-in game when the screen opens. */
    public void init() {
        build(root);
    }

    protected void build(FlowLayout rootComponent) {}
}
