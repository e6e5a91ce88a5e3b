/*
 * Builds two Brigadier command trees. The first, /elrafen, manages a list of blocked mob IDs, a
 * favorites list that protects mobs from being blocked, a block-all switch, an auto-remove switch
 * and a one-off removal of blocked entities across all server levels. The second, /nms, manages a
 * global permission level and per-player overrides. Every handler reads its arguments, calls the
 * manager, and replies with a message that LangHelper picks from a Russian and an English text.
 * The only state kept here is a static list of mob suggestions built from the entity registry, and
 * a static map of pending self-change confirmations keyed by player UUID, which makes a player
 * repeat a change to their own level within the timeout.
 */
package com.elrafen.elrafen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * Registers the /elrafen and /nms command trees. All state changes are delegated to
 * NoSpawnManager. This class holds only the mob suggestion list and the pending self-change
 * confirmations.
 */
public class NoSpawnCommand {

    /**
     * Built once when the class is initialized. It is shared by the suggestion providers for
     * adding a blocked mob and adding a favorite, so entity types registered after that moment
     * never appear as suggestions.
     */
    private static final List<Identifier> MOB_IDENTIFIERS = createMobIdentifiers();

    private static List<Identifier> createMobIdentifiers() {
        // Keeps every entity type whose category is anything other than MISC and maps each one to
        // its registry key. The ArrayList collector guarantees a mutable list, which addIfMissing
        // needs below.
        List<Identifier> ids = BuiltInRegistries.ENTITY_TYPE.stream()
                .filter(type -> type.getCategory() != MobCategory.MISC)
                .map(BuiltInRegistries.ENTITY_TYPE::getKey)
                .collect(Collectors.toCollection(ArrayList::new));

        // Добавляем отсутствующие мирные мобы вручную
        addIfMissing(ids, Identifier.tryParse("minecraft:iron_golem"));
        // Each call adds nothing if the filter above already kept that type, so no ID is suggested
        // twice.
        addIfMissing(ids, Identifier.tryParse("minecraft:snow_golem"));
        addIfMissing(ids, Identifier.tryParse("minecraft:villager"));
        // These IDs are only parsed, not looked up in the registry, so each is suggested whenever
        // it parses, whether or not the running registry contains that type.
        addIfMissing(ids, Identifier.tryParse("minecraft:copper_golem"));

        // Tab completion offers the IDs in this order: the registry stream order first, then any
        // of the manual additions that were appended.
        return ids;
    }

    /**
     * Identifier.tryParse returns null for a malformed string, so the null check drops such an ID
     * instead of adding null. contains is a linear scan, which runs only during the one-time
     * build.
     */
    private static void addIfMissing(List<Identifier> list, Identifier id) {
        if (id != null && !list.contains(id)) list.add(id);
    }

