// Stand-in for Brigadier's CommandDispatcher: walks literal and word-argument nodes, checks requires, runs executes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Splits on whitespace, where Brigadier lets each argument type read its own input.
        String[] words = input.trim().isEmpty() ? new String[0] : input.trim().split("\\s+");
        CommandNode<S> node = root;
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < words.length; i++) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren().values()) {
                if (!child.canUse(source)) continue;
                // The first usable argument child wins with no retry, while Brigadier tries every
                // candidate.
                if (child.isLiteral() ? child.getName().equals(words[i]) : next == null) {
                    next = child;
                    if (child.isLiteral()) break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException(node == root
                        ? "Unknown or incomplete command, see below for error"
                        : "Incorrect argument for command at '" + words[i] + "'");
            }
            if (!next.isLiteral()) args.put(next.getName(), words[i]);
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
