// Stand-in for Minecraft's Entity: a type in a level's chunk, placed for a spawn reason.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

/**
 * Keeps only chunk coordinates, while Minecraft's Entity keeps an exact position and derives its
 * chunk.
 */
public class Entity {

    public final ServerLevel level;
    public final EntitySpawnReason spawnReason;
    public final int chunkX;
    public final int chunkZ;
    private final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();

    public Entity(EntityType<?> type, ServerLevel level, EntitySpawnReason spawnReason, int chunkX, int chunkZ) {
        this.type = type;
        this.level = level;
        this.spawnReason = spawnReason;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public EntityType<?> getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void discard() {
        level.removeEntity(this);
    }
}
