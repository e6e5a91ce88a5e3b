// Stand-in for Minecraft's LivingEntity: mobs, armor stands and players.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, ServerLevel level, EntitySpawnReason spawnReason, int chunkX, int chunkZ) {
        super(type, level, spawnReason, chunkX, chunkZ);
    }
}
