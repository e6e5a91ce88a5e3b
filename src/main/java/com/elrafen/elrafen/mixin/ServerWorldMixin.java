package com.elrafen.elrafen.mixin;

import com.elrafen.elrafen.Elrafen;

import java.util.stream.Stream;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Covers entities that reach the server world. Three injection points,
 * so an entity that hits any one path still gets caught:
 *
 *   method_14175 -- cancelled with false for blocked entities.
 *   method_31423 -- the incoming entity stream is filtered so blocked
 *                   entities are dropped.
 *   method_30736 -- cancelled with false for blocked entities.
 */
@Mixin(class_3218.class)
public abstract class ServerWorldMixin {

	@Inject(method = "method_14175", at = @At("HEAD"), cancellable = true)
	private void elrafen$blockEntity(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
		if (Elrafen.shouldBlock(entity)) {
			// Cancels with false, as the other hook does, so the original body is skipped for
			// blocked entities and others pass through untouched.
			cir.setReturnValue(false);
		}
	}

	@ModifyVariable(method = "method_31423", at = @At("HEAD"), argsOnly = true)
	private Stream<class_1297> elrafen$filterLoadedEntities(Stream<class_1297> entities) {
		// The filter is lazy: shouldBlock runs per entity only as the target method consumes the
		// returned stream, which replaces the original argument.
		return entities.filter(e -> !Elrafen.shouldBlock(e));
	}

	@Inject(method = "method_30736", at = @At("HEAD"), cancellable = true)
	private void elrafen$blockSpawn(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
		if (Elrafen.shouldBlock(entity)) {
			cir.setReturnValue(false);
		}
	}
}
