package com.elrafen.elrafen.mixin;

import com.elrafen.elrafen.Elrafen;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Covers entities added to a chunk region during world generation.
 *
 * Injects at HEAD of WorldGenRegion.addFreshEntity and cancels the call with {@code false}
 * when the entity is one that Elrafen blocks.
 *
 * The ServerWorld mixin adds further checks, so this layer is additive
 * defense. The filtering core lives in Elrafen.
 */
@Mixin(WorldGenRegion.class)
public abstract class ChunkRegionMixin {

	/**
	 * At HEAD, so the check precedes any work the original body does.
	 */
	@Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
	private void elrafen$blockGeneratedEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		if (Elrafen.shouldBlock(entity)) {
			// Setting a return value cancels the call, so the original body is skipped and callers
			// get false.
			cir.setReturnValue(false);
		}
	}
}
