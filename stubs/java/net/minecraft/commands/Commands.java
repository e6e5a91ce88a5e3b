// Stand-in for Minecraft's Commands: the server's dispatcher with the vanilla commands that the
// stand-in host offers (summon, forceload, stop), then the mods' commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

public class Commands {

    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    public enum CommandSelection { DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection) {
        dispatcher.register(literal("summon").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("entity", IdentifierArgument.id())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), builder))
                        .executes(ctx -> summon(ctx.getSource(), IdentifierArgument.getId(ctx, "entity")))));
        dispatcher.register(literal("forceload").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("add").then(column(true)))
                .then(literal("remove").then(column(false))));
        dispatcher.register(literal("stop").requires(hasPermission(LEVEL_OWNERS))
                .executes(ctx -> {
                    ctx.getSource().getServer().halt();
                    return 1;
                }));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {}, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a typed line (a leading "/" is optional); a syntax error is sent back to the source.
     */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    /**
     * Sends the player the root commands that it may use now; the stand-in prints them.
     */
    public void sendCommands(ServerPlayer player) {
        CommandSourceStack source = player.createCommandSourceStack();
        List<String> names = dispatcher.getRoot().getChildren().stream()
                .filter(node -> node.canUse(source)).map(CommandNode::getName).toList();
        System.out.println("[commands] " + player.getGameProfile().name() + " can use: " + String.join(", ", names));
    }

    private static int summon(CommandSourceStack source, Identifier id) throws CommandSyntaxException {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null || type == EntityType.PLAYER) throw new CommandSyntaxException("Unknown entity: " + id);
        ServerLevel level = source.getServer().overworld();
        Entity entity = type.create(level, EntitySpawnReason.COMMAND, 0, 0);
        if (!level.tryAddFreshEntityWithPassengers(entity)) {
            level.logRefused(List.of(entity));
            source.sendSystemMessage(Component.literal("Unable to summon " + id));
            return 0;
        }
        source.sendSystemMessage(Component.literal("Summoned new " + id));
        return 1;
    }

    /**
     * Block coordinates x and z, as in vanilla; the chunk that holds them is loaded or unloaded.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> column(boolean load) {
        return argument("x", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                .then(argument("z", IntegerArgumentType.integer(-30_000_000, 30_000_000)).executes(ctx -> forceload(ctx, load)));
    }

    private static int forceload(CommandContext<CommandSourceStack> ctx, boolean load) {
        int chunkX = IntegerArgumentType.getInteger(ctx, "x") >> 4;
        int chunkZ = IntegerArgumentType.getInteger(ctx, "z") >> 4;
        ServerLevel level = ctx.getSource().getServer().overworld();
        boolean changed = load ? level.loadChunk(chunkX, chunkZ) : level.unloadChunk(chunkX, chunkZ);
        String chunk = "chunk [" + chunkX + ", " + chunkZ + "]";
        ctx.getSource().sendSystemMessage(Component.literal(changed
                ? (load ? "Force loaded " : "Unloaded ") + chunk
                : "No change: " + chunk + (load ? " is already loaded" : " is not force loaded")));
        return changed ? 1 : 0;
    }
}
