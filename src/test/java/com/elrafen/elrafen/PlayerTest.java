/*
 * Each test launches a separate client-mode or datagen game through GameRun on a world folder
 * private to that test. It types commands as a player with a given name, language and op level,
 * and checks the output in order. Runs that share the folder see each other's saved settings, as
 * the first test shows.
 */
package com.elrafen.elrafen;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of a player in client mode, and the datagen run.
 */
class PlayerTest {

    /**
     * JUnit creates a new test instance and directory for every test, so settings saved in one
     * test never reach another.
     */
    @TempDir
    Path world;

    @Test
    void commandsNeedTheLevelAndAPersonalLevelWins() throws Exception {
        // At op level 0 with no personal level, Alex is offered no commands, so both roots are
        // unknown to him.
        GameRun.client(world, "Alex", "en_us", 0).send("elrafen list", "nms perm get")
                .expect("[commands] Alex can use: \n", "Unknown command: elrafen", "Unknown command: nms").close();
        // A server-console run saves Alex's personal level 3 into the same world; the next client
        // run reads it, so elrafen opens while nms stays closed.
        GameRun.server(world).send("nms player set Alex 3").expect("Personal permission level for Alex set to: 3").close();
        GameRun.client(world, "Alex", "en_us", 0).send("elrafen list", "nms perm get")
                .expect("[commands] Alex can use: elrafen\n", "The blocked mob list is empty.", "Unknown command: nms").close();
    }

    @Test
    void personalLevelsAreSetReadRemovedAndOwnChangesConfirmed() throws Exception {
        // With no personal level, get reports the global level, 3 in a fresh world. Steve lowering
        // his own level first gets a confirmation prompt, and only the repeated set applies it,
        // after which his command list shrinks and nms is unknown to him.
        GameRun.client(world, "Steve", "en_us", 4).send("nms player set Alex 1", "nms player get Alex",
                        "nms player remove Alex", "nms player remove Alex", "nms player get Alex",
                        "nms player set Steve 2", "nms player set Steve 2", "nms perm get")
                .expect("Personal permission level for Alex set to: 1", "Personal permission level for Alex: 1",
                        "Personal permission level for Alex removed.", "Player Alex has no personal permission level.",
                        "Player Alex has no personal level. Using global level: 3",
                        "Repeat the same command to confirm.", "[commands] Steve can use: summon, forceload, stop\n",
                        "Personal permission level for Steve set to: 2", "Unknown command: nms")
                .close();
    }

    @Test
    void russianGameGetsRussianTextAndTheClientEntrypointRuns() throws Exception {
        GameRun.client(world, "Ivan", "ru_ru", 4).send("elrafen list")
                .expect("Calling client entrypoint com.elrafen.elrafen.client.ElrafenClient", "Список запрещённых мобов пуст.")
                .close();
    }

    @Test
    void tabCompletesMobsTheBlockedListAndOnlinePlayers() throws Exception {
        // A trailing tab asks for completions: a partial mob id, the blocked list (only zombie
        // after it is blocked), and online player names.
        GameRun.client(world, "Steve", "en_us", 4).send("elrafen zom\t", "elrafen zombie", "elrafen remove \t", "nms player set \t")
                .expect("[suggestions] minecraft:zombie, minecraft:zombie_villager\n", "[suggestions] minecraft:zombie\n",
                        "[suggestions] Steve\n")
                .close();
    }

    @Test
    void datagenRunsTheDataGeneratorEntrypoint() throws Exception {
        new GameRun("datagen", world.resolve("generated").toString())
                .expect("Calling fabric-datagen entrypoint com.elrafen.elrafen.client.ElrafenDataGenerator", "1 pack(s), 0 provider(s)")
                .close();
    }
}
