// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier): registers command trees,
// parses and runs a typed line word by word, and suggests the next word of a partly typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        // Words are split at spaces and parsed one by one, unlike Brigadier, which reads the line
        // with a StringReader.
        for (String word : input.trim().split(" +")) {
            node = step(node, word, context);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /**
     * Suggests completions for the last word of the input, after the words before it parsed.
     */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes the raw line and answers at once, throwing if an earlier word fails to parse;
        // Brigadier takes ParseResults and returns a CompletableFuture.
        CommandContext<S> context = new CommandContext<>(source);
        int start = input.lastIndexOf(' ') + 1;
        CommandNode<S> node = root;
        for (String word : input.substring(0, start).trim().split(" +")) {
            if (!word.isEmpty()) node = step(node, word, context);
        }
        List<String> result = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            if (!child.canUse(source)) continue;
            if (child.getType() == null && child.getName().startsWith(builder.getRemaining())) {
                result.add(child.getName());
            } else if (child.getSuggestions() != null) {
                result.addAll(child.getSuggestions().getSuggestions(context, builder).join().getList());
            }
        }
        return new Suggestions(result);
    }

    /**
     * A literal child that matches wins; otherwise the first argument child that parses the word.
     */
    private CommandNode<S> step(CommandNode<S> node, String word, CommandContext<S> context) throws CommandSyntaxException {
        CommandNode<S> literal = node.getChild(word);
        // A literal the source cannot use falls back to the argument children here; in Brigadier a
        // matching literal shuts the arguments out.
        if (literal != null && literal.getType() == null && literal.canUse(context.getSource())) return literal;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(context.getSource())) continue;
            try {
                context.putArgument(child.getName(), child.getType().parse(word));
                return child;
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException((node == root ? "Unknown command: " : "Incorrect argument for command: ") + word);
    }
}
