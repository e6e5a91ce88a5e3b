// Stand-in for Minecraft's EntitySpawnReason: the reasons that the stand-in host spawns for.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    CHUNK_GENERATION, COMMAND, LOAD
}
