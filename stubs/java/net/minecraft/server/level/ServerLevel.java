// Stand-in for Minecraft's ServerLevel: one level of chunks holding entities. A chunk is generated
// the first time it loads, with mobs chosen from its coordinates; its entities are saved into
// <world>/entities when it unloads or at stop, and come back from there. ALLOW_LOAD is asked for
// every entity that the level adds. Each entity added, refused or removed is logged; a refusal
// says whether ALLOW_LOAD made it, or a hook before it (the mixins).
package net.minecraft.server.level;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel {

    private static final Gson GSON = new Gson();

    /**
     * Chunk (x, z) gets the pair starting at 2 * (x + 2z): the spawn chunk pig and cow, chunk
     * (1, 0) zombie and sheep, and so on.
     */
    private static final String[] GENERATED_MOBS = {"pig", "cow", "zombie", "sheep", "skeleton", "chicken", "creeper", "spider"};

    private final MinecraftServer server;
    private final Path entitiesFolder;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Entity> refusedByAllowLoad = new HashSet<>();
    private final Set<List<Integer>> loadedChunks = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server) {
        this.server = server;
        this.entitiesFolder = server.getWorldPath(LevelResource.ROOT).resolve("entities");
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        for (Entity present : entities) {
            if (present.getUUID().equals(entity.getUUID())) return false;
        }
        return addFreshEntity(entity);
    }

    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    private boolean addEntity(Entity entity) {
        return add(entity, false);
    }

    public void addWorldGenChunkEntities(Stream<Entity> stream) {
        stream.forEach(entity -> add(entity, false));
    }

    public void addLegacyChunkEntities(Stream<Entity> stream) {
        stream.forEach(entity -> add(entity, true));
    }

    public void addNewPlayer(ServerPlayer player) {
        add(player, false);
    }

    private boolean add(Entity entity, boolean fromDisk) {
        if (!ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(entity, this, entity.spawnReason, fromDisk)) {
            refusedByAllowLoad.add(entity);
            return false;
        }
        entities.add(entity);
        log("Added", entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) log("Removed", entity);
    }

    /**
     * Logs the candidates that did not make it into the level, whichever hook stopped them.
     */
    public void logRefused(Collection<Entity> candidates) {
        candidates.stream().filter(entity -> !entities.contains(entity))
                .forEach(entity -> log(refusedByAllowLoad.remove(entity) ? "ALLOW_LOAD refused" : "Refused", entity));
    }

    private static void log(String what, Entity entity) {
        System.out.println("[level] " + what + " " + EntityType.getKey(entity.getType()) + " in chunk [" + entity.chunkX + ", " + entity.chunkZ + "]");
    }

    public boolean loadChunk(int x, int z) {
        if (!loadedChunks.add(List.of(x, z))) return false;
        Path file = chunkFile(x, z);
        List<Entity> candidates = new ArrayList<>();
        if (Files.exists(file)) {
            for (String id : GSON.fromJson(read(file), String[].class)) {
                candidates.add(type(id).create(this, EntitySpawnReason.LOAD, x, z));
            }
            addLegacyChunkEntities(candidates.stream());
        } else {
            WorldGenRegion region = new WorldGenRegion();
            for (int i = 0; i < 2; i++) {
                String id = GENERATED_MOBS[Math.floorMod(2 * (x + 2 * z) + i, GENERATED_MOBS.length)];
                Entity mob = type(id).create(this, EntitySpawnReason.CHUNK_GENERATION, x, z);
                candidates.add(mob);
                region.addFreshEntity(mob);
            }
            addWorldGenChunkEntities(region.entities.stream());
        }
        logRefused(candidates);
        return true;
    }

    /**
     * The spawn chunk stays loaded.
     */
    public boolean unloadChunk(int x, int z) {
        if (x == 0 && z == 0 || !loadedChunks.remove(List.of(x, z))) return false;
        saveChunk(x, z);
        entities.removeIf(entity -> inChunk(entity, x, z));
        return true;
    }

    public void saveAll() {
        loadedChunks.forEach(chunk -> saveChunk(chunk.get(0), chunk.get(1)));
    }

    private void saveChunk(int x, int z) {
        List<String> ids = entities.stream().filter(entity -> inChunk(entity, x, z))
                .map(entity -> EntityType.getKey(entity.getType()).toString()).toList();
        try {
            Files.createDirectories(entitiesFolder);
            Files.writeString(chunkFile(x, z), GSON.toJson(ids));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Players are not saved with the chunk.
     */
    private static boolean inChunk(Entity entity, int x, int z) {
        return entity.chunkX == x && entity.chunkZ == z && !(entity instanceof ServerPlayer);
    }

    private Path chunkFile(int x, int z) {
        return entitiesFolder.resolve(x + "." + z + ".json");
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static EntityType<?> type(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(id));
    }
}
