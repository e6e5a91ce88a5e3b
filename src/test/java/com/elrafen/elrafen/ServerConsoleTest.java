/*
 * Each test starts a dedicated server on its own temp world through GameRun, types a batch of
 * console lines, and waits for the replies in order. Because expect only moves forward, the order
 * of the expected texts mirrors the order of the commands. The tests cover blocking and removal,
 * listing and clearing, favorites, block-all mode, sweeping mobs already present, the global
 * permission level, persistence across a restart and chunk loading.
 */
package com.elrafen.elrafen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs typed on the dedicated server's console, with the mod loaded from fabric.mod.json and
 * its mixins applied.
 */
class ServerConsoleTest {

    @TempDir
    Path world;

    @Test
    void modLoadsAndItsConfigIsSavedAtEachChangeAndSurvivesARestart() throws Exception {
        Path config = world.resolve("elrafen/elrafen.json");
        // The file is checked only after "Done!", once start-up has finished.
        GameRun run = GameRun.server(world).expect("Calling main entrypoint com.elrafen.elrafen.Elrafen", "Done!");
        assertTrue(Files.exists(config));
        // Waiting for the level reply proves that both commands ran, so the file read next must
        // already hold the zombie.
        run.send("elrafen zombie", "nms perm set 2").expect("GAMEMASTERS (2)");
        assertTrue(Files.readString(config).contains("minecraft:zombie"));
        run.close();

        // A second server on the same world reads the saved file, so both the level and the zombie
        // block survive the restart.
        GameRun.server(world).send("nms perm get", "summon zombie")
                .expect("Current global permission level: GAMEMASTERS (2)", "Unable to summon minecraft:zombie").close();
    }

    @Test
    void blockingRefusesThePlayerAFavoriteAndARepeat() throws Exception {
        // Traced replies: blocking the player is refused, the favorite cow cannot be blocked, and
        // "Zombie" fails id parsing because it has an uppercase letter.
        GameRun.server(world).send("elrafen zombie", "summon zombie", "summon pig", "elrafen zombie",
                        "elrafen player", "elrafen favorite cow", "elrafen cow", "elrafen Zombie")
                .expect("Mob minecraft:zombie has been added to the blocked list!",
                        "Unable to summon minecraft:zombie", "Summoned new minecraft:pig",
                        "Mob minecraft:zombie is already in the blocked list.", "Cannot block player spawning.",
                        "Mob minecraft:cow is in favorites and cannot be added to the blocked list.", "Invalid id: Zombie")
                .close();
    }

    @Test
    void removeUnblocks() throws Exception {
        // The second remove finds nothing, because the first one already took zombie off the list.
        GameRun.server(world).send("elrafen zombie", "elrafen remove zombie", "summon zombie", "elrafen remove zombie")
                .expect("Mob minecraft:zombie removed from the list.", "Summoned new minecraft:zombie", "This mob is not on the list.")
                .close();
    }

    @Test
    void listShowsTheBlockedMobsAndClearIsRefusedInBlockAllMode() throws Exception {
        // While block-all is on, "list clear" is refused; only after "all clear" does it empty the
        // list, and zombie summons again.
        GameRun.server(world).send("elrafen list", "elrafen zombie", "elrafen list", "elrafen all", "elrafen list clear",
                        "elrafen all clear", "elrafen list clear", "summon zombie")
                .expect("The blocked mob list is empty.", "Blocked mobs:\nminecraft:zombie", "Mob spawning is disabled.",
                        "Mob spawning is disabled right now.", "Spawning of unlocked mobs is enabled.",
                        "The blocked mob list has been completely cleared!", "Summoned new minecraft:zombie")
                .close();
    }

