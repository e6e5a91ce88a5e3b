// Stand-in for Minecraft's WorldGenRegion: collects the mobs placed while a chunk is generated.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;

public class WorldGenRegion {

    final List<Entity> entities = new ArrayList<>();

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }
}
