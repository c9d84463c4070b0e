package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;

/** Stand-in for Brigadier's LiteralCommandNode. */
public class LiteralCommandNode<S> extends CommandNode<S> {

    public LiteralCommandNode(String name, Predicate<S> requirement, Command<S> command) {
        // Brigadier's constructor also takes redirect, modifier and fork arguments.
        super(name, null, requirement, command);
    }
}
