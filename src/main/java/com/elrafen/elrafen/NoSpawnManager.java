/*
 * Keeps mob-blocking state and saves it as pretty-printed JSON in the world folder: blocked and
 * favorite entity ids, the block-all and auto-remove flags, a required command permission level
 * and per-player level overrides. init must run before load or save can reach the file, and each
 * mutating method saves at once. isBlocked and removeBlockedEntities share one precedence:
 * favorites are never blocked, armor stands only when listed, and otherwise block-all or the
 * blocked set decides. getEffectivePermissionLevel combines the per-player overrides with the
 * server's own permission checks.
 */
package com.elrafen.elrafen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;

public class NoSpawnManager {

    /**
     * Pretty printing puts each field of elrafen.json on its own line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until init; save returns early while null, and load throws inside its try, so the error
     * is only printed.
     */
    private Path configPath;

    /**
     * Gson shape of the file; its field names are the JSON keys, and load copies and clamps values
     * into the live fields instead of keeping this object.
     */
    private static class ConfigData {
        Set<String> blockedMobs = new HashSet<>();
        Set<String> favoriteMobs = new HashSet<>();
        int permissionLevel = Commands.LEVEL_ADMINS;
        boolean blockAllMobs = false;
        boolean autoRemoveMobs = false;
        Map<String, Integer> permissionPlayerLevel = new HashMap<>();
    }

    private final Set<String> blockedMobs = new HashSet<>();
    private final Set<String> favoriteMobs = new HashSet<>();
    private int permissionLevel = Commands.LEVEL_ADMINS;
    private boolean blockAllMobs = false;
    private boolean autoRemoveMobs = false;

    /**
     * Names keep the case they were stored with, but every lookup compares them ignoring case.
     */
    private final Map<String, Integer> permissionPlayerLevel = new HashMap<>();

    public boolean hasPlayerPermissionLevel(String playerName) {
        return permissionPlayerLevel.keySet().stream().anyMatch(p -> p.equalsIgnoreCase(playerName));
    }

    public void setPlayerPermissionLevel(String playerName, int level) {
        // Drops any differently cased entry first, so setting Steve after steve replaces it; the
        // level is clamped to 0..LEVEL_OWNERS, e.g. 9 becomes LEVEL_OWNERS and -1 becomes 0.
        permissionPlayerLevel.keySet().removeIf(p -> p.equalsIgnoreCase(playerName));
        permissionPlayerLevel.put(playerName, Math.max(0, Math.min(level, Commands.LEVEL_OWNERS)));
        save();
    }

    public boolean removePlayerPermissionLevel(String playerName) {
        boolean removed = permissionPlayerLevel.keySet().removeIf(p -> p.equalsIgnoreCase(playerName));
        if (removed) save();
        return removed;
    }

    public List<String> getPermissionPlayerNames() {
        // Returns an unmodifiable snapshot, so callers cannot change the overrides through it.
        return List.copyOf(permissionPlayerLevel.keySet());
    }

    public void init(MinecraftServer server) {
        // Resolves to <world root>/elrafen/elrafen.json, so each world keeps its own settings.
        configPath = server.getWorldPath(LevelResource.ROOT)
                .resolve("elrafen")
                .resolve("elrafen.json");
        load();
    }

