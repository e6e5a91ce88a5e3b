// Stand-in for Fabric API's ServerEntityEvents: ALLOW_LOAD is asked before a level adds an
// entity; the first listener that answers false refuses it.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

public final class ServerEntityEvents {

    public static final Event<AllowLoad> ALLOW_LOAD = new Event<>(listeners -> (entity, level, reason, fromDisk) -> {
        for (AllowLoad listener : listeners) {
            if (!listener.allowLoad(entity, level, reason, fromDisk)) return false;
        }
        return true;
    });

    @FunctionalInterface
    public interface AllowLoad {
        boolean allowLoad(Entity entity, ServerLevel level, EntitySpawnReason spawnReason, boolean isLoadedFromDisk);
    }
}
