// Stand-in for Brigadier's CommandNode: a literal or argument node with requires, executes and children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Concrete and used for root and argument nodes, unlike Brigadier's abstract class.
 */
public class CommandNode<S> {
    private final String name;
    private final boolean literal;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = s -> true;
    private Command<S> command;

    public CommandNode(String name, boolean literal) {
        this.name = name;
        this.literal = literal;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public void setRequirement(Predicate<S> requirement) {
        this.requirement = requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Map<String, CommandNode<S>> getChildren() {
        return children;
    }

    /** A later registration of the same name merges into the node already there. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        // Replaces the requirement on merge, which Brigadier's addChild does not.
        old.requirement = node.requirement;
        node.children.values().forEach(old::addChild);
    }
}