    public void load() {
        // Clearing first makes a reload replace rather than merge; the scalar fields keep their
        // current values when the file is missing or fails to parse.
        blockedMobs.clear();
        favoriteMobs.clear();
        permissionPlayerLevel.clear();
        try {
            File file = configPath.toFile();
            if (!file.exists()) {
                // A missing file is written with the current state, whose sets were just emptied.
                save();
                return;
            }
            ConfigData loaded;
            try (FileReader reader = new FileReader(file)) {
                loaded = GSON.fromJson(reader, ConfigData.class);
            }
            // Gson yields null for an empty file, and a set or map can be null in the JSON, so
            // each is checked before copying.
            if (loaded != null) {
                if (loaded.blockedMobs != null) {
                    blockedMobs.addAll(loaded.blockedMobs);
                }
                if (loaded.favoriteMobs != null) {
                    favoriteMobs.addAll(loaded.favoriteMobs);
                }
                // Clamps out-of-range values from an edited file, e.g. 7 loads as LEVEL_OWNERS.
                permissionLevel = Math.max(0, Math.min(loaded.permissionLevel, Commands.LEVEL_OWNERS));
                blockAllMobs = loaded.blockAllMobs;
                autoRemoveMobs = loaded.autoRemoveMobs;
                if (loaded.permissionPlayerLevel != null) {
                    for (Map.Entry<String, Integer> entry : loaded.permissionPlayerLevel.entrySet()) {
                        String name = entry.getKey();
                        Integer lvl = entry.getValue();
                        // Entries with a null name or level are skipped, so the rest of the map
                        // still loads.
                        if (name != null && lvl != null) {
                            permissionPlayerLevel.put(name, Math.max(0, Math.min(lvl, Commands.LEVEL_OWNERS)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        // Before init there is no path, so changes made then stay only in memory.
        if (configPath == null) return;
        try {
            File file = configPath.toFile();
            // Creates the elrafen folder the first time the file is written.
            file.getParentFile().mkdirs();

            ConfigData data = new ConfigData();
            data.blockedMobs = blockedMobs;
            data.favoriteMobs = favoriteMobs;
            data.permissionLevel = permissionLevel;
            data.blockAllMobs = blockAllMobs;
            data.autoRemoveMobs = autoRemoveMobs;
            data.permissionPlayerLevel = new HashMap<>(permissionPlayerLevel);

            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean add(String id) {
        // Favorites cannot be blocked; false for a favorite or an id already listed, so true means
        // the set changed and was saved.
        if (favoriteMobs.contains(id)) return false;

        if (blockedMobs.contains(id)) return false;

        blockedMobs.add(id);
        save();
        return true;
    }

    public boolean remove(String id) {
        boolean result = blockedMobs.remove(id);
        if (result) save();
        return result;
    }

    public boolean isBlocked(String id) {
        // Favorites outrank both the blocked set and block-all, e.g. a favorited minecraft:cow is
        // never blocked.
        if (favoriteMobs.contains(id)) return false;
        // Armor stands are only blocked when listed explicitly, not by "block all"
        if (id.equals("minecraft:armor_stand")) return blockedMobs.contains(id);
        // With block-all on, every other id is blocked even when the blocked set is empty.
        return blockAllMobs || blockedMobs.contains(id);
    }

    public Set<String> getBlockedMobs() {
        // A copy, so callers cannot change the live set without add or remove saving it.
        return new HashSet<>(blockedMobs);
    }

    public int removeBlockedEntities(Iterable<ServerLevel> worlds) {
        // Entities are collected first and discarded after the scan, so the world's entity
        // collections are not changed while being iterated.
        List<Entity> toRemove = new ArrayList<>();
        for (ServerLevel world : worlds) {
            for (Entity entity : world.getAllEntities()) {
                if (entity instanceof ServerPlayer) continue;
                if (!(entity instanceof LivingEntity)) continue;
                // Applies the same rules as isBlocked inline and skips players and non-living
                // entities, as the load check does.
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
                if (favoriteMobs.contains(id)) continue;
                if (id.equals("minecraft:armor_stand") && !blockedMobs.contains(id)) continue;
                if (blockAllMobs || blockedMobs.contains(id)) {
                    toRemove.add(entity);
                }
            }
        }
        for (Entity entity : toRemove) {
            entity.discard();
        }
        // Number of entities discarded; the tick handler ignores it.
        return toRemove.size();
    }

    public void clear() {
        // Only the blocked set is emptied; favorites and block-all remain, so with block-all on,
        // mobs stay blocked.
        blockedMobs.clear();
        save();
    }

    public void setPermissionLevel(int level) {
        permissionLevel = Math.max(0, Math.min(level, Commands.LEVEL_OWNERS));
        save();
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public String getPermissionName() {
        // Labels levels 0 to 4; UNKNOWN would need a level outside that range, which the clamping
        // in load and setPermissionLevel keeps out.
        switch (permissionLevel) {
            case 0: return "ALL";
            case 1: return "MODERATORS";
            case 2: return "GAMEMASTERS";
            case 3: return "ADMINS";
            case 4: return "OWNERS";
            default: return "UNKNOWN";
        }
    }

    public void setBlockAll(boolean value) {
        blockAllMobs = value;
        save();
    }

    public boolean isBlockAllEnabled() {
        return blockAllMobs;
    }

    public void refreshCommandTree(MinecraftServer server) {
        // Resends the command tree to every online player so their command suggestions reflect the
        // current permissions.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            server.getCommands().sendCommands(player);
        }
    }

    public boolean addFavorite(String id) {
        if (favoriteMobs.contains(id)) return false;
        // Also unblocks the id, so the two sets stay disjoint, matching add's refusal of
        // favorites.
        blockedMobs.remove(id);
        favoriteMobs.add(id);
        save();
        return true;
    }

    public boolean removeFavorite(String id) {
        boolean result = favoriteMobs.remove(id);
        if (result) save();
        return result;
    }

    public boolean isFavorite(String id) {
        return favoriteMobs.contains(id);
    }

    public Set<String> getFavoriteMobs() {
        return new HashSet<>(favoriteMobs);
    }

    public void clearFavorites() {
        // Ids that addFavorite removed from the blocked set are not blocked again.
        favoriteMobs.clear();
        save();
    }

    public boolean isAutoRemoveMobs() {
        return autoRemoveMobs;
    }

    public void setAutoRemoveMobs(boolean value) {
        autoRemoveMobs = value;
        save();
    }

    public int getEffectivePermissionLevel(CommandSourceStack source) {
        // An override replaces the server level outright, so it can lower access too, e.g. an
        // operator given override 0 counts as 0.
        if (source.getEntity() instanceof ServerPlayer player) {
            String name = player.getGameProfile().name();
            if (hasPlayerPermissionLevel(name)) return getPlayerPermissionLevel(name);
        }

        // Tests from the highest level down and returns the first one the source passes.
        if (Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) return Commands.LEVEL_OWNERS;
        if (Commands.hasPermission(Commands.LEVEL_ADMINS).test(source)) return Commands.LEVEL_ADMINS;
        if (Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source)) return Commands.LEVEL_GAMEMASTERS;
        if (Commands.hasPermission(Commands.LEVEL_MODERATORS).test(source)) return Commands.LEVEL_MODERATORS;
        return 0;
    }

    public boolean hasRequiredPermission(CommandSourceStack source) {
        // E.g. with the required level at ADMINS (3), a GAMEMASTERS (2) source fails.
        return getEffectivePermissionLevel(source) >= permissionLevel;
    }

    public int getPlayerPermissionLevel(String playerName) {
        for (Map.Entry<String, Integer> entry : permissionPlayerLevel.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(playerName)) return entry.getValue();
        }
        // Falls back to the required level when no override exists; getEffectivePermissionLevel
        // calls this only after hasPlayerPermissionLevel found one.
        return permissionLevel;
    }

    public boolean hasNmsPermission(CommandSourceStack source) {
        // Needs the owner level whatever the configured requirement is; a player override of
        // LEVEL_OWNERS also passes.
        return getEffectivePermissionLevel(source) >= Commands.LEVEL_OWNERS;
    }
}
