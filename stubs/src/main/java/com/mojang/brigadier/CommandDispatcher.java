// Stand-in for Brigadier's CommandDispatcher: walks the registered command tree word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    public boolean knows(String input) {
        String[] words = input.trim().split("\\s+");
        return roots.containsKey(words[0]);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        List<ArgumentBuilder<S, ?>> children = new ArrayList<>(roots.values());
        Map<String, Object> arguments = new LinkedHashMap<>();
        ArgumentBuilder<S, ?> node = null;
        // Each argument gets exactly one whitespace-separated word here, whereas Brigadier lets an
        // argument type read quoted text or the rest of the line.
        for (String word : trimmed.split("\\s+")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next = child;
                    break;
                }
            }
            CommandSyntaxException parseError = null;
            if (next == null) {
                // The first argument that parses wins here; Brigadier tries every argument child
                // and keeps the best parse.
                for (ArgumentBuilder<S, ?> child : children) {
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                        try {
                            arguments.put(argument.getName(), argument.getType().parse(word));
                            next = child;
                            break;
                        } catch (CommandSyntaxException e) {
                            if (parseError == null) {
                                parseError = e;
                            }
                        }
                    }
                }
            }
            if (next == null) {
                if (parseError != null) {
                    throw new CommandSyntaxException(parseError.getMessage() + ": " + trimmed);
                }
                throw new CommandSyntaxException("Unknown or incomplete command, unexpected '" + word + "': " + trimmed);
            }
            if (!next.getRequirement().test(source)) {
                throw new CommandSyntaxException("Unknown or incomplete command (not allowed): " + trimmed);
            }
            node = next;
            children = node.getArguments();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, more expected: " + trimmed);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
