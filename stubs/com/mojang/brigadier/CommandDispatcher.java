/*
 * Takes the first child that passes its requirement and matches, and any argument node swallows
 * all remaining input, unlike Brigadier, where literals win over arguments and each argument reads
 * only its own text.
 */
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

/**
 * Stand-in for Brigadier's CommandDispatcher: a command tree that parses the input word by word
 * (literals, then arguments, each node only for a source its requirement lets through) and runs it.
 */
public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.children.add(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        String rest = input;
        while (!rest.isEmpty()) {
            CommandNode<S> next = null;
            String word = rest.split(" ", 2)[0];
            for (CommandNode<S> child : node.children) {
                if (!child.requirement.test(source)) continue;
                if (child.type == null && child.name.equals(word)) {
                    rest = rest.substring(word.length());
                    if (rest.startsWith(" ")) rest = rest.substring(1);
                    next = child;
                    break;
                }
                if (child.type != null) {
                    arguments.put(child.name, child.type.parse(rest));
                    rest = "";
                    next = child;
                    break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
