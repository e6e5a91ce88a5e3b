// Stand-in for Minecraft's EntityType, and the vanilla entity types that the stand-in host knows.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only a few vanilla types are registered, and create builds a plain Entity or LivingEntity in the
 * given chunk, where Minecraft's builds each type's own class such as Zombie.
 */
public class EntityType<T extends Entity> {

    public static final EntityType<ServerPlayer> PLAYER = register("player", MobCategory.MISC, true);

    static {
        for (String id : "zombie zombie_villager skeleton creeper spider".split(" ")) register(id, MobCategory.MONSTER, true);
        for (String id : "pig cow sheep chicken".split(" ")) register(id, MobCategory.CREATURE, true);
        for (String id : "armor_stand iron_golem snow_golem copper_golem villager".split(" ")) register(id, MobCategory.MISC, true);
        register("arrow", MobCategory.MISC, false);
    }

    private final MobCategory category;
    private final boolean living;

    private EntityType(MobCategory category, boolean living) {
        this.category = category;
        this.living = living;
    }

    private static <T extends Entity> EntityType<T> register(String id, MobCategory category, boolean living) {
        return BuiltInRegistries.ENTITY_TYPE.register(new Identifier("minecraft", id), new EntityType<>(category, living));
    }

    /**
     * Loads this class, which registers the types above.
     */
    public static void bootstrap() {
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public MobCategory getCategory() {
        return category;
    }

    public Entity create(ServerLevel level, EntitySpawnReason reason, int chunkX, int chunkZ) {
        return living ? new LivingEntity(this, level, reason, chunkX, chunkZ) : new Entity(this, level, reason, chunkX, chunkZ);
    }
}
