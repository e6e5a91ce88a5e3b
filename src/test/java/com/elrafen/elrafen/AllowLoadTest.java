/*
 * Runs the mod's initializer and a dedicated server in this JVM, then types console lines that
 * generate a chunk and unload it, block zombies, summon two mobs and force the chunk again. It
 * then checks which entity types the overworld holds, in order.
 */
package com.elrafen.elrafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Here the game classes load without the mixin transformer, so ServerEntityEvents.ALLOW_LOAD is
 * the only hook that can keep a mob out.
 */
class AllowLoadTest {

    @Test
    void allowLoadRefusesBlockedSpawnsAndBlockedEntitiesFromDisk(@TempDir Path world) {
        // Runs before start() so that whatever the mod registers is in place when the first chunk
        // loads.
        new Elrafen().onInitialize();
        MinecraftServer server = new MinecraftServer(world);
        server.start(Commands.CommandSelection.DEDICATED);
        CommandSourceStack console = server.createCommandSourceStack();
        // Chunk [1, 0] (block x 16, shifted right by 4) is generated and unloaded while zombies
        // are still allowed, so its entities go to disk; it is loaded again only after the block.
        for (String line : List.of("forceload add 16 0", "forceload remove 16 0", "elrafen zombie",
                "summon zombie", "summon pig", "forceload add 16 0")) {
            server.getCommands().performPrefixedCommand(console, line);
        }
        List<String> ids = new ArrayList<>();
        // Only the path of each type key is kept, so minecraft:pig becomes "pig"; the expected
        // list has no zombie, neither the summoned one nor any read back from disk.
        server.overworld().getAllEntities().forEach(e -> ids.add(EntityType.getKey(e.getType()).path()));
        assertEquals(List.of("pig", "cow", "pig", "sheep"), ids);
    }
}
