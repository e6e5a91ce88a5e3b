package com.elrafen.elrafen.mixin;

import com.elrafen.elrafen.Elrafen;

import java.util.stream.Stream;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Covers entities that reach the server world. Three injection points,
 * so an entity that hits any one path still gets caught:
 *
 *   addEntity -- cancelled with false for blocked entities.
 *   addLegacyChunkEntities -- the incoming entity stream is filtered so blocked
 *                   entities are dropped.
 *   tryAddFreshEntityWithPassengers -- cancelled with false for blocked entities.
 */
@Mixin(ServerLevel.class)
public abstract class ServerWorldMixin {

	@Inject(method = "addEntity", at = @At("HEAD"), cancellable = true)
	private void elrafen$blockEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		if (Elrafen.shouldBlock(entity)) {
			// Cancels with false, as the other hook does, so the original body is skipped for
			// blocked entities and others pass through untouched.
			cir.setReturnValue(false);
		}
	}

	@ModifyVariable(method = "addLegacyChunkEntities", at = @At("HEAD"), argsOnly = true)
	private Stream<Entity> elrafen$filterLoadedEntities(Stream<Entity> entities) {
		// The filter is lazy: shouldBlock runs per entity only as the target method consumes the
		// returned stream, which replaces the original argument.
		return entities.filter(e -> !Elrafen.shouldBlock(e));
	}

	@Inject(method = "tryAddFreshEntityWithPassengers", at = @At("HEAD"), cancellable = true)
	private void elrafen$blockSpawn(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		if (Elrafen.shouldBlock(entity)) {
			cir.setReturnValue(false);
		}
	}
}