    @Test
    void favoritesCanBeAddedListedRemovedAndCleared() throws Exception {
        // A favorite overrides the existing block, so the blocked zombie still summons; the second
        // favorite remove gives "Mob is not in favorites."
        GameRun.server(world).send("elrafen zombie", "elrafen favorite zombie", "summon zombie", "elrafen favorite list",
                        "elrafen favorite remove zombie", "elrafen favorite remove zombie", "elrafen favorite cow",
                        "elrafen favorite list clear", "elrafen favorite list")
                .expect("Mob minecraft:zombie added to favorites.", "Summoned new minecraft:zombie",
                        "Favorite mobs:\nminecraft:zombie", "Mob minecraft:zombie removed from favorites.",
                        "Mob is not in favorites.", "Favorites list cleared.", "Favorites list is empty.")
                .close();
    }

    @Test
    void blockAllSparesFavoritesAndArmorStandsUntilCleared() throws Exception {
        // Under block-all the sheep is refused, while the favorite cow and the armor stand still
        // summon.
        GameRun.server(world).send("elrafen favorite cow", "elrafen all", "summon sheep", "summon cow",
                        "summon armor_stand", "elrafen all clear", "summon sheep")
                .expect("Unable to summon minecraft:sheep", "Summoned new minecraft:cow", "Summoned new minecraft:armor_stand",
                        "Spawning of unlocked mobs is enabled.", "Summoned new minecraft:sheep")
                .close();
    }

    @Test
    void mobRemoveDiscardsTheBlockedMobsAlreadyThere() throws Exception {
        // Both zombies summoned before the block are discarded, and the reply counts them: 2.
        GameRun.server(world).send("summon zombie", "summon zombie", "elrafen zombie", "elrafen mob remove")
                .expect("[level] Removed minecraft:zombie", "[level] Removed minecraft:zombie", "Mobs removed: 2")
                .close();
    }

    @Test
    void autoRemoveSweepsWhileOnAndNotWhileOff() throws Exception {
        GameRun run = GameRun.server(world).send("summon zombie", "elrafen zombie", "elrafen mob autoremove on")
                .expect("Automatic mob removal enabled.", "[level] Removed minecraft:zombie");
        // With autoremove off, a zombie summoned while unblocked and then blocked again is left in
        // place.
        run.send("elrafen mob autoremove off", "elrafen remove zombie", "summon zombie", "elrafen zombie")
                .expect("Automatic mob removal disabled.", "Mob minecraft:zombie has been added to the blocked list!");
        Thread.sleep(1500);
        // A count of 1 after the pause shows that no sweep removed that zombie.
        run.send("elrafen mob remove").expect("Mobs removed: 1").close();
    }

    @Test
    void permissionLevelIsSetReadAndRangeChecked() throws Exception {
        // 7 lies outside the argument's range of 0 to 4 and is rejected while the line is parsed;
        // after setting 4 the console can still use elrafen.
        GameRun.server(world).send("nms perm set 2", "nms perm get", "nms perm set 7", "nms perm set 4", "elrafen list")
                .expect("Global permission level changed to: GAMEMASTERS (2)", "Current global permission level: GAMEMASTERS (2)",
                        "Integer must be between 0 and 4, found 7", "OWNERS (4)", "The blocked mob list is empty.")
                .close();
    }

    @Test
    void mixinsKeepBlockedMobsOutOfGeneratedAndReloadedChunks() throws Exception {
        // Chunk [1, 0] is generated and unloaded before zombies are blocked, so its zombie is
        // refused when the chunk is forced again; under block-all, the new chunk [2, 0] (x 32,
        // shifted right by 4) refuses its skeleton and chicken.
        String output = GameRun.server(world).send("forceload add 16 0", "forceload remove 16 0", "elrafen zombie",
                        "forceload add 16 0", "elrafen all", "forceload add 32 0")
                .expect("Added minecraft:zombie in chunk [1, 0]", "Unloaded chunk [1, 0]",
                        "Added minecraft:sheep in chunk [1, 0]", "Refused minecraft:zombie in chunk [1, 0]",
                        "Refused minecraft:skeleton in chunk [2, 0]", "Refused minecraft:chicken in chunk [2, 0]")
                .close();
        // No skeleton may be added, and ALLOW_LOAD must not be what refused the mobs.
        assertFalse(output.contains("Added minecraft:skeleton") || output.contains("ALLOW_LOAD refused"));
    }
}
