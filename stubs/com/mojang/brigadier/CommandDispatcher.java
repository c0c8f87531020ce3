// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /**
     * Walks the words of the line down the tree, taking at each step the first child that accepts
     * the word, and runs the command of the node the last word reaches. Nodes the source fails to
     * meet are skipped.
     */
    public int execute(String line, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        // Children are tried in registration order, unlike Brigadier, which tries a matching
        // literal before any argument.
        for (String word : line.trim().split(" +")) {
            node = match(candidates, word, source, arguments);
            candidates = node.getChildren();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> candidates, String word, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException refused = null;
        for (ArgumentBuilder<S, ?> candidate : candidates) {
            if (!candidate.canUse(source)) {
                continue;
            }
            try {
                if (candidate.accept(word, arguments)) {
                    return candidate;
                }
            } catch (CommandSyntaxException exception) {
                refused = exception;
            }
        }
        throw refused != null ? refused : new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
    }
}
