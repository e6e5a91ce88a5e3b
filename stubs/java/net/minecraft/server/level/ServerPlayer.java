// Stand-in for Minecraft's ServerPlayer: a player with a profile, a game language and an op level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike Minecraft, which reads a player's permission level from the server's op list, this stub
 * fixes it at construction.
 */
public class ServerPlayer extends LivingEntity {

    private final GameProfile gameProfile;
    private final ClientInformation clientInformation;
    private final int opLevel;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation, int opLevel) {
        super(EntityType.PLAYER, level, EntitySpawnReason.LOAD, 0, 0);
        this.gameProfile = gameProfile;
        this.clientInformation = clientInformation;
        this.opLevel = opLevel;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level.getServer(), this, opLevel);
    }
}