    /**
     * /elrafen and /nms are gated by separate manager predicates. Having access to one root
     * command does not imply access to the other.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, NoSpawnManager manager) {
        // Brigadier evaluates the requires predicate for each command source. A source that fails
        // it cannot run the command, and the command does not appear in that source's suggestions.
        dispatcher.register(
                literal("elrafen")
                        .requires(manager::hasRequiredPermission)

                        .then(argument("mobId", IdentifierArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(MOB_IDENTIFIERS, builder))
                                .executes(ctx -> {
                                    // IdentifierArgument accepts any syntactically valid
                                    // identifier, not only registered entity types, and an input
                                    // with no namespace is read as minecraft. For example, typing
                                    // zombie gives the string "minecraft:zombie", which is the
                                    // form the manager stores and compares.
                                    String mobId = IdentifierArgument.getId(ctx, "mobId").toString();
                                    // The check compares the full string, so it catches both
                                    // "player" and "minecraft:player" after parsing. Returning 0
                                    // reports to Brigadier that the command did nothing.
                                    if (mobId.equals("minecraft:player")) {
                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                "Невозможно запретить спавн игрока.",
                                                "Cannot block player spawning."
                                        )).withStyle(ChatFormatting.RED));
                                        return 0;
                                    }
                                    // Favorites are checked before add, so a favorite mob can
                                    // never reach the blocked list through this command. This
                                    // refusal still returns 1, unlike the player refusal above.
                                    if (manager.isFavorite(mobId)) {
                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                "Моб " + mobId + " находится в избранном и не может быть добавлен в список запрещённых.",
                                                "Mob " + mobId + " is in favorites and cannot be added to the blocked list."
                                        )).withStyle(ChatFormatting.YELLOW));
                                        return 1;
                                    }
                                    // The else branch treats false as "already present". In that
                                    // case the manager leaves the list as it was.
                                    if (manager.add(mobId)) {
                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                "Моб " + mobId + " добавлен в список запрещённых!",
                                                "Mob " + mobId + " has been added to the blocked list!"
                                        )).withStyle(ChatFormatting.GREEN));
                                    } else {
                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                "Моб " + mobId + " уже есть в списке запрещённых.",
                                                "Mob " + mobId + " is already in the blocked list."
                                        )).withStyle(ChatFormatting.YELLOW));
                                    }
                                    // Returns 1 in both outcomes, whether the mob was newly added
                                    // or was already blocked.
                                    return 1;
                                })
                        )
                        .then(literal("remove")
                                .then(argument("mobId", IdentifierArgument.id())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(manager.getBlockedMobs(), builder))
                                        .executes(ctx -> {
                                            // Suggestions list only the currently blocked mobs,
                                            // but any parsed identifier is accepted. An unblocked
                                            // ID goes to the not-on-list branch.
                                            String mobId = IdentifierArgument.getId(ctx, "mobId").toString();
                                            // A false result from the manager is reported as the
                                            // mob not being on the list.
                                            if (manager.remove(mobId)) {
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Моб " + mobId + " удалён из списка.",
                                                        "Mob " + mobId + " removed from the list."
                                                )).withStyle(s -> s.withColor(ChatFormatting.RED)));
                                            } else {
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Данного моба нет в списке.",
                                                        "This mob is not on the list."
                                                )).withStyle(s -> s.withColor(ChatFormatting.YELLOW)));
                                            }
                                            return 1;
                                        })
                                )
                        )
                        .then(literal("list")
                                .then(literal("clear")
                                        .executes(ctx -> {
                                            // While block-all is on, clearing is refused and the
                                            // blocked list is left as it was. This keeps the user
                                            // from thinking spawning was restored.
                                            if (manager.isBlockAllEnabled()) {
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Сейчас запрещён спавн всех мобов.",
                                                        "Mob spawning is disabled right now."
                                                )).withStyle(s -> s.withColor(ChatFormatting.RED)));
                                                return 1;
                                            }

                                            // Returns 0 when there was nothing to clear, so a
                                            // command block or chained command can tell that
                                            // nothing changed.
                                            if (manager.getBlockedMobs().isEmpty()) {
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Список запрещённых мобов пуст.",
                                                        "The blocked mob list is empty."
                                                )).withStyle(s -> s.withColor(ChatFormatting.GRAY)));
                                                return 0;
                                            }
                                            // This line is reached only when block-all is off and
                                            // the list has at least one entry.
                                            manager.clear();
                                            ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                    "Список запрещённых мобов полностью очищен!",
                                                    "The blocked mob list has been completely cleared!"
                                            )).withStyle(s -> s.withColor(ChatFormatting.GREEN)));
                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    // The set is fetched before the block-all check, but it is
                                    // only used when block-all is off.
                                    Set<String> list = manager.getBlockedMobs();

                                    // Block-all takes priority over the listing: while it is on,
                                    // the stored list is not shown at all.
                                    if (manager.isBlockAllEnabled()) {
                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                "Сейчас запрещён спавн всех мобов.",
                                                "Mob spawning is disabled right now"
                                        )).withStyle(s -> s.withColor(ChatFormatting.RED)));
                                        return 1;
                                    }

                                    if (list.isEmpty()) {
                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                "Список запрещённых мобов пуст.",
                                                "The blocked mob list is empty."
                                        )).withStyle(s -> s.withColor(ChatFormatting.GRAY)));
                                    } else {
                                        // Entries are joined in the set's iteration order. For
                                        // example, two entries produce "minecraft:zombie,
                                        // minecraft:creeper" under the gold header.
                                        String joined = String.join(", ", list);
                                        ctx.getSource().sendSystemMessage(
                                                Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Запрещённые мобы:\n",
                                                        "Blocked mobs:\n"
                                                )).withStyle(ChatFormatting.GOLD)
                                                        .append(Component.literal(joined).withStyle(ChatFormatting.AQUA))
                                        );
                                    }
                                    // Returns 1 whether the list was empty or was printed.
                                    return 1;
                                })
                        )
                        .then(literal("favorite")
                                .then(argument("mobId", IdentifierArgument.id())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(MOB_IDENTIFIERS, builder))
                                        .executes(ctx -> {
                                            // The same parsing rules as for blocking apply here:
                                            // the namespace defaults to minecraft, and
                                            // unregistered IDs are accepted.
                                            String mobId = IdentifierArgument.getId(ctx, "mobId").toString();
                                            // Players are refused with a result of 0, the same way
                                            // as when blocking.
                                            if (mobId.equals("minecraft:player")) {
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Игрок не может быть добавлен в избранное.",
                                                        "Player cannot be added to favorites."
                                                )).withStyle(ChatFormatting.RED));
                                                return 0;
                                            }
                                            // This handler does not check whether the mob is
                                            // currently blocked. Any interaction between the two
                                            // lists is left to addFavorite.
                                            if (manager.addFavorite(mobId)) {
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Моб " + mobId + " добавлен в избранное.",
                                                        "Mob " + mobId + " added to favorites."
                                                )).withStyle(ChatFormatting.GREEN));
                                            } else {
                                                // A false result is reported as the mob already
                                                // being a favorite, and 1 is still returned.
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Моб " + mobId + " уже находится в избранном.",
                                                        "Mob " + mobId + " is already in favorites."
                                                )).withStyle(ChatFormatting.YELLOW));
                                            }
                                            return 1;
                                        })
                                )
                                .then(literal("remove")
                                        .then(argument("mobId", IdentifierArgument.id())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(manager.getFavoriteMobs(), builder))
                                                .executes(ctx -> {
                                                    // Suggestions come from the current favorites, but
                                                    // any valid identifier is accepted. An ID that is
                                                    // not a favorite falls through to the yellow reply.
                                                    String mobId = IdentifierArgument.getId(ctx, "mobId").toString();
                                                    // The removal message is shown in red, the same
                                                    // colour used when removing a blocked mob.
                                                    if (manager.removeFavorite(mobId)) {
                                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                                "Моб " + mobId + " удалён из избранного.",
                                                                "Mob " + mobId + " removed from favorites."
                                                        )).withStyle(ChatFormatting.RED));
                                                    } else {
                                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                                "Моба нет в избранном.",
                                                                "Mob is not in favorites."
                                                        )).withStyle(ChatFormatting.YELLOW));
                                                    }
                                                    // Returns 1 whether or not the mob was a favorite.
                                                    return 1;
                                                })
                                        )
                                )
                                .then(literal("list")
                                        .then(literal("clear")
                                                .executes(ctx -> {
                                                    // Unlike clearing the blocked list, this clears
                                                    // without checking whether the favorites are empty,
                                                    // and it always reports success.
                                                    manager.clearFavorites();
                                                    ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                            "Список избранных очищен.",
                                                            "Favorites list cleared."
                                                    )).withStyle(ChatFormatting.GREEN));
                                                    return 1;
                                                })
                                        )
                                        .executes(ctx -> {
                                            // Listing favorites has no block-all check. Favorites
                                            // are shown whatever the spawn mode is.
                                            Set<String> list = manager.getFavoriteMobs();
                                            if (list.isEmpty()) {
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Список избранных пуст.",
                                                        "Favorites list is empty."
                                                )).withStyle(ChatFormatting.GRAY));
                                            } else {
                                                // Uses the same layout as the blocked listing: a
                                                // gold header with a line break, followed by the IDs
                                                // joined with ", " in aqua.
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Избранные мобы:\n",
                                                        "Favorite mobs:\n"
                                                )).withStyle(ChatFormatting.GOLD)
                                                        .append(Component.literal(String.join(", ", list)).withStyle(ChatFormatting.AQUA)));
                                            }
                                            return 1;
                                        })
                                )
                        )
                        .then(literal("mob")
                                .then(literal("remove")
                                        .executes(ctx -> {
                                            // The server is taken from the command source, so the
                                            // sweep covers every level the server holds, not only
                                            // the sender's dimension.
                                            MinecraftServer server = ctx.getSource().getServer();
                                            // The manager returns the number of entities it
                                            // removed, and this number is appended to the
                                            // localized prefix. For example, 12 removals give
                                            // "Mobs removed: 12".
                                            int removed = manager.removeBlockedEntities(server.getAllLevels());
                                            ctx.getSource().sendSystemMessage(
                                                    Component.literal(LangHelper.get(ctx.getSource(),
                                                            "Удалено мобов: ",
                                                            "Mobs removed: "
                                                    ) + removed).withStyle(s -> s.withColor(ChatFormatting.GREEN))
                                            );
                                            // Returns 1 even when nothing was removed. The count
                                            // appears only in the message, not in the command
                                            // result.
                                            return 1;
                                        })
                                )
                                .then(literal("autoremove")
                                        .then(literal("on")
                                                .executes(ctx -> {
                                                    // Enabling when already enabled changes nothing and
                                                    // returns 0, so repeated calls are reported rather
                                                    // than silently ignored.
                                                    if (manager.isAutoRemoveMobs()) {
                                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                                "Автоматическое удаление уже включено.",
                                                                "Automatic mob removal is already enabled."
                                                        )).withStyle(s -> s.withColor(ChatFormatting.YELLOW)));
                                                        return 0;
                                                    }

                                                    // The setter is reached only when the flag was off,
                                                    // so the success message always reflects a real
                                                    // change.
                                                    manager.setAutoRemoveMobs(true);
                                                    ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                            "Автоматическое удаление мобов включено.",
                                                            "Automatic mob removal enabled."
                                                    )).withStyle(s -> s.withColor(ChatFormatting.GREEN)));
                                                    return 1;
                                                })
                                        )
                                        .then(literal("off")
                                                .executes(ctx -> {
                                                    // This mirrors the enable branch: disabling when
                                                    // already disabled returns 0 and leaves the manager
                                                    // untouched.
                                                    if (!manager.isAutoRemoveMobs()) {
                                                        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                                "Автоматическое удаление уже выключено.",
                                                                "Automatic mob removal is already disabled."
                                                        )).withStyle(s -> s.withColor(ChatFormatting.YELLOW)));
                                                        return 0;
                                                    }

                                                    // This line is reached only when auto-remove was on.
                                                    manager.setAutoRemoveMobs(false);
                                                    ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                            "Автоматическое удаление мобов выключено.",
                                                            "Automatic mob removal disabled."
                                                    )).withStyle(s -> s.withColor(ChatFormatting.RED)));
                                                    return 1;
                                                })
                                        )
                                )
                        )
                        .then(literal("all")
                                .then(literal("clear")
                                        .executes(ctx -> {
                                            // Turning off block-all when it is already off returns
                                            // 0 with a warning and makes no call to the manager.
                                            if (!manager.isBlockAllEnabled()) {
                                                ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                        "Режим \"All\" не включён.",
                                                        "\"All\" mode is not enabled."
                                                )).withStyle(s -> s.withColor(ChatFormatting.YELLOW)));
                                                return 0;
                                            }

                                            // Only the block-all flag is turned off. The blocked
                                            // list is not touched, so mobs on it stay blocked.
                                            manager.setBlockAll(false);
                                            ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                                    "Спавн незапрещённых мобов разрешён.",
                                                    "Spawning of unlocked mobs is enabled."
                                            )).withStyle(s -> s.withColor(ChatFormatting.GREEN)));
                                            // Returns 1 because the flag really changed.
                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    // Unlike the clear branch, this sets the flag without checking
                                    // its current value, so repeating the command sends the same
                                    // message and returns 1 every time.
                                    manager.setBlockAll(true);
                                    ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                                            "Спавн всех мобов запрещён.",
                                            "Mob spawning is disabled."
                                    )).withStyle(s -> s.withColor(ChatFormatting.RED)));
                                    // Block-all does not touch the blocked list, so the list is
                                    // still there when the mode is cleared later.
                                    return 1;
                                })
                        )
        );

        // Отдельная команда доступа /nms
        dispatcher.register(
                literal("nms")
                        .requires(manager::hasNmsPermission)

                        .then(literal("perm")
                        .then(literal("set")
                                .then(argument("level", IntegerArgumentType.integer(0, 4))
                                        .executes(ctx -> {
                                            // IntegerArgumentType.integer(0, 4) rejects values
                                            // outside 0 to 4 while parsing, so the handler only
                                            // ever sees a value in that range.
                                            int level = IntegerArgumentType.getInteger(ctx, "level");
                                            // The level is stored first, so the tree refresh on
                                            // the next line works with the new value.
                                            manager.setPermissionLevel(level);
                                            // The command tree is refreshed right after the
                                            // change, as it is after each personal-level change.
                                            manager.refreshCommandTree(ctx.getSource().getServer());
                                            // The permission name is read after the new level is
                                            // stored, so level 2 is reported as the manager's name
                                            // for 2 followed by " (2)".
                                            ctx.getSource().sendSystemMessage(
                                                    Component.literal(LangHelper.get(ctx.getSource(),
                                                            "Общий уровень доступа изменён: ",
                                                            "Global permission level changed to: "
                                                    ) + manager.getPermissionName() + " (" + level + ")")
                                                            .withStyle(ChatFormatting.GREEN)
                                            );
                                            return 1;
                                        })
                                )
                        )
                        .then(literal("get")
                                .executes(ctx -> {
                                    // Reports only the global level. Personal overrides are not
                                    // reflected here.
                                    int level = manager.getPermissionLevel();
                                    ctx.getSource().sendSystemMessage(
                                            Component.literal(LangHelper.get(ctx.getSource(),
                                                    "Текущий общий уровень доступа: ",
                                                    "Current global permission level: "
                                            ) + manager.getPermissionName() + " (" + level + ")")
                                                    .withStyle(ChatFormatting.AQUA)
                                    );
                                    return 1;
                                })
                        ))
                        .then(literal("player")
                                .then(literal("get")
                                        .then(argument("player", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        manager.getPermissionPlayerNames(),
                                                        builder
                                                ))
                                                .executes(ctx -> {
                                                    // StringArgumentType.word() takes one unquoted word.
                                                    // The name is not checked against online players, so
                                                    // offline names can be queried.
                                                    String playerName = StringArgumentType.getString(ctx, "player");
                                                    // When a player has no personal entry, the global
                                                    // level is shown instead.
                                                    if (manager.hasPlayerPermissionLevel(playerName)) {
                                                        int level = manager.getPlayerPermissionLevel(playerName);
                                                        ctx.getSource().sendSystemMessage(
                                                                Component.literal(LangHelper.get(ctx.getSource(),
                                                                        "Персональный уровень доступа игрока " + playerName + ": " + level,
                                                                        "Personal permission level for " + playerName + ": " + level
                                                                )).withStyle(ChatFormatting.AQUA)
                                                        );
                                                    } else {
                                                        // This fallback message is shown in yellow so it
                                                        // stands out from a real personal level.
                                                        int level = manager.getPermissionLevel();
                                                        ctx.getSource().sendSystemMessage(
                                                                Component.literal(LangHelper.get(ctx.getSource(),
                                                                        "У игрока " + playerName + " нет персонального уровня доступа. Используется общий: " + level,
                                                                        "Player " + playerName + " has no personal level. Using global level: " + level
                                                                )).withStyle(ChatFormatting.YELLOW)
                                                        );
                                                    }
                                                    return 1;
                                                })
                                        )
                                )
                                .then(literal("set")
                                        .then(argument("player", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        context.getSource().getServer().getPlayerList().getPlayers().stream()
                                                                .map(player -> player.getGameProfile().name())
                                                                .toList(),
                                                        builder
                                                ))
                                                .then(argument("level", IntegerArgumentType.integer(0, 4))
                                                        .executes(ctx -> {
                                                            // Suggestions for set list the players currently
                                                            // online, while get and remove suggest only names
                                                            // that already have a stored level. Any single-word
                                                            // name is still accepted.
                                                            String playerName = StringArgumentType.getString(ctx, "player");
                                                            int level = IntegerArgumentType.getInteger(ctx, "level");
                                                            // The level is part of the action text, so a
                                                            // confirmation only matches a repeat with the same
                                                            // level. For example, "set:2" followed by "set:3"
                                                            // starts a new prompt. Returning 0 leaves the level
                                                            // unchanged until the repeat.
                                                            if (requiresSelfChangeConfirmation(ctx, playerName, "set:" + level)) return 0;
                                                            // This line is reached when the target is someone
                                                            // else, when the source is not a player, or on a
                                                            // confirmed repeat of the same command.
                                                            manager.setPlayerPermissionLevel(playerName, level);
                                                            // The command tree is refreshed only after the new
                                                            // level is stored.
                                                            manager.refreshCommandTree(ctx.getSource().getServer());
                                                            ctx.getSource().sendSystemMessage(
                                                                    Component.literal(LangHelper.get(ctx.getSource(),
                                                                            "Персональный уровень доступа игрока " + playerName + " установлен: " + level,
                                                                            "Personal permission level for " + playerName + " set to: " + level
                                                                    )).withStyle(ChatFormatting.GREEN)
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(literal("remove")
                                        .then(argument("player", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        manager.getPermissionPlayerNames(),
                                                        builder
                                                ))
                                                .executes(ctx -> {
                                                    String playerName = StringArgumentType.getString(ctx, "player");
                                                    // A confirmation is asked for only when a personal
                                                    // entry exists, so removing one's own missing entry
                                                    // goes straight to the not-found reply without a
                                                    // prompt.
                                                    if (manager.hasPlayerPermissionLevel(playerName)) {
                                                        // The action "remove" carries no level, so any
                                                        // repeat of the removal for the same name within the
                                                        // timeout confirms it.
                                                        if (requiresSelfChangeConfirmation(ctx, playerName, "remove")) return 0;
                                                    }
                                                    // The return value decides both the message and
                                                    // whether the command tree is refreshed.
                                                    if (manager.removePlayerPermissionLevel(playerName)) {
                                                        // The tree is refreshed only when an entry was
                                                        // actually removed. On the not-found path the stored
                                                        // levels are unchanged.
                                                        manager.refreshCommandTree(ctx.getSource().getServer());
                                                        ctx.getSource().sendSystemMessage(
                                                                Component.literal(LangHelper.get(ctx.getSource(),
                                                                        "Персональный уровень доступа игрока " + playerName + " удалён. Используется общий уровень.",
                                                                        "Personal permission level for " + playerName + " removed. The global level is now used."
                                                                )).withStyle(ChatFormatting.GREEN)
                                                        );
                                                    } else {
                                                        ctx.getSource().sendSystemMessage(
                                                                Component.literal(LangHelper.get(ctx.getSource(),
                                                                        "У игрока " + playerName + " нет персонального уровня доступа.",
                                                                        "Player " + playerName + " has no personal permission level."
                                                                )).withStyle(ChatFormatting.YELLOW)
                                                        );
                                                    }
                                                    // Returns 1 whether or not an entry existed, unlike
                                                    // the prompt path, which returns 0.
                                                    return 1;
                                                })
                                        )
                                )
                        )
        );
    }

    /**
     * The value is in milliseconds, so it gives 10 seconds, which matches the time stated in the
     * prompt text.
     */
    private static final long SELF_CONFIRMATION_TIMEOUT = 10_000L;

