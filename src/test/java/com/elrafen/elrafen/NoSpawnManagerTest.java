/*
 * Tests NoSpawnManager directly, with no game running. They cover the blocking rules for
 * favorites, block-all mode and armor stands, and loading a hand-written config that holds
 * out-of-range and null values. They also cover per-player permission levels that ignore case and
 * take precedence over a player's op level.
 */
package com.elrafen.elrafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoSpawnManagerTest {

    @Test
    void favoritesWinArmorStandsNeedListingAndFavoritingUnblocks() {
        NoSpawnManager manager = new NoSpawnManager();
        manager.add("minecraft:zombie");
        manager.addFavorite("minecraft:cow");
        manager.setBlockAll(true);
        // With block-all on, a mob on neither list (sheep) is blocked, the favorite cow is not,
        // and add refuses the cow by returning false.
        assertTrue(manager.isBlocked("minecraft:sheep"));
        assertFalse(manager.isBlocked("minecraft:cow"));
        assertFalse(manager.add("minecraft:cow"));

        // Armor stands escape block-all and are blocked only once they are listed by name.
        assertFalse(manager.isBlocked("minecraft:armor_stand"));
        manager.add("minecraft:armor_stand");
        assertTrue(manager.isBlocked("minecraft:armor_stand"));

        manager.setBlockAll(false);
        // Making the blocked zombie a favorite takes it off the blocked list, so removing the
        // favorite later does not bring the block back.
        manager.addFavorite("minecraft:zombie");
        assertFalse(manager.getBlockedMobs().contains("minecraft:zombie"));
        manager.removeFavorite("minecraft:zombie");
        assertFalse(manager.isBlocked("minecraft:zombie"));
    }

    @Test
    void loadClampsLevelsSkipsNullsAndCreatesAMissingFile(@TempDir Path world) throws Exception {
        Path config = world.resolve("elrafen/elrafen.json");
        NoSpawnManager manager = new NoSpawnManager();
        // init with a server rooted at the temp world writes elrafen/elrafen.json when the file is
        // absent.
        manager.init(new MinecraftServer(world));
        assertTrue(Files.exists(config));

        // Traced: permissionLevel 9 is clamped to 4, Alex's -3 to 0, Bob's null entry is dropped,
        // and a null blockedMobs loads as an empty list.
        Files.writeString(config, "{\"blockedMobs\": null, \"permissionLevel\": 9,"
                + " \"permissionPlayerLevel\": {\"Alex\": -3, \"Bob\": null}}");
        manager.load();
        assertEquals(4, manager.getPermissionLevel());
        assertEquals(0, manager.getPlayerPermissionLevel("Alex"));
        assertFalse(manager.hasPlayerPermissionLevel("Bob"));
        assertTrue(manager.getBlockedMobs().isEmpty());
    }

    @Test
    void personalLevelsIgnoreCaseAndWinOverTheOpLevel(@TempDir Path world) {
        NoSpawnManager manager = new NoSpawnManager();
        ServerLevel level = new ServerLevel(new MinecraftServer(world));
        // The last argument, 4, is Alex's op level; with no personal level set, hasNmsPermission
        // passes on it alone.
        ServerPlayer alex = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Alex"), new ClientInformation("en_us"), 4);
        CommandSourceStack source = alex.createCommandSourceStack();
        assertTrue(manager.hasNmsPermission(source));

        // Names are keyed without regard to case, so "alex" overwrites "ALEX", leaving one entry
        // at level 2.
        manager.setPlayerPermissionLevel("ALEX", 1);
        manager.setPlayerPermissionLevel("alex", 2);
        assertEquals(1, manager.getPermissionPlayerNames().size());
        assertEquals(2, manager.getEffectivePermissionLevel(source));
        // Level 2 now decides for Alex instead of op level 4 and falls short of both checks;
        // removing it brings the effective level back to 4.
        assertFalse(manager.hasRequiredPermission(source));
        assertFalse(manager.hasNmsPermission(source));

        assertTrue(manager.removePlayerPermissionLevel("Alex"));
        assertEquals(4, manager.getEffectivePermissionLevel(source));
    }
}
