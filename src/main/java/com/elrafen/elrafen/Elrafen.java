/*
 * Connects one shared NoSpawnManager to the Fabric server lifecycle. When the server starts it
 * loads the config, and it registers the command with the manager. It vetoes loading of blocked
 * living entities, discards blocked entities every 20 ticks while auto-remove is on, and saves
 * when the server stops. The static shouldBlock helpers expose the same check for callers outside
 * these handlers.
 */
package com.elrafen.elrafen;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class Elrafen implements ModInitializer {

    /**
     * Static so the static helpers can reach it; null until onInitialize runs, which is why
     * shouldBlockType checks for null.
     */
    private static NoSpawnManager manager;

    /**
     * Counts enabled end-of-tick callbacks since the last sweep; reset to 0 whenever auto-remove
     * is off, so re-enabling waits a full 20 ticks.
     */
    private static int autoRemoveTickCounter = 0;

    @Override
    public void onInitialize() {

        manager = new NoSpawnManager();

        // init derives the config path from the world folder, so it must wait for server start;
        // until then save() returns early.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> manager.init(server));

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> 
            NoSpawnCommand.register(dispatcher, manager));

        ServerEntityEvents.ALLOW_LOAD.register((entity, world, spawnReason, isLoadedFromDisk) -> {
            // Returning true lets the entity load, so players and non-living entities are never
            // vetoed here.
            if (!(entity instanceof LivingEntity)) return true;
            if (entity instanceof ServerPlayer) return true;

            Identifier id = EntityType.getKey(entity.getType());
            // isBlocked applies favorites, the armor stand rule and block-all, e.g. with block-all
            // on a favorited mob still loads.
            if (id != null && manager.isBlocked(id.toString())) {
                return false;
            }

            return true;
        });

        // Sweep blocked entities once every 20 ticks while auto-remove is on
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (!manager.isAutoRemoveMobs()) {
                autoRemoveTickCounter = 0;
                return;
            }

            autoRemoveTickCounter++;

            // Sweeps fall on enabled ticks 20, 40, 60 and so on; ticks 1 to 19 only count.
            if (autoRemoveTickCounter >= 20) {
                autoRemoveTickCounter = 0;
                manager.removeBlockedEntities(server.getAllLevels());
            }
        });

        // Each setter already saves, so this writes the final state once more on shutdown.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> manager.save());
    }

    public static boolean shouldBlockType(EntityType<?> type) {
        // Returns false before the manager exists or for a null type, so nothing is blocked that
        // early.
        if (manager == null || type == null) return false;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id != null && manager.isBlocked(id.toString());
    }

    /**
     * The mixins' check: the same rule as the ALLOW_LOAD handler. Players and non-living entities
     * always pass.
     */
    public static boolean shouldBlock(Entity entity) {
        if (!(entity instanceof LivingEntity) || entity instanceof ServerPlayer) return false;
        return shouldBlockType(entity.getType());
    }
}