    /**
     * Keyed by player UUID, so each player has at most one pending self-change. An entry is
     * removed only on confirmation; an expired one stays until the same player's next prompt
     * replaces it.
     */
    private static final Map<UUID, PendingSelfChange> PENDING_SELF_CHANGES = new HashMap<>();

    /**
     * signature identifies the lowercased action and target. expiresAt is an absolute time from
     * System.currentTimeMillis.
     */
    private record PendingSelfChange(String signature, long expiresAt) {
    }

    /**
     * Returns true when the caller must stop because a prompt was just recorded and sent. Returns
     * false when the change may go ahead, either because no confirmation applies or because this
     * call confirms a matching earlier prompt.
     */
    private static boolean requiresSelfChangeConfirmation(
            CommandContext<CommandSourceStack> ctx,
            String targetName,
            String action
    ) {
        // Sources that are not a ServerPlayer, such as the console or a command block, never need
        // confirmation.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return false;
        // The target name is compared with the sender's profile name ignoring case, so "Builder1"
        // and "builder1" both count as the sender. Any other target proceeds at once.
        if (!player.getGameProfile().name().equalsIgnoreCase(targetName)) return false;

        UUID playerId = player.getUUID();
        long now = System.currentTimeMillis();
        // Both parts are lowercased with Locale.ROOT so that case differences don't break a match.
        // For example, action "set:2" and target "Builder1" give "set:2:builder1".
        String signature = action.toLowerCase(Locale.ROOT) + ":" + targetName.toLowerCase(Locale.ROOT);
        PendingSelfChange pending = PENDING_SELF_CHANGES.get(playerId);
        // A repeat counts only when the signature matches and the current time is strictly before
        // expiresAt. For example, a prompt at t=1000 expires at 11000: a repeat at 9000 proceeds,
        // but one at 11000 prompts again.
        if (pending != null && pending.signature().equals(signature) && now < pending.expiresAt()) {
            // The entry is removed on confirmation, so a third identical command starts a fresh
            // prompt instead of passing straight through.
            PENDING_SELF_CHANGES.remove(playerId);
            return false;
        }

        // put replaces any earlier pending entry for this player. A different action or level, or
        // a late repeat, therefore restarts the 10-second window with the new signature.
        PENDING_SELF_CHANGES.put(playerId, new PendingSelfChange(signature, now + SELF_CONFIRMATION_TIMEOUT));
        ctx.getSource().sendSystemMessage(Component.literal(LangHelper.get(ctx.getSource(),
                "Вы пытаетесь изменить права сами себе. Введите эту же команду повторно для подтверждения. У вас есть 10 секунд.",
                "You are trying to change your own permissions. Repeat the same command to confirm. You have 10 seconds."
        )).withStyle(ChatFormatting.YELLOW));
        // True tells the caller to return 0 without applying the change, because this call only
        // recorded the pending confirmation.
        return true;
    }
}
